/*
 * Upload handler for APK tasks that runs a PublishAction, built with this handler, once the upload
 * completes. A retry response runs the same action again, and onRefreshState lets that action
 * write the task state.
 */
package com.evdavan.lh.resource.handler;

import android.support.annotation.NonNull;

import com.evdavan.lh.resource.action.PublishAction;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.UploadRecord;

public class PublishHandler extends UploadResImplHandler<ResTaskInfo> {

	private static final String TAG = "PublishHandler";
	private PublishAction publishHandlerAction;
	
	{
		publishHandlerAction = new PublishAction(this);
	}
	
	public PublishHandler(ResTaskInfo info) {
		super(info);
	}

	@Override
	public void onUploadComplete(@NonNull UploadRecord record) {
		publishHandlerAction.run();
	}

	@Override
	public boolean prepare() throws Exception {
		super.prepare();
		return false;
	}
	
	public void onRefreshState(int state) {
		// Only the task's state changes here; unlike the base class callbacks, no event is posted.
		getInfo().state = state;
	}

	public void onRetryResponse() {
		publishHandlerAction.run();
	}

}
