package com.evdavan.lh.event;

/**
 * 登录成功
 */
public class LoginEvent {
}
