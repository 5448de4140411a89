/*
 * Publishes an uploaded video in two asynchronous steps: upload the local cover image, then submit
 * the video info with that image URL. run() picks the starting step from the record: an existing
 * imageUrl goes straight to submitting, otherwise the cover file at imagePath is uploaded. Each
 * step runs a Callable on AsyncTaskCenter. Its callback parses the JSON reply, updates the shared
 * UploadRecord's state, progress and error, reports it, and notifies the PublishHandler and
 * UI-thread event listeners. Upload and submit keep separate retry counters on the action
 * instance, so retries are counted across callbacks.
 */
package com.evdavan.lh.resource.action;

import com.evdavan.lh.framework.AsyncTaskCenter;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.framework.utils.UtilsFunction;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.presenters.ApiHelper;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.resource.handler.PublishHandler;
import com.evdavan.lh.resource.reporter.DownloadReporter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class PublishAction implements IResourceAction {

    private static final String TAG = "PublishAction";
    /**
     * Retries allowed per step after an unparseable reply or a status other than 1. With the
     * post-increment check, counters 0, 1 and 2 retry, and the fourth such failure gives up.
     */
    private static final int MAX_RETRY_TIMES=3;

    /**
     * Weak reference; the callbacks instead keep the handler obtained at dispatch time.
     */
    private WeakReference<PublishHandler> handler;
    protected DownloadReporter mReporter=new DownloadReporter();
    /**
     * Counts image-upload retries for this action instance. It is only incremented, so a reused
     * instance keeps its count.
     */
    private int retry_upload_times=0;
    /**
     * Counts submit retries; it is likewise only incremented.
     */
    private int retry_submit_times=0;


    public PublishAction(PublishHandler publishHandler) {
        this.handler=new WeakReference<>(publishHandler);
    }

    @Override
    public boolean run() {
        PublishHandler publishHandler=handler.get();
        ResTaskInfo info=publishHandler==null?null:publishHandler.getInfo();
        // Without a handler, task or record the step cannot proceed, and an error is reported only
        // if a handler is reachable.
        if (info==null||info.record==null) {
            if (handler.get()!=null) {
                handler.get().onErrorResponse(CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR, TaskState.INIT.state);
            }
            HLog.info(TAG,"upload action on err info record null");
            return false;
        }

        // A cover URL already on the record skips the image upload. State moves to
        // UPLOAD_IMAGE_COMPLETE with progress 990 on the 1000 scale, and only the info submit is
        // dispatched.
        if (!UtilsFunction.empty(info.record.imageUrl)) {
            HLog.info(TAG,"upload action imageUrl not null : "+info.record.imageUrl);
            info.record.state=TaskState.UPLOAD_IMAGE_COMPLETE.state;
            info.record.progress=990l;
            mReporter.reportState(info.record);
            handler.get().onRefreshState(info.record.state);

            AsyncTaskCenter.getInstance().execute(new SubmitInfoCallable(info.record,info.record.imageUrl),
                    new SubmitInfoCallback(handler.get()));
            // Every path of run() returns false; the outcome arrives through the handler callbacks
            // instead.
            return false;
        }

        // Without an existing cover file the step fails at once with error 96 and state
        // UPLOAD_IMAGE, and EVENT_UPLOAD_IMAGE_ERROR is posted with the task's md5.
        File file=info.record.imagePath==null?null:new File(info.record.imagePath);
        if (info.record.imagePath==null||file==null || !file.exists()) {
            HLog.error(TAG, "PublishAction uploadFail no local cover ");
            info.record.error = 96;
            info.record.state = TaskState.UPLOAD_IMAGE.state;
            mReporter.reportState(info.record);
            handler.get().onRefreshState(info.record.state);
            EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR, info.oriFileMd5);
            return false;
        }


        // State is set to UPLOAD_IMAGE and reported before the asynchronous upload starts, so
        // listeners see the step begin.
        info.record.state=TaskState.UPLOAD_IMAGE.state;
        mReporter.reportState(info.record);
        handler.get().onRefreshState(info.record.state);

        AsyncTaskCenter.getInstance().execute(new UploadImageCallable(file),new UploadImageCallback(handler.get()));

        return false;
    }

    /**
     * Runs on AsyncTaskCenter and returns the raw upload reply from ApiHelper, which
     * UploadImageCallback parses.
     */
    class UploadImageCallable implements Callable<String> {
        File file;

        UploadImageCallable(File file) {
            this.file = file;
        }

        @Override
        public String call() throws Exception {
            return ApiHelper.getInstance().uploadImage(file);
        }
    }

    /**
     * Looks up the title in ResInfoMemCache by the record's md5. With no cached entry it returns
     * null, and that null reaches SubmitInfoCallback as the response.
     */
    class SubmitInfoCallable implements Callable<String> {
        UploadRecord record;
        String imageUrl;

        SubmitInfoCallable(UploadRecord record,String imageUrl) {
            this.record = record;
            this.imageUrl=imageUrl;
        }

        @Override
        public String call() throws Exception {
            ResDbInfo resDbInfo=ResInfoMemCache.getInstance().getRecord(record.oriFileMd5);
            if (resDbInfo==null) {
                return null;
            }
            return ApiHelper.getInstance().submitVideoInfo(resDbInfo.title,imageUrl, record);
        }
    }

    /**
     * Handles the image upload reply. An empty response fails immediately with error 97 and
     * UPLOAD_IMAGE_FAIL, while a reply that fails to parse or lacks status 1 counts against
     * retry_upload_times.
     */
    class UploadImageCallback implements AsyncTaskCenter.CallableCallback<String> {
        /**
         * Strong reference captured at dispatch, so the handler stays reachable until the callback
         * runs.
         */
        PublishHandler publishHandler;

        UploadImageCallback(PublishHandler handler) {
            this.publishHandler =handler;
        }

        @Override
        public void onCallback(String response) {

            if (publishHandler ==null) {
                HLog.info(TAG,"UploadImageCallback publishHandler "+ publishHandler);
                return;
            }

            ResTaskInfo info= publishHandler.getInfo();

            if (info==null) {
                publishHandler.onErrorResponse(CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR,TaskState.INIT.state);
                HLog.info(TAG,"UploadImageCallback info "+info);
                return;
            }

            if (info.record==null) {
                publishHandler.onErrorResponse(CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR,TaskState.INIT.state);
                HLog.info(TAG,"UploadImageCallback info.record "+info);
                return;
            }

            if (UtilsFunction.empty(response)) {
                HLog.error(TAG, "PublishAction uploadFail ");
                info.record.error = 97;
                info.record.state = TaskState.UPLOAD_IMAGE_FAIL.state;
                mReporter.reportState(info.record);
                publishHandler.onErrorResponse(CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR, TaskState.UPLOAD_IMAGE_FAIL.state);
                return;
            }

            String imageUrl=null;
            try {
                JSONObject json=new JSONObject(response);
                int status=json.optInt("status");
                // On status 1 the url is stored on the record, progress is set to 990, the URL is
                // reported, and EVENT_UPLOAD_IMAGE_COMPLETE is posted before the submit step is
                // dispatched below.
                if (status==1) {
                    imageUrl=json.optString("url");
                    info.record.imageUrl=imageUrl;

                    info.record.state=TaskState.UPLOAD_IMAGE_COMPLETE.state;
                    info.record.progress=990l;
                    mReporter.reportImageUrl(info.record);
                    publishHandler.onRefreshState(info.record.state);

                    EventNotifyCenter.notifyEventUiThread(CtrlEvent.class,CtrlEvent.EVENT_UPLOAD_IMAGE_COMPLETE,info.oriFileMd5);
                    HLog.info(TAG,"EVENT_UPLOAD_IMAGE_COMPLETE "+info.oriFileMd5+" "+imageUrl);
                }

            }catch (Exception e){
                HLog.error(TAG, "PublishAction uploadFail "+e.getMessage());
            }
            // imageUrl stays null when parsing throws or status is not 1, which routes to a retry.
            // For example, with retry_upload_times at 3 the test 3<3 fails, so the step is marked
            // failed with error 97.
            if (UtilsFunction.empty(imageUrl)) {
                HLog.error(TAG, "PublishAction uploadFail empty image url, retry_upload_times "+retry_upload_times);
                if (retry_upload_times++<MAX_RETRY_TIMES) {
                    publishHandler.onRetryResponse();
                } else {
                    info.record.error = 97;
                    info.record.state = TaskState.UPLOAD_IMAGE_FAIL.state;
                    mReporter.reportState(info.record);
                    publishHandler.onErrorResponse(CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR, TaskState.UPLOAD_IMAGE_FAIL.state);
                }
            } else {
                // The submit step starts here with the URL just parsed, or from run() when the
                // record already had one.
                AsyncTaskCenter.getInstance().execute(new SubmitInfoCallable(info.record,imageUrl),
                        new SubmitInfoCallback(publishHandler));
            }
        }
    }

    /**
     * Handles the submit reply the same way. An empty response fails at once with error 98, and
     * other failures retry up to MAX_RETRY_TIMES through retry_submit_times.
     */
    class SubmitInfoCallback implements AsyncTaskCenter.CallableCallback<String> {
        PublishHandler publishHandler;

        SubmitInfoCallback(PublishHandler handler) {
            this.publishHandler =handler;
        }

        @Override
        public void onCallback(String response) {

            HLog.info(TAG,"SubmitInfoCallbackr onCallback "+ response);
            if (publishHandler ==null) {
                HLog.info(TAG,"SubmitInfoCallback publishHandler "+ publishHandler);
                return;
            }

            ResTaskInfo info= publishHandler.getInfo();

            if (info==null) {
                publishHandler.onErrorResponse(CtrlEvent.EVENT_SUBMIT_INFO_ERROR, TaskState.INIT.state);
                HLog.info(TAG,"SubmitInfoCallback info "+info);
                return;
            }

            if (info.record==null) {
                publishHandler.onErrorResponse(CtrlEvent.EVENT_SUBMIT_INFO_ERROR, TaskState.INIT.state);
                HLog.info(TAG,"UploadImageCallback info.record "+info);
                return;
            }
            if (UtilsFunction.empty(response)) {
                HLog.error(TAG, "PublishAction submitFail ");
                info.record.error = 98;
                info.record.state = TaskState.SUBMIT_INFO_FAIL.state;
                mReporter.reportState(info.record);
                publishHandler.onErrorResponse(CtrlEvent.EVENT_SUBMIT_INFO_ERROR, TaskState.SUBMIT_INFO_FAIL.state);
                return;
            }

            // succ stays false unless status is 1, including when the JSON cannot be parsed.
            boolean succ = false;
            try {
                JSONObject json=new JSONObject(response);
                int status=json.optInt("status");
                // optLong yields 0 when id is absent. For example, {"status":1,"id":42} sets resId
                // "42", state SUCC and progress 1000.
                long resId=json.optLong("id");
                HLog.info(TAG,"SubmitInfoCallbackr status "+ status);
                if (status==1) {
                    info.record.state=TaskState.SUCC.state;
                    info.record.progress=1000l;
                    info.record.resId=String.valueOf(resId);
                    mReporter.reportResId(info.record);
                    publishHandler.onRefreshState(info.record.state);
                    EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_SUBMIT_INFO_COMPLETE, info.oriFileMd5);
                    HLog.info(TAG,"EVENT_SUBMIT_INFO_COMPLETE "+info.oriFileMd5);
                    succ=true;
                }
            }catch (Exception e){
                HLog.error(TAG, "PublishAction submitFail "+e.getMessage());
            }

            if (!succ) {
                HLog.info(TAG,"PublishAction submitFail, retry_submit_times "+retry_submit_times);
                if (retry_submit_times++<MAX_RETRY_TIMES) {
                    publishHandler.onRetryResponse();
                } else {
                    info.record.error = 98;
                    info.record.state = TaskState.SUBMIT_INFO_FAIL.state;
                    mReporter.reportState(info.record);
                    publishHandler.onErrorResponse(CtrlEvent.EVENT_SUBMIT_INFO_ERROR, TaskState.SUBMIT_INFO_FAIL.state);
                }
            }
        }
    }

}
