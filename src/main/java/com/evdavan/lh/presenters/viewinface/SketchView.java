/*
 * Delivers ResDbInfo records together with ResTaskInfo entries as two lists, plus upload progress
 * and audit info as JSON strings.
 */
package com.evdavan.lh.presenters.viewinface;

import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;

import java.util.List;

public interface SketchView extends MvpView{
	public void onSketchList(List<ResDbInfo> listDbInfo, List<ResTaskInfo> listTaskInfo);
	public void onUploadVideoProgress(String json);
	public void onAuditInfos(String json);
}
