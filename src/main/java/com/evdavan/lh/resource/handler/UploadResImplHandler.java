/*
 * Drives one resource upload and turns its callbacks into task state, reporter calls and CtrlEvent
 * notifications. prepare() marks the task as preparing and reports its in-memory record when the
 * cache has none for the same md5. process() keeps the dispatcher weakly and starts an
 * UploadAction unless pause() ran first. The response, cancel, error and next callbacks each end
 * in destroy(), which calls finish() on the dispatcher and clears the reference, so later
 * destroy() calls only log.
 */
package com.evdavan.lh.resource.handler;

import android.support.annotation.NonNull;

import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.action.PauseUploadAction;
import com.evdavan.lh.resource.action.UploadAction;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.resource.dispatcher.IDispatcher;
import com.evdavan.lh.resource.reporter.DownloadReporter;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class UploadResImplHandler<T extends ResTaskInfo> extends AbsResHandler<T> {

	private static final String TAG = "UploadResImplHandler";
	/**
	 * Held weakly so this handler does not keep the dispatcher reachable; null before process()
	 * and after destroy().
	 */
	protected WeakReference<IDispatcher> dispatcher;
	/**
	 * Set by pause() and read in onCancel() to decide whether the stored record and the local
	 * video file are removed.
	 */
	protected volatile boolean mPauseDeleteRecord = false;
	protected volatile boolean mPauseDeleteFile = false;
	private UploadAction uploadAction;
	/**
	 * Stays null until pause() runs; process() uses it to skip starting an upload for a task that
	 * was paused first.
	 */
	private PauseUploadAction pauseUploaderAction;
	protected DownloadReporter mReporter = new DownloadReporter();

	{
		uploadAction = new UploadAction(this);
	}

	public UploadResImplHandler(T info) {
		super(info);
	}

	@Override
	public boolean process(final IDispatcher dispatcher) {
		boolean result = true;
		if (null != pauseUploaderAction) {
			HLog.info(TAG, "task pause before process url %s", getInfo().oriFileMd5);
		} else {
			getInfo().state = TaskState.UPLOAD_VIDEO.state;
			this.dispatcher = new WeakReference<>(dispatcher);
			// The upload action's result becomes process()'s result; a task paused before
			// processing returns true.
			result = uploadAction.run();
		}
		return result;
	}

	@Override
	public void pause(boolean delete, boolean deleteFile) {
		mPauseDeleteRecord = delete;
		mPauseDeleteFile = deleteFile;
		pauseUploaderAction = new PauseUploadAction(this);
		pauseUploaderAction.run();
	}

	@Override
	public boolean prepare() throws Exception {
		HLog.verbose(TAG, "prepare...");
		getInfo().state = TaskState.PREPARE.state;
		prepareRecord();
		EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_PREPARE, getInfo().oriFileMd5);
		return false;
	}

	public void onProgress(String oriFileMd5, long total, long progress) {
		HLog.verbose(TAG, "progress total %d, progress %d", total, progress);
		getInfo().record.state = TaskState.UPLOAD_VIDEO.state;
		getInfo().record.progress = progress;
		// The record is filled in before reportProgress so the reporter receives the new total and
		// progress.
		getInfo().record.total = total;
		mReporter.reportProgress(getInfo().record);
		getInfo().state = TaskState.UPLOAD_VIDEO.state;
		EventNotifyCenter.notifyEvent(CtrlEvent.class, CtrlEvent.EVENT_UPLOAD_VIDEO_PROGRESS, getInfo().oriFileMd5);
	}

	public void onResponse(final Object res) {
		try {
			// The response must be a String; any other type throws ClassCastException, which is
			// logged, and destroy() still runs.
			String url = (String) res;
			String baseUrl = getInfo().record.videoUrl;
			getInfo().record.state = TaskState.UPLOAD_VIDEO_COMPLETE.state;
			// For example, videoUrl "a" and a response of "b" give videoKey "a/b".
			getInfo().record.videoKey = baseUrl + "/" + url;
			mReporter.reportVideoUrl(getInfo().record);
			getInfo().state = TaskState.UPLOAD_VIDEO_COMPLETE.state;
			EventNotifyCenter.notifyEventUiThread(CtrlEvent.class, CtrlEvent.EVENT_UPLOAD_VIDEO_COMPLETE, getInfo().oriFileMd5);
			onUploadComplete(getInfo().record);
		} catch (Exception e) {
			HLog.error(TAG, "upload complete process e " + e + ", info " + getInfo());
		}
		destroy();
	}

	public abstract void onUploadComplete(@NonNull UploadRecord record);

	public void onCancel() {
		// The file is removed only when the record is removed too; deleteFile alone has no effect.
		if (mPauseDeleteRecord) {
			mReporter.deleteRecord(getInfo().oriFileMd5);
			if (mPauseDeleteFile) {
				File file = new File(getInfo().record.videoPath);
				file.delete();
			}
			HLog.info(TAG, "delete handler, info " + getInfo() + ", delete record " +
					mPauseDeleteRecord + ", delete file " + mPauseDeleteFile);
		}
		destroy();
	}

	public void onErrorResponse(int event, int state) {
		// States at or below INIT leave the task's current state unchanged.
		if (state > TaskState.INIT.state) {
			getInfo().state = state;
		}
		// With no record attached to the task, the reporter is still asked to delete any record
		// stored under this md5.
		if (getInfo().record == null) {
			mReporter.deleteRecord(getInfo().oriFileMd5);
		}
		EventNotifyCenter.notifyEvent(CtrlEvent.class, event, getInfo().oriFileMd5);
		destroy();
	}

	public void onNextResponse(int state) {
		getInfo().state = state;
		// Like onResponse(), the dispatcher is released once publishing has started.
		onUploadComplete(getInfo().record);
		destroy();
	}

	public IDispatcher getDispatcher() {
		// Null before process(), after destroy(), or once the dispatcher has been garbage
		// collected.
		return dispatcher != null ? dispatcher.get() : null;
	}

	@Override
	public void destroy() {
		IDispatcher dispatcher = getDispatcher();
		if (null != dispatcher) {
			// Dropped first, so a later destroy() does not finish the dispatcher a second time.
			this.dispatcher = null;
			dispatcher.finish();
		} else {
			HLog.error(TAG, "destroy handler dispatcher null, info %s, may be task has not begun to process", getInfo());
		}
	}

	private void prepareRecord() {
		UploadRecord record = UploadMemCache.getInstance().getRecord(getInfo().oriFileMd5);
		// A record is reported only when the task holds one and UploadMemCache has none, so an
		// existing cache entry is left alone.
		if ((null==record) && (null!=getInfo().record)) {
			mReporter.reportUpdate(getInfo().record);
		}
	}
}
