/*
 * Callbacks that receive JSON strings for login data and for exit.
 */
package com.evdavan.lh.presenters.viewinface;

public interface LoginView extends MvpView{
	public void onData(String json);
	
	public void onExit(String json);
}
