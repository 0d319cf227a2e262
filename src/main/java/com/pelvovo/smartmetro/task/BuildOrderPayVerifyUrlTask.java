/*
 * Requests an Alipay payment URL for a summary order id. doInBackground posts SumId with the
 * common fields from CreateParams on a background thread. On a 200 reply, onPostExecute copies
 * Data.AlipayUrl into the map under "alipayUrl". Other codes get the same code/message handling as
 * the sibling tasks. Offline, a local Code 500 reply with the network-check message is returned
 * instead. The listener must be set before execute.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class BuildOrderPayVerifyUrlTask extends BaseTask {

    private OnBuildOrderPayVerifyUrlListener listener;
    private Context mContext;
    private String name = "/PAY/Alipay/BuildOrderPayVerifyUrl?";

    public BuildOrderPayVerifyUrlTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnBuildOrderPayVerifyUrlListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            List<NameValuePair> pairs = new ArrayList<>();
            // The summary order id is expected as the first String argument.
            String SumId = (String) params[0];
            String Token = (String) params[1];
            String DeviceNo = (String) params[2];

            String uri = "https://app.transit.example" + name;
            rntJsonStr = Utils.getSSLPost(uri, CreateParams("SumId", SumId));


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
                // On success the URL sits inside the nested Data object, not at the top level of
                // the reply.
                JSONObject data = json.optJSONObject("Data");
                String alipayUrl = data.optString("AlipayUrl");
                map.put("alipayUrl", alipayUrl);

            } else if (code == 500) {
                String message = json.getString("Message");
                // Only the exact network-check text shows a toast; the map gets that fixed text
                // for any 500.
                if (message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                map.put("message", "请检查网络");
            } else if (code == 101) {
                String x = json.getString("Message");
                // On 101 the user sees a session-expired notice, the server's message is
                // forwarded, and the login screen opens.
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
            // No fallback values are set, so an unparsable reply leaves the map empty.
            e.printStackTrace();
        }
        listener.onBuildOrderPayVerifyUrl(map);
    }

    public interface OnBuildOrderPayVerifyUrlListener {
        void onBuildOrderPayVerifyUrl(HashMap<String, Object> maps);
    }
}
