/*
 * Changes the account's mobile number. doInBackground sends the new number, a verification code,
 * the token and the device number as query parameters of a GET through Utils.getSSL. Offline, a
 * local Code 500 reply with the network-check message is used instead. onPostExecute differs from
 * the sibling tasks in two ways. On 500 it passes the reply's own message, and for codes other
 * than 200, 500 and 101 it shows no toast. The listener must be set before execute.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class ChangeMobileByMobileTask extends BaseTask {

    /**
     * Named mlistener; it is set through setListener and called at the end of onPostExecute.
     */
    private OnChangeMobileByMobileListener mlistener;
    private Context mContext;
    private String name = "/UMS/UM/ChangeMobilePhone?";

    public ChangeMobileByMobileTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnChangeMobileByMobileListener lis) {
        this.mlistener = lis;
    }

    @Override
    protected String doInBackground(Object... params) {
        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Four String arguments in order: new number, verification code, token, device number.
            String MobilePhone = (String) params[0];
            String vcode = (String) params[1];
            String token = (String) params[2];
            String DeviceNo = (String) params[3];

            String uri = "https://app.transit.example" + name;
            // Values are appended as given after the "?". For example, n, v, t and d give
            // ...ChangeMobilePhone?NewMobilePhone=n&VCode=v&Token=t&DeviceNo=d.
            uri = uri.concat("NewMobilePhone=" + MobilePhone);
            uri = uri.concat("&VCode=" + vcode);
            uri = uri.concat("&Token=" + token);
            uri = uri.concat("&DeviceNo=" + DeviceNo);
            rntJsonStr = Utils.getSSL(uri);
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
            if (code == 200) {

            } else if (code == 500) {
                String message = json.getString("Message");
                if (message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                // Stores the reply's own message, so a server 500 with other text reaches the
                // listener unchanged.
                map.put("message", message);
            } else if (code == 101) {
                String x = json.getString("Message");
                // A 101 reply shows a session-expired notice, forwards the server's message, and
                // opens the login screen.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", x);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = json.getString("Message");
                // No toast here; the listener has to show the message itself if needed.
                map.put("message", message);
            }

        } catch (JSONException e) {
            // No fallback values are set, so an unparsable reply leaves the map empty.
            e.printStackTrace();
        }
        mlistener.onChangeMobileByMobile(map);
    }

    public interface OnChangeMobileByMobileListener {
        void onChangeMobileByMobile(HashMap<String, Object> maps);
    }
}
