// Stand-in for the Zenvono QR library (vendor station server, not available): no station list is fetched; the time of the last try is kept.
package com.zenvono.library.service;

import android.content.Context;

import com.zenvono.library.util.PrefsUtil;

class StationSync {

    /** The cached station list JSON; none is ever fetched, so null (the bundled list is used). */
    static String loadCache(Context context) {
        return null;
    }

    static void sync(Context context) {
        PrefsUtil.putLong(context, "getStationDate", System.currentTimeMillis());
    }
}
