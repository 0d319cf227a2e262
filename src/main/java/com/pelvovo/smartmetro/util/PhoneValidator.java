package com.pelvovo.smartmetro.Util;

import android.text.TextUtils;

/**
 * Mainland mobile numbers: exactly 11 digits starting with 1 (as AddressEditActivity.isMobileNO).
 */
public class PhoneValidator {

    public static boolean isMobile(String mobiles) {
        return !TextUtils.isEmpty(mobiles) && mobiles.matches("[1]\\d{10}");
    }
}
