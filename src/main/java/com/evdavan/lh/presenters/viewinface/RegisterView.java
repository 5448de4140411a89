/*
 * Callbacks that receive JSON strings, one for a code request, one for data.
 */
package com.evdavan.lh.presenters.viewinface;

public interface RegisterView extends MvpView{
	void onCode(String json);
	void onData(String json);
}
