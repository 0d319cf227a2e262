/*
 * Starts LockScreenActivity when the screen turns off, but only if a logged-in user with a bound
 * card has the QR payment fragment visible and NFC is absent or disabled. When the user unlocks,
 * it finishes whatever LockScreenActivity instance is held in that class's static field. While the
 * static suppressLockScreen flag is set, the screen-off branch does nothing.
 */
package com.pelvovo.smartmetro.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.pelvovo.smartmetro.activity.LockScreenActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.fragment.QrCodePayFragment;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance sees the same value; other code sets it to skip the lock
     * screen.
     */
    public static boolean suppressLockScreen = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Log.e("锁屏", "1");
            //不抑制锁屏
            if (!suppressLockScreen) {
                String token = MyApplication.userInfoPrefs.getString("token", "");
                if (!"".equals(token) && MyApplication.isBindCard() && QrCodePayFragment.isVisibleToUser) {
                    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                    // A null adapter means the device has no NFC, so the code falls through to the
                    // else branch and still starts the activity.
                    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                        return;
                    } else {
                        Intent lockIntent = new Intent(context, LockScreenActivity.class);
                        // NEW_TASK is required because the activity is started from a receiver
                        // context, not from an activity.
                        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(lockIntent);
                    }
                }
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Log.e("解锁", "1");
            if (LockScreenActivity.currentActivity != null) {
                Log.e("解锁", "2");
                LockScreenActivity.currentActivity.finish();
            }
        }
    }
}
