/*
 * Posts a single Ids value to the station endpoint, with the common fields added by CreateParams,
 * on a background thread. Offline, a local Code 500 reply with the network-check message takes the
 * place of the request. onPostExecute converts the reply into a code and message map, shows
 * toasts, may open the login screen, and passes the map to the listener. The listener must be set
 * before execute.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class ChangeCollectStationTask extends BaseTask {

    private ChangeCollectStationListener listener;
    private Context mContext;
    private String name = "/SWMS/SSIM/ChangeCollectStation?";

    public ChangeCollectStationTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(ChangeCollectStationListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {

            // The single String argument is sent unchanged as the Ids field.
            String Ids = (String) params[0];

            String uri = "https://app.transit.example" + name;
            // The path ends in "?", but all fields, including Token and DeviceNo from
            // MyApplication, go in the POST body.
            rntJsonStr = Utils.getSSLPost(uri, CreateParams("Ids", Ids));
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("Code", 500);
                json.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            rntJsonStr = json.toString();
        }
        return rntJsonStr;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("Code");
            map.put("code", code);
            // A 200 reply adds nothing beyond the code.
            if (code == 200) {

            } else if (code == 500) {
                String message = json.getString("Message");
                // Only the exact network-check text shows a toast; any 500 reports that fixed text
                // to the listener.
                if (message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                map.put("message", "请检查网络");
            } else if (code == 101) {
                String x = json.getString("Message");
                // A 101 reply shows a session-expired notice, forwards the server's message, and
                // opens the login screen.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", x);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = json.getString("Message");
                // Other codes show the server's message and also return it.
                ToastUtils.showToast(mContext, message);
                map.put("message", message);

            }

        } catch (JSONException e) {
            // No fallback values are set, so an unparsable reply leaves the map empty, and a
            // missing Message leaves only the code.
            e.printStackTrace();
        }
        listener.onChangeCollectStation(map);
    }

    public interface ChangeCollectStationListener {
        void onChangeCollectStation(HashMap<String, Object> maps);
    }
}
