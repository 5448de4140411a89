package com.evdavan.lh.event;

/**
 * 登录刷新
 */
public class LoginRefreshEvent {
}
