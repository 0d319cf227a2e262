// Stand-in for the Umeng update SDK (update service, retired): every check reports "no update" (status 1).
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onUpdateReturned(1, null);
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
