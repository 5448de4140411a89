package com.evdavan.lh.framework.notification;

/**
 * Receives a notification code with any number of untyped arguments.
 */
public interface ICallback {

    /**
     * 回调
     * @param code 通知码
     * @param args Object数组参数
     */
	public void callback(int code, Object... args);
}
