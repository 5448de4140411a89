package com.evdavan.lh.framework.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File helpers.
 */
public class UtilsFile {

    /**
     * The folder name in the app's external cache when the external storage is mounted, otherwise
     * in its internal cache. The folder is not created.
     */
    public static File getDiskCacheDir(Context context, String name) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, name);
    }

    /**
     * True if the folder exists or was made.
     */
    public static boolean mkdir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * True if the file was deleted. A null path deletes nothing.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
