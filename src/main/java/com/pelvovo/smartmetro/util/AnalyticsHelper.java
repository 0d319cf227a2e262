/*
 * Sends one named count event with a single key/value pair to the JAnalytics SDK, then passes the
 * same id, key and value to MyApplication.eventTracker, so every call reports to both.
 */
package com.pelvovo.smartmetro.Util;

import android.content.Context;

import cn.jiguang.analytics.android.api.CountEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.pelvovo.smartmetro.application.MyApplication;

/**
 * Helper class to wrap analytics tracker.
 */
public class AnalyticsHelper {
    public static void onCountEvent(Context ctx, String id, String paramKey, String paramValue) {
        CountEvent event = new CountEvent(id);
        event.addKeyValue(paramKey, paramValue);
        JAnalyticsInterface.onEvent(ctx, event);

        MyApplication.eventTracker.track(id, paramKey, paramValue);
    }
}
