package com.dornemex.jdy.sdk.printer.utils;

import android.text.TextUtils;

import java.io.File;

public final class StorageUtils {

    /**
     * Creates the folder and its parents when missing; an empty path is ignored.
     */
    public static void ensureDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
