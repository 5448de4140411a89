/*
 * Receives the String results of UserInfoHelper's four tasks, one method per task.
 */
package com.evdavan.lh.presenters.viewinface;

public interface UserInfoView extends MvpView{
    void onData(String json);
    void onVideoList(String json);
    void Focus(String json);    
    void CancelFocus(String json);

}
