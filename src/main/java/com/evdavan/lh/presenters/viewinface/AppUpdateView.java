/*
 * Receives the result of a version update check as JSON.
 */
package com.evdavan.lh.presenters.viewinface;

/**
 * Description:自动更新接口
 */
public interface AppUpdateView extends MvpView{
	public void onVersionUpdate(String json);
}
