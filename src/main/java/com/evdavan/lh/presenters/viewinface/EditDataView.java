/*
 * Receives one JSON string result through onData, with nothing else.
 */
package com.evdavan.lh.presenters.viewinface;

public interface EditDataView extends MvpView {
	void onData(String json);
}
