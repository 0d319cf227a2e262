/*
 * Keeps a static registry of activities keyed by a class alias, which other code queries to decide
 * whether a screen is still alive.
 */
package com.pelvovo.smartmetro.stack;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Activity 栈
 */
public class ActivityStack {

    public static HashMap<Class<?>, Activity> activities = new LinkedHashMap<>();

    public static void register(Activity activity, Class<?> alias) {
        // Registering a second activity under the same alias replaces the first.
        activities.put(alias, activity);
    }

    public static void unregister(Activity activity) {
        // Removes every alias that maps to this activity instance.
        activities.values().removeAll(Collections.singleton(activity));
    }

    public static <T extends Activity> T get(Class<T> key) {
        return (T) activities.get(key);
    }

    /**
     * 持有的 Activity 是否存活
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static <T extends Activity> boolean isActive(Class<T> key) {
        T activity = get(key);
        // isDestroyed needs API 17, hence the TargetApi mark; a finishing or destroyed activity
        // counts as inactive.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
