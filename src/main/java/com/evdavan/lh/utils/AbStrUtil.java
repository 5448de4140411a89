package com.evdavan.lh.utils;

/**
 * String helpers.
 */
public class AbStrUtil {

    /**
     * True for null or text of blanks only.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * The time in milliseconds of a "yyyy-MM-dd" date (e.g. "1990-5-3" too), 0 if it is no date.
     */
    public static long getStringToDate(String time) {
        return DateUtils.getStringLongToDate(time);
    }
}
