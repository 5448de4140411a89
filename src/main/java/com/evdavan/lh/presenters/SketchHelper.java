/*
 * Connects upload-task events and audit-info requests to a SketchView. The constructor registers a
 * CallbackHandler with EventNotifyCenter for CtrlEvent messages, and onDestory removes it, so
 * onDestory must be called before this helper stops receiving events. Progress, error and
 * completion events for video, image and info submission all call the view's onUploadVideoProgress
 * with the file MD5. A delete-record event instead rebuilds the whole list through getAllTaskInfo.
 * getAuditInfos runs on the shared limited pool and returns its reply through onAuditInfos.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.framework.notification.CallbackHandler;
import com.evdavan.lh.framework.notification.EventNotifyCenter;
import com.evdavan.lh.presenters.viewinface.SketchView;
import com.evdavan.lh.resource.CtrlEvent;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;

import java.util.ArrayList;
import java.util.List;

public class SketchHelper extends Presenter {
	private static final String TAG = "SketchHelper";
	private GetAuditInfosTask getAuditInfosTask;
	private SketchView dataView;
	
	/**
	 * The MessageHandler annotation ties each method to one CtrlEvent constant. Prepare, waiting
	 * and finish events are received but do nothing.
	 */
	private CallbackHandler mCallback = new CallbackHandler() {
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_PREPARE)
		public void onTaskPrepare(String oriFileMd5) {
			
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_WAITING)
		public void onTaskWaiting(String oriFileMd5) {
			
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_UPLOAD_VIDEO_PROGRESS)
		public void onUploadVideoProgress(String oriFileMd5) {
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_UPLOAD_VIDEO_ERROR)
		public void onUploadVideoError(String oriFileMd5) {
			// Errors go through the same view method as progress and pass only the MD5, with no
			// error detail.
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_UPLOAD_VIDEO_COMPLETE)
		public void onUploadVideoComplete(String oriFileMd5) {
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_UPLOAD_IMAGE_ERROR)
		public void onUploadImageError(String oriFileMd5) {
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_UPLOAD_IMAGE_COMPLETE)
		public void onUploadImageComplete(String oriFileMd5) {
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_SUBMIT_INFO_ERROR)
		public void onSubmitInfoError(String oriFileMd5) {
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_SUBMIT_INFO_COMPLETE)
		public void onSubmitInfoComplete(String oriFileMd5) {
			if (dataView != null) {
				dataView.onUploadVideoProgress(oriFileMd5);
			}
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_DELETE_RECORD_UI)
		public void onDeleteRecord(boolean result, String oriFileMd5) {
			// The result flag and MD5 are ignored, and the full list is rebuilt from the memory
			// cache.
			getAllTaskInfo();
		}
		
		@EventNotifyCenter.MessageHandler(message = CtrlEvent.EVENT_FINISH)
		public void onFinish(String oriFileMd5) {
			
		}
	};

	public SketchHelper(SketchView dataView) {
		this.dataView = dataView;
		// Each instance registers its own handler here. onDestory removes that same object.
		EventNotifyCenter.add(CtrlEvent.class, mCallback);
	}
	
	public void getAuditInfos(String ids) {
		getAuditInfosTask = new GetAuditInfosTask();
		getAuditInfosTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, ids);
	}

	@Override
	public void onDestory() {
		EventNotifyCenter.remove(mCallback);
	}
	
	public void getAllTaskInfo() {
		if (dataView != null) {
			// The cache contents are copied into a new list, so the loop walks a snapshot instead
			// of the cache's own list.
			List<ResDbInfo> dbinfo = new ArrayList<ResDbInfo>();
			List<ResTaskInfo> taskinfo = new ArrayList<ResTaskInfo>();
			dbinfo.addAll(ResInfoMemCache.getInstance().getMemcache());
			ResTaskInfo info;
			for (ResDbInfo resDbInfo : dbinfo) {
				if (resDbInfo != null) {
					// Null entries and entries without task info are left out of taskinfo but stay
					// in dbinfo. The two lists can therefore differ in length and are not
					// index-aligned; for example, three cache entries where one lacks task info
					// give 3 and 2 items.
					info = ResourceCtrl.getInstance().getTaskInfo(resDbInfo.oriFileMD5, 0);
					if (info != null) {
						taskinfo.add(info);
					}
				}
			}
			// The list is built and delivered on the calling thread, with no background task.
			dataView.onSketchList(dbinfo, taskinfo);
		}
	}

	class GetAuditInfosTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// The ids string is passed through unchanged as a single argument.
			return ApiHelper.getInstance().getAuditInfos(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onAuditInfos(result);
			}
		}
	}
}
