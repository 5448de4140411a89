/*
 * Uploads a task's local video file to Qiniu cloud storage and feeds the result back to an
 * UploadResImplHandler. run() skips ahead when the record has already reached
 * UPLOAD_VIDEO_COMPLETE, clears the pause flag, and starts the upload only if the file exists.
 * During the upload, progress is scaled to 1000, and a cancellation check stops the upload when
 * the cached record for the md5 is paused or gone. On completion the record is either marked
 * failed or the storage key is passed to the handler's onResponse.
 */
package com.evdavan.lh.resource.action;

import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.ResourceHelper;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.resource.handler.UploadResImplHandler;
import com.evdavan.lh.resource.reporter.DownloadReporter;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadAction implements IResourceAction {

    private static final String TAG = "UploadAction";

    /**
     * Weak reference. Each callback re-reads it and does nothing further once the handler is gone.
     */
    private WeakReference<UploadResImplHandler> handler;
    protected DownloadReporter mReporter = new DownloadReporter();

    public UploadAction(UploadResImplHandler upHdl) {
        this.handler = new WeakReference<>(upHdl);
    }

    @Override
    public boolean run() {
        UploadResImplHandler upHdl = handler.get();
        ResTaskInfo info = upHdl == null ? null : upHdl.getInfo();
        if (info == null || info.record == null) {
            if (handler.get() != null) {
                handler.get().onErrorResponse(CtrlEvent.EVENT_UPLOAD_VIDEO_ERROR, TaskState.INIT.state);
            }
            HLog.info(TAG, "upload action on err info record null");
            return false;
        }

        // States compare numerically, so any state at or past UPLOAD_VIDEO_COMPLETE moves on
        // through onNextResponse without uploading again.
        if (info.record.state >= TaskState.UPLOAD_VIDEO_COMPLETE.state) {
            if (handler.get() != null) {
                handler.get().onNextResponse(TaskState.UPLOAD_VIDEO_COMPLETE.state);
            }
            HLog.info(TAG, "upload action onNextResponse " + info.record.state);
            return false;
        }

        // Clearing pause undoes an earlier PauseUploadAction; the cancellation signal below stops
        // the upload while the cached record's pause is true.
        info.record.pause = false;
        mReporter.reportPause(info.record);
        File file = new File(info.record.videoPath);
        // A missing video file fails the step with error 80 and UPLOAD_VIDEO_FAIL instead of
        // starting an upload.
        if (file != null && file.exists()) {
            upload(info.record.videoPath, info.record.videoName, info.record.uploadToken, info.oriFileMd5);
        } else {
            HLog.info(TAG, "upload action on err file not exist (%s)", info.record.videoPath);
            info.record.error = 80;
            info.record.state = TaskState.UPLOAD_VIDEO_FAIL.state;
            mReporter.reportState(info.record);
            if (handler.get() != null) {
                handler.get().onErrorResponse(CtrlEvent.EVENT_UPLOAD_VIDEO_ERROR, TaskState.UPLOAD_VIDEO_FAIL.state);
            }
        }
        return false;
    }

    private void upload(String localPath, String videoName, String token, final String oriFileMd5) {
        HLog.info(TAG, "before upload filePath(%s) fileName(%s) token(%s)", localPath, videoName, token);
        // The recorder and key generator share one directory, so the SDK can persist upload
        // progress there and resume an interrupted upload.
        String qnPath = ResourceHelper.getInstance().getQiniuPath();
        Recorder recorder = ResourceHelper.getInstance().getRecorder(qnPath);
        KeyGenerator keyGen = ResourceHelper.getInstance().getKeyGen(qnPath);

        Configuration config = new Configuration.Builder()
                .recorder(recorder, keyGen)
                .build();

        UploadManager uploadManager = new UploadManager(config);
        // The record's videoName is the storage key, and the same key is handed to onResponse on
        // success.
        String key = videoName;
        HashMap<String, String> params = new HashMap<>();

        uploadManager.put(localPath, key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        HLog.info(TAG, "upload " + key + " " + info + " " + response);
                        if (handler.get() == null) {
                            return;
                        }

                        // A null or non-OK ResponseInfo marks the record failed with error 81 when
                        // the task and record exist, and the error is reported to the handler even
                        // if they do not.
                        if (info == null || !info.isOK()) {
                            if (handler.get().getInfo() != null) {
                                ResTaskInfo resTaskInfo= handler.get().getInfo();
                                if (resTaskInfo!=null && resTaskInfo.record!=null) {
                                    resTaskInfo.record.error = 81;
                                    resTaskInfo.record.state = TaskState.UPLOAD_VIDEO_FAIL.state;
                                    mReporter.reportState(resTaskInfo.record);
                                }
                            }
                            handler.get().onErrorResponse(CtrlEvent.EVENT_UPLOAD_VIDEO_ERROR, TaskState.UPLOAD_VIDEO_FAIL.state);
                            return;
                        }
                        HLog.info(TAG, "upload ok " + info.path +" "+ info.host);
                        handler.get().onResponse(key);
                    }
                }, new UploadOptions(params, null, false,
                new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        HLog.info(TAG, "upload " + key + ": " + percent);
                        // percent is scaled to a 1000 total and capped at 980. For example, 0.995
                        // gives 995, which is sent as 980, staying below the 990 and 1000 that
                        // PublishAction assigns.
                        int total=1000;
                        int per= (int) (percent*1000);
                        if (per>=980) {
                            per = 980;
                        }
                        if (handler.get() != null) {
                            handler.get().onProgress(oriFileMd5,total,per);
                        }
                    }
                }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // The SDK polls this check, and returning true stops the upload when the cached
                // record for this md5 is missing or paused.
                boolean stop = false;
                UploadRecord record = UploadMemCache.getInstance().getRecord(oriFileMd5);
                if (record == null || record.pause) {
                    HLog.info(TAG, "upload is cancel  ori "+oriFileMd5+" "+record);
                    stop = true;
                } else {
                    HLog.info(TAG, "upload is continue");
                }
                return stop;
            }
        }));


    }
}
