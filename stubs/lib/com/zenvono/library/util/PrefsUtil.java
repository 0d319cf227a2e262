// Stand-in for the Zenvono QR library (vendor, not available): its SharedPreferences.
package com.zenvono.library.util;

import android.content.Context;

public class PrefsUtil {

    private static final String PREFS = "zenvono_library";

    public static long getLong(Context context, String key, long defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
