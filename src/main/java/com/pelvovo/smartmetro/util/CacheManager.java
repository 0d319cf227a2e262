/*
 * Reports and empties the app's internal and external cache directories: getCacheSize adds up the
 * bytes of both trees, and clearCache empties both.
 */
package com.pelvovo.smartmetro.Util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and clearing of the app's cache folders (internal and external).
 */
public class CacheManager {

    public static String getCacheSize(Context context) {
        // A missing external cache directory (null) counts as 0 bytes through sizeOf.
        double size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        DecimalFormat format = new DecimalFormat("0.00");
        // Below 1 MB the size is shown in KB: 512000 bytes gives 500.00KB, and 2097152 gives
        // 2.00MB.
        if (size < 1024 * 1024) return format.format(size / 1024) + "KB";
        return format.format(size / 1024 / 1024) + "MB";
    }

    public static void clearCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        for (File child : file.listFiles()) size += sizeOf(child);
        return size;
    }

    // Empties a folder, keeping the folder itself.
    private static void delete(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        for (File child : dir.listFiles()) {
            // Each child is emptied before it is deleted, because a non-empty folder would not
            // delete; the two top folders stay.
            delete(child);
            child.delete();
        }
    }
}
