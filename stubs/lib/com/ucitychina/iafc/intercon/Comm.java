// Stand-in for the UCity IAFC interconnection SDK (vendor server): blocking JSON POSTs to <intercon.base>/intercon/<action> on the project's back end.
package com.ucitychina.iafc.intercon;

import android.content.Context;

import com.ucitychina.iafc.intercon.Model.RequestResultModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Comm {

    public static final int PRODUCE = 1;

    private static final OkHttpClient client = new OkHttpClient();
    /** The access token initSDK got; sent with every later request in header AccessToken. */
    private static String accessToken = "";

    public static RequestResultModel initSDK(Context context, String appId, String uid, int produce) {
        RequestResultModel result = request("initSDK", "appId", appId, "uid", uid, "produce", produce);
        try {
            accessToken = new JSONObject(result.getData()).getString("accessToken");
        } catch (JSONException | NullPointerException e) {
            accessToken = "";
        }
        return result;
    }

    /** Posts the key/value pairs as a JSON object; a failed connection gives HTTP code 0. */
    static RequestResultModel request(String action, Object... keyValues) {
        try {
            JSONObject params = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                params.put((String) keyValues[i], keyValues[i + 1]);
            }
            Request request = new Request.Builder()
                    .url(System.getProperty("intercon.base", "https://intercon.transit.example") + "/intercon/" + action)
                    .header("AccessToken", accessToken)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString()))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                JSONObject body = new JSONObject(response.body().string());
                Object data = body.opt("Data");
                return new RequestResultModel(response.code(), body.optInt("Code"), body.optString("Message"),
                        data == null || data == JSONObject.NULL ? null : data.toString());
            }
        } catch (IOException | JSONException e) {
            return new RequestResultModel(0, 0, e.getMessage(), null);
        }
    }
}
