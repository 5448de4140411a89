/*
 * Holds one non-final static flag, on by default, for skipping login.
 */
package com.evdavan.lh.assist;

public class TestConfig {

    public static boolean SKIP_LOGIN = true;//跳过登录
}
