/*
 * Reads screen size through a context's resources; the width comes from its display metrics.
 */
package com.evdavan.lh.utils;

import android.content.Context;

public class CommonUtils {

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
