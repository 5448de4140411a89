/*
 * Integer event codes grouped as state machine, upload stages, error recovery, publish result and
 * draft deletion. The values must stay distinct for code that tells events apart by number.
 */
package com.evdavan.lh.resource;

public class CtrlEvent {
	// 状态机
	public static final int EVENT_DATABASE_OPEN = 0;
	public static final int EVENT_RELOAD_DOWNLOAD_RECORD = 1;
	public static final int EVENT_PREPARE = 256;
	public static final int EVENT_WAITING = 257;
	
	// 上传工作状态
	public static final int EVENT_UPLOAD_VIDEO_PROGRESS = 258;
	/**
	 * The upload stages run from 258 to 265 in pairs of error and complete, for video, image, then
	 * info submit, ending with EVENT_FINISH.
	 */
	public static final int EVENT_UPLOAD_VIDEO_ERROR = 259;
	public static final int EVENT_UPLOAD_VIDEO_COMPLETE = 260;
	public static final int EVENT_UPLOAD_IMAGE_ERROR = 261;
	public static final int EVENT_UPLOAD_IMAGE_COMPLETE = 262;
	public static final int EVENT_SUBMIT_INFO_ERROR = 263;
	public static final int EVENT_SUBMIT_INFO_COMPLETE = 264;
	public static final int EVENT_FINISH = 265;
	
	// 异常状态处理
	public static final int EVENT_SERVICE_RESTART = 266;

	//上传视频状态
	public static final int EVENT_PUBLISH_RESULT = 769;
	
	//删除草稿UI
	public static final int EVENT_DELETE_RECORD_UI = 513;
	
}
