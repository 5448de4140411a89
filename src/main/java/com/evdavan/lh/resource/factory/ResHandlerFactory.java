/*
 * Chooses and builds the upload handler for a resource task from its numeric resource type. APK
 * tasks always get a PublishHandler. Every other type is looked up as a class registered with
 * ResourceCtrl and instantiated reflectively. A type with no registered class, or one whose
 * construction throws, yields null, so callers must handle a null handler.
 */
package com.evdavan.lh.resource.factory;

import com.evdavan.lh.log.HLog;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.handler.AbsResHandler;
import com.evdavan.lh.resource.handler.PublishHandler;
import com.evdavan.lh.resource.handler.UploadResImplHandler;

public class ResHandlerFactory<T extends ResTaskInfo> implements IHandlerFactory<T> {

	/**
	 * Numeric codes compared against a task's resourceType; numbers skipped in the sequence have
	 * no constant here.
	 */
	public static class ResourceType {
		public static final int APK = 0;
		public static final int RMVB = 1;
		public static final int MP4 = 2;
		public static final int HPK = 5;
		public static final int ISO = 6;
		public static final int CSO = 7;
		public static final int GBA = 8;
		public static final int GBC = 9;
		public static final int NDS = 10;
		public static final int NES = 11;
		public static final int SFC = 12;
		public static final int SMD = 13;
		public static final int N64 = 14;
		public static final int NGP = 15;
		public static final int NAME = 16;//Ams
		public static final int MAME4 = 17;//Ams
		public static final int Arcade = 18;//街机上层虚拟类型

		public static final int MP3 = 20;
		public static final int APKPATCH = 22;

		public static final int MCMAP = 1000000;//mc地图
		public static final int MCJS = 1000001;//mc js
		public static final int MCWOOD = 1000002;//mc mcwood
		public static final int MCSKIN = 1000003;//mc skin
	}
	
	@Override
	public AbsResHandler create(T info) {
		AbsResHandler handler = null;
		
		switch (info.resourceType) {
		case ResourceType.APK:
			handler = new PublishHandler(info);
			break;
		default:
			try {
				Class<? extends UploadResImplHandler<? extends ResTaskInfo>>
						handlerClz = ResourceCtrl.getInstance().getHandleClz(info.resourceType);
				if (null != handlerClz) {
					// getDeclaredConstructor matches parameter types exactly, so the registered
					// class needs a constructor whose parameter is info's runtime class, not only
					// a supertype of it.
					handler = handlerClz.getDeclaredConstructor(info.getClass()).newInstance(info);
				}
			} catch (Exception e) {
				// Any reflection or constructor failure is logged and turned into a null result
				// instead of being thrown.
				handler = null;
				HLog.error(this, "handle new instance failed, info %s", info);
			}
			break;
		}
		return handler;
	}

}
