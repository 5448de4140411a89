/*
 * Callbacks for publish completion and for upload progress given as a float.
 */
package com.evdavan.lh.presenters.viewinface;

public interface PublishView extends MvpView{
	public void onPublishResult();
	
	public void onPublishProgress(float progress);
}
