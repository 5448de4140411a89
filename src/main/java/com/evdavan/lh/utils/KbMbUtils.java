/*
 * Formats a byte count using the largest unit (B, KB, MB or GB) whose threshold it reaches.
 * Decimals always use a dot, because the format is fixed to Locale.US.
 */
package com.evdavan.lh.utils;

import java.util.Locale;

public class KbMbUtils {

    /**
     * A byte count as text: "512B", "1.50KB", "2.25MB", "1.00GB".
     */
    public static String getPrintSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024f);
        }
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so the comparison with the
        // long size is exact.
        if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.2fGB", size / 1024f / 1024f / 1024f);
    }
}
