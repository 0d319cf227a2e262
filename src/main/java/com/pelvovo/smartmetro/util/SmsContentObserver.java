package com.pelvovo.smartmetro.Util;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the SMS inbox for the verification code (LoginActivity only unregisters it).
 */
public class SmsContentObserver extends ContentObserver {

    public SmsContentObserver(Handler handler) {
        super(handler);
    }
}
