package com.evdavan.lh.event;

/**
 * 登出事件
 */
public class LoginOutEvent {
}
