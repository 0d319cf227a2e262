/*
 * Turns push broadcasts into SchemeRouter calls built from the message's JSON extra. Custom
 * messages call notifyGateRecord, received notifications call handleOrderCode, and opened
 * notifications call route. Registration, click and connection actions do nothing. The router is
 * built before the switch, so a broadcast without a parseable extra is dropped whatever its
 * action.
 */
package com.pelvovo.smartmetro.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovo.smartmetro.scheme.SchemeRouter;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("pushAction", action);
        if (!TextUtils.isEmpty(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            // Null comes back when the extra is empty or its JSON fails to parse.
            SchemeRouter pushHandler = createPushHandler(bundle.getString("cn.jpush.android.EXTRA"), context);
            if (pushHandler == null) {
                return;
            }
            switch (action) {
                case "cn.jpush.android.intent.REGISTRATION":
                    break;
                case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                    pushHandler.notifyGateRecord();
                    break;
                case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                    pushHandler.handleOrderCode();
                    break;
                case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                    pushHandler.route();
                    break;
                case "cn.jpush.android.intent.NOTIFICATION_CLICK_ACTION":
                    break;
                case "cn.jpush.android.intent.CONNECTION":
                    break;
            }
        }
    }

    private SchemeRouter createPushHandler(String extra, Context context) {
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject extraJsonObj = new JSONObject(extra);
                // "type" is read only when "params" is present. For example, {"type":1} yields
                // type 2 and empty params, while {"params":"x"} with no "type" throws and yields
                // null.
                int type = extraJsonObj.has("params") ? extraJsonObj.getInt("type") : 2;
                String params = extraJsonObj.has("params") ? extraJsonObj.getString("params") : "";
                return new SchemeRouter(context, type, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
