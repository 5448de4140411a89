/*
 * Singleton that chains upload steps for a SketchInfo. startTask submits an image upload; when its
 * reply has status 1, an upload-token request goes to the same executor, and when that reply also
 * has status 1, uploadVideo checks the video file. Two single-thread executors, held in public
 * statics and created by the constructor, serialize image and token work on one thread and test
 * video work on another. Further helpers build Qiniu SDK pieces (a record directory, a
 * FileRecorder, a key generator) and copy a ResDbInfo into a ResTaskInfo.
 */
package com.evdavan.lh.presenters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.framework.utils.UtilsFile;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.model.SketchInfo;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.UploadRecord;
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UploadHelper {
	private static final String TAG = "UploadHelper";
	/**
	 * These statics are assigned only in the constructor, so getInstance must have run before
	 * isTerminated, startTask or testPause touches them.
	 */
	public static ExecutorService SINGLE_TASK_EXECUTOR_UPLOAD_IMAGE;
	public static ExecutorService SINGLE_TASK_EXECUTOR_UPLOAD_VIDEO;
	private static final String QINIU_DIR = "qnfile";
	/**
	 * This is 1048576 bytes, which is four times DEFAULT_SLICE_SIZE (262144 bytes).
	 */
	private static final int DEFAULT_BLOCK_SIZE = 1024*1024;
	private static final int DEFAULT_SLICE_SIZE = 256*1024;
	
	/**
	 * The instance keeps the Context from the first getInstance call, and contexts passed in later
	 * calls are ignored.
	 */
	private static UploadHelper mInstance = null;
	private Context context;
	
	/**
	 * The method is synchronized so that two threads calling first at the same time cannot both
	 * construct an instance and each assign the static executors.
	 */
	public static synchronized UploadHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UploadHelper(context);
		}
		return mInstance;
	}
	
	private UploadHelper(Context context) {
		this.context = context;
		SINGLE_TASK_EXECUTOR_UPLOAD_VIDEO = Executors.newSingleThreadExecutor();
		SINGLE_TASK_EXECUTOR_UPLOAD_IMAGE = Executors.newSingleThreadExecutor();
	}
	
	public void startTask(SketchInfo sketchinfo) {
		// The executors still take tasks: isTerminated is true only once both have been shut down.
		if (!isTerminated() && sketchinfo != null) {
			// The image executor has a single thread, so sketches started back to back upload one
			// at a time in call order.
			new UploadImageTask().executeOnExecutor(SINGLE_TASK_EXECUTOR_UPLOAD_IMAGE, sketchinfo);
		}
	}
	
	public void restartTask() {
		
	}
	
	public void pauseTask() {
		
	}
	
	public void continueTask() {
		
	}
	
	public void deleteTask() {
		
	}
	
	public void testStart(SketchInfo info) {
		Log.i(TAG, "test start");
		// This runs on the video executor, separate from the image chain, so a test upload can
		// overlap an image upload.
		new TestUploadTask().executeOnExecutor(SINGLE_TASK_EXECUTOR_UPLOAD_VIDEO, info);
	}
	
	public void testPause() {
		Log.i(TAG, "test pause");
		// shutdownNow interrupts the running task, and the executor cannot take new tasks
		// afterwards, so a new one takes the next testStart.
		SINGLE_TASK_EXECUTOR_UPLOAD_VIDEO.shutdownNow();
		// Because the static now points to a fresh executor, isTerminated stays false after a
		// pause.
		SINGLE_TASK_EXECUTOR_UPLOAD_VIDEO = Executors.newSingleThreadExecutor();
	}
	
	private void getUploadToken(SketchInfo info) {
		// The token request shares the image executor, so it queues behind any image uploads
		// already pending.
		new GetUploadTokenTask().executeOnExecutor(SINGLE_TASK_EXECUTOR_UPLOAD_IMAGE, info);
	}
	
	private void publishInfo(SketchInfo info, String url) {
		
	}
	
	public boolean isTerminated() {
		// This is true only when both executors are shut down and idle.
		return SINGLE_TASK_EXECUTOR_UPLOAD_IMAGE.isTerminated() && SINGLE_TASK_EXECUTOR_UPLOAD_VIDEO.isTerminated();
	}
	
	public void uploadVideo(SketchInfo info) {
		// info.videoPath must be non-null, or the File constructor throws a NullPointerException.
		File video = new File(info.videoPath);
		String key = null;
		
		if (video != null && video.exists()) {
			key = video.getName();
			long size = video.length();
		} else {
			Log.e(TAG, "uploadVideo onFailure: file not exist");
		}
	}
	
	class GetUploadTokenTask extends AsyncTask<SketchInfo, String, SketchInfo> {

		@Override
		protected SketchInfo doInBackground(SketchInfo... params) {
			return ApiHelper.getInstance().getUploadToken(params[0]);
		}

		@Override
		protected void onPostExecute(final SketchInfo result) {
			// This runs on the main thread, and result must be non-null. Status 1 continues the
			// chain; any other status ends it without a callback.
			if (result.status == 1) {
				// start upload
				uploadVideo(result);
			}
		}
	}
	
	class PublishInfoTask extends AsyncTask<SketchInfo, String, SketchInfo> {

		@Override
		protected SketchInfo doInBackground(SketchInfo... params) {
			return ApiHelper.getInstance().getUploadToken(params[0]);
		}

		@Override
		protected void onPostExecute(final SketchInfo result) {
			if (result.status == 1) {
				
			}
		}
	}
	
	class TestUploadTask extends AsyncTask<SketchInfo, Void, Void> {
		@Override
		protected Void doInBackground(SketchInfo... params) {
			SketchInfo info = params[0];
			// This runs on the video executor's thread and passes path, name, mime, URL and token
			// in that order.
			testUpload(context, info.filepath, info.filename, info.videoMime, info.videoUrl, info.uploadToken);
			return null;
		}
	}
	
	class UploadImageTask extends AsyncTask<SketchInfo, String, SketchInfo> {

		@Override
		protected SketchInfo doInBackground(SketchInfo... params) {
			return ApiHelper.getInstance().uploadImage(params[0]);
		}

		@Override
		protected void onPostExecute(final SketchInfo result) {
			//开始获取上传视频的uploadToken, 并上传视频
			if (result.status == 1) {
				// Any other status ends the chain here, and nothing is reported.
				getUploadToken(result);
			}
		}
	}
	
	public void testUpload(Context context, final String filePath, final String filename, final String filemime, final String url, final String uploadToken) {
		File video = new File(filePath);
        long size;
        if (video != null && video.exists()) {
        	size = video.length();
		} else {
			Log.e(TAG, "UPLOAD_VIDEO onFailure: file not exist");
			// A missing file is logged, and the method returns before anything else is done.
			return;
		}
	}

	public String getQiniuPath() {
		File f = AppConfig.getInstance().getRootDir();
		String path;
		// For a root directory of /r, this gives /r/qnfile.
		path = f.getPath() + File.separator + QINIU_DIR;
		boolean ret = UtilsFile.mkdir(f.getPath() + File.separator + QINIU_DIR);
    	// A failed mkdir is only logged, and the path is returned anyway.
    	if (ret == false) {
    		HLog.error(TAG, "getQiniuPath fail (%s)", path);
    	}
    	return path;
	}

	public Recorder getRecorder(String dirPath) {
		Recorder recorder = null;
		try {
			// If the FileRecorder constructor throws, the error is only logged, and null is
			// returned and passed on to the Configuration in testQnUpload.
			recorder = new FileRecorder(dirPath);
		} catch (Exception e) {
			HLog.error(TAG, "getRecorder fail (%s)", e.getMessage());
		}
		return recorder;
	}
	
	public KeyGenerator getKeyGen(final String qnPath) {
		final String QNLOG_TAG = "qiniu";
        KeyGenerator keyGen = new KeyGenerator() {
			
			@Override
			public String gen(String key, File file) {
				 // The record key is the upload key, then "_._", then the file's absolute path
				 // reversed. For example, key "v.mp4" with file /a/b gives "v.mp4_._b/a/".
				 String path = key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
				 Log.d(QNLOG_TAG, path);
		         // The record file name is the URL-safe Base64 of that key, inside qnPath. Its
		         // lines are read only to log them, and a missing file just prints a stack trace.
		         File f = new File(qnPath,UrlSafeBase64.encodeToString(path));
		         BufferedReader reader = null;
		         int line = 1;
		         try {
		             reader = new BufferedReader(new FileReader(f));
		             String tempString = null;
		             while ((tempString = reader.readLine()) != null) {
		                 Log.d(QNLOG_TAG, "line " + line + ": " + tempString);
		                 line++;
		             }
		         } catch (FileNotFoundException e) {
		             e.printStackTrace();
		         } catch (IOException e) {
		             e.printStackTrace();
		         } finally {
		             if (reader != null) {
		                 try {
		                     reader.close();
		                 } catch (Exception e) {
		                	 e.printStackTrace();
		                 }
		             }
		         }
				// The key is returned unencoded whether or not a record file was found.
				return path;
			}
		};
		return keyGen;
	}
	
	public void testQnUpload(String filePath, String fileName, String uploadToken) {
		String qnPath = getQiniuPath();
		Recorder recorder = getRecorder(qnPath);
		// The recorder and the key generator get the same directory, so the generator reads the
		// records the recorder keeps there.
		KeyGenerator keyGen = getKeyGen(qnPath);
    	Configuration config = new Configuration.Builder()
    	.recorder(recorder, keyGen)
    	.build();
    	UploadManager uploadManager = new UploadManager(config);
    	HashMap<String, String> params = new HashMap<String, String>();  
    	// The handlers are empty, and the cancellation signal always returns false, so this upload
    	// cannot be cancelled through it. The options use an empty params map, no MIME type and no
    	// CRC check.
    	uploadManager.put(filePath, fileName, uploadToken,
    		new UpCompletionHandler() {
    			@Override
    			public void complete(String key, ResponseInfo info,
    			JSONObject res) {
    			}
    		},
    		new UploadOptions(params, null, false,
    			new UpProgressHandler() {
    					@Override
    					public void progress(String key, double percent) {
    						}
    					}, new UpCancellationSignal(){
    						@Override
    						public boolean isCancelled() {
    							return false;
    					}
    			}));
	}
	
	public ResDbInfo generateResDbInfo(SketchInfo info) {
		return ResDbInfo.getDbInfo(info);
	}
	
	public ResTaskInfo generateResTaskInfo(ResDbInfo dbInfo) {
		// Identity, file and extra fields are copied from dbInfo, including state. Progress and
		// total start at 0, error at -1 and pause at false whatever dbInfo holds.
		ResTaskInfo info = new ResTaskInfo();
		info.oriFileMd5 = dbInfo.oriFileMD5;
		UploadRecord record = new UploadRecord();
		record.oriFileMd5 = dbInfo.oriFileMD5;
		record.videoName = dbInfo.videoName;
		record.videoPath = dbInfo.videoPath;
		record.videoUrl = dbInfo.videoUrl;
		record.videoMime = dbInfo.videoMime;
		record.videoSize = dbInfo.videoSize;
		record.videoDuration = dbInfo.videoDuration;
		record.uploadToken = dbInfo.uploadToken;
		record.state = dbInfo.state;
		record.error = -1;
		record.pause = false;
		record.progress = 0;
		record.total = 0;
		
		record.imagePath = dbInfo.imagePath;
		record.catId = dbInfo.catId;
		record.tagIds = dbInfo.tagIds;
		record.reserve1 = dbInfo.reserve1;
		record.reserve2 = dbInfo.reserve2;
		record.reserve3 = dbInfo.reserve3;
		record.reserve4 = dbInfo.reserve4;
		record.reserve5 = dbInfo.reserve5;
		record.reserve6 = dbInfo.reserve6;
		
		info.record = record;
		return info;
	}

}
