package com.evdavan.lh.assist;

/**
 * APP常用常量定义
 */
public class AppConstants {
    /**
     * 视频裁剪允许最小长度,单位：毫秒
     */
    public static final int VIDEO_CUT_MIN_DURATION = 10000;

    /**
     * 视频裁剪允许最大长度,单位：毫秒
     */
    public static final float VIDEO_CUT_MAX_DURATION = 120000;
}
