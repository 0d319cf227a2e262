package com.pelvovo.smartmetro.Util;

import android.content.Context;
import android.text.TextUtils;

import com.pelvovo.smartmetro.application.MyApplication;

/**
 * Network check, and the checks of the user's "Extension" status (13 = opened and usable, 12 = opened with an unpaid order).
 */
public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        return MyApplication.isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isExtensionOpened(int status) {
        return status == 12 || status == 13;
    }

    public static boolean isOrderPaid(int status) {
        return status == 13;
    }

    public static boolean canSwitchCity(int status) {
        return isExtensionOpened(status);
    }

    public static boolean isTokenValid(String token) {
        return !TextUtils.isEmpty(token);
    }
}
