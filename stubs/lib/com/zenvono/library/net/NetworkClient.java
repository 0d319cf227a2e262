// Stand-in for the Zenvono QR library (vendor QR server, not available): every request answers that the QR service is unavailable.
package com.zenvono.library.net;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class NetworkClient {

    private static final NetworkClient INSTANCE = new NetworkClient();

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    public void request(Context context, String path, HashMap<String, String> params, Handler handler) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("errCode", "0001").put("errMsg", "二维码服务不可用");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.sendMessage(handler.obtainMessage(0, answer));
    }
}
