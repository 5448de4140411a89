package com.evdavan.lh.utils;

import java.io.File;

public class FileUtils {

    /**
     * The size of the file in bytes, 0 if there is none.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }
}
