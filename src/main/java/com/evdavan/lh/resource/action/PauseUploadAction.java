/*
 * Pauses a video upload: it marks the handler's task record as paused, reports the flag through
 * DownloadReporter, then asks the handler to cancel. UploadAction's cancellation signal stops an
 * upload once the cached record for the file md5 is paused.
 */
package com.evdavan.lh.resource.action;

import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.handler.UploadResImplHandler;
import com.evdavan.lh.resource.reporter.DownloadReporter;

import java.lang.ref.WeakReference;

public class PauseUploadAction implements IResourceAction {

    private static final String TAG = "PauseUploadAction";

    /**
     * Weak reference, so this action does not keep the handler reachable.
     */
    private WeakReference<UploadResImplHandler> handler;
    protected DownloadReporter mReporter = new DownloadReporter();

    public PauseUploadAction(UploadResImplHandler upHdl) {
        this.handler = new WeakReference<>(upHdl);
    }

    @Override
    public boolean run() {
        UploadResImplHandler upHdl = handler.get();
        ResTaskInfo info = upHdl == null ? null : upHdl.getInfo();
        // With no handler, task or record, an error is reported only if a handler is still
        // reachable, and the method returns false.
        if (info == null || info.record == null) {
            if (handler.get() != null) {
                handler.get().onErrorResponse(CtrlEvent.EVENT_UPLOAD_VIDEO_PROGRESS, TaskState.INIT.state);
            }
            HLog.info(TAG, "PauseUploadAction action on err info record null");
            return false;
        }

        // This is the only path that returns true.
        info.record.pause = true;
        mReporter.reportPause(info.record);
        if (handler.get() != null) {
            handler.get().onCancel();
        }
        return true;
    }
}
