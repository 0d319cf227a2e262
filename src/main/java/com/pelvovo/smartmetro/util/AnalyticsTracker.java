/*
 * Forwards page visits and counted events to JAnalytics, using the context given at construction.
 */
package com.pelvovo.smartmetro.Util;

import android.content.Context;

import cn.jiguang.analytics.android.api.CountEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;

/**
 * Page and event statistics of the app, sent to JAnalytics.
 */
public class AnalyticsTracker {
    private final Context context;

    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * Pairs with onPagePause under the same page name, which JAnalytics uses to match each start
     * with its end.
     */
    public void onPageResume(String page) {
        JAnalyticsInterface.onPageStart(context, page);
    }

    public void onPagePause(String page) {
        JAnalyticsInterface.onPageEnd(context, page);
    }

    /**
     * Sends one count event that carries a single key-value pair.
     */
    public void track(String id, String key, String value) {
        CountEvent event = new CountEvent(id);
        event.addKeyValue(key, value);
        JAnalyticsInterface.onEvent(context, event);
    }
}
