/*
 * Three callbacks, each given a JSON string: two lists and a state.
 */
package com.evdavan.lh.presenters.viewinface;

public interface FocusView extends MvpView{
	public void onFollowsList(String json);
	
	public void onFocusList(String json);
	
	public void onState(String json);
}
