/*
 * Single callback that VideoHelper uses for both list and search results.
 */
package com.evdavan.lh.presenters.viewinface;

public interface VideoListView extends MvpView{
	public void onDataList(String json);	
}
