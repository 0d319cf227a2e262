// Stand-in for the Zenvono QR library (vendor, not available): its log, written to logcat.
package com.zenvono.library.log;

import android.util.Log;

public class AppLogger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
