/*
 * Sets up resumable uploads with the Qiniu SDK: a progress directory under the app root, a
 * FileRecorder over it, and a key generator that names each progress record by upload key and file
 * path. testQnUpload wires these into an UploadManager and starts one upload whose callbacks do
 * nothing.
 */
package com.evdavan.lh.resource;

import android.util.Log;

import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.framework.utils.UtilsFile;
import com.evdavan.lh.log.HLog;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.qiniu.android.utils.UrlSafeBase64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class ResourceHelper {

    private static final String TAG = "ResourceHelper";
    private static final String QINIU_DIR = "qnfile";

    private static ResourceHelper mInstance = null;

    /**
     * Lazily created; synchronized so that concurrent first calls produce one instance.
     */
    public static synchronized ResourceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ResourceHelper();
        }
        return mInstance;
    }

    /**
     * Returns the path even when the directory could not be created, only logging the failure.
     */
    public String getQiniuPath() {
        File dir = AppConfig.getInstance().getRootDir();
        String path = dir.getPath() + File.separator + QINIU_DIR;
        boolean ret = UtilsFile.mkdir(dir.getPath() + File.separator
                + QINIU_DIR);
        if (!ret) {
            HLog.error(TAG, "getQiniuPath fail (%s)", path);
        }
        return path;
    }

    /**
     * Returns null when the FileRecorder cannot be made, logging the exception message.
     */
    public Recorder getRecorder(String dirPath) {
        Recorder recorder = null;
        try {
            recorder = new FileRecorder(dirPath);
        } catch (Exception e) {
            HLog.error(TAG, "getRecorder fail (%s)", e.getMessage());
        }
        return recorder;
    }

    public KeyGenerator getKeyGen(final String qnPath) {
        KeyGenerator keyGen = new KeyGenerator() {
            public String gen(String key, File file) {
                // Example: key "a" with file "/s/v.mp4" gives "a_._4pm.v/s/", so the same key on
                // another file gets a separate record.
                String recorderKey = key + "_._"
                        + new StringBuffer(file.getAbsolutePath()).reverse();
                Log.d("qiniu", recorderKey);
                // Reads the record stored under the URL-safe Base64 of that name and logs each
                // line; a missing file only prints the IOException, and the key is returned either
                // way.
                File f = new File(qnPath,
                        UrlSafeBase64.encodeToString(recorderKey));
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new FileReader(f));
                    String tempString = null;
                    int line = 1;
                    // 一次读入一行，直到读入null为文件结束
                    while ((tempString = reader.readLine()) != null) {
                        Log.d("qiniu", "line " + line + ": " + tempString);
                        line++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return recorderKey;
            }
        };
        return keyGen;
    }

    /**
     * Recorder and key generator go into the configuration so an interrupted upload of the same
     * file and key can resume. The options pass empty params, no MIME type, CRC checking off, and
     * a signal that never cancels.
     */
    public void testQnUpload(String filePath, String fileKey, String token) {
        String qnPath = getQiniuPath();
        Recorder recorder = getRecorder(qnPath);
        KeyGenerator keyGen = getKeyGen(qnPath);
 
        Configuration config = new Configuration.Builder()
                .recorder(recorder, keyGen).build();
        UploadManager uploadManager = new UploadManager(config);

        HashMap<String, String> params = new HashMap<String, String>();
        uploadManager.put(
                filePath,
                fileKey,
                token,
                new UpCompletionHandler() {
                    public void complete(String key, ResponseInfo info,
                            JSONObject res) {
                    }
                }, new UploadOptions(params, null, false,
                        new UpProgressHandler() {
                            public void progress(String key, double percent) {
                            }
                        }, new UpCancellationSignal() {
                            public boolean isCancelled() {
                                return false;
                            }
                        }));
    }
}
