package com.evdavan.lh.utils;

public class StringUtils {

    /**
     * The progress as a percentage, e.g. 250 of 1000 gives "25%"; "0%" while total is not known.
     */
    public static String getProgressText(long progress, long total) {
        if (total <= 0) {
            return "0%";
        }
        return progress * 100 / total + "%";
    }
}
