package com.evdavan.lh.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows local pictures (a file on the device, a drawable of the app) through universal-image-loader.
 */
public class LocalImageUtil {

    private static LocalImageUtil instance;

    public static synchronized LocalImageUtil getInstance() {
        if (instance == null) {
            instance = new LocalImageUtil();
        }
        return instance;
    }

    public void displayFromSDCard(String path, ImageView imageView) {
        ImageLoader.getInstance().displayImage("file://" + path, imageView);
    }

    public void displayFromDrawable(int resId, ImageView imageView) {
        ImageLoader.getInstance().displayImage("drawable://" + resId, imageView);
    }
}
