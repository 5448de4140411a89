/*
 * Formats a duration for display as minutes and seconds.
 */
package com.evdavan.lh.util;

import java.util.Locale;

public class TimeUtil {

    /**
     * Milliseconds as "mm:ss", e.g. 83000 gives "01:23".
     */
    public static String int_parse2MS(int ms) {
        int seconds = ms / 1000;
        // Minutes never wrap into hours: 3723000 gives "62:03".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
