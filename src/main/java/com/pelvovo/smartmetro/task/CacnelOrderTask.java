/*
 * Cancels an order. doInBackground sends the summary order id, token and device number as query
 * parameters of a GET through Utils.getSSL, on a background thread. Offline, it returns a local
 * Code 500 reply with the network-check message instead. onPostExecute reads Code and Message into
 * a map, shows toasts, may open the login screen, and passes the map to the listener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 * 取消订单
 */
public class CacnelOrderTask extends BaseTask {

    private CacnelOrderListener listener;
    private Context mContext;
    /**
     * The trailing "?" lets the first query field be appended directly, without a leading "&".
     */
    private String name = "/ESS/OM/CacnelOrder?";

    public CacnelOrderTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(CacnelOrderListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {


            // Three String arguments in order: order id, token, device number.
            String Id = (String) params[0];

            String Token = (String) params[1];
            String DeviceNo = (String) params[2];

            String uri = "https://app.transit.example" + name;
            // Values are appended as given. For example, id 12, token t and device d give
            // ...CacnelOrder?SumOrderID=12&Token=t&DeviceNo=d.
            uri = uri.concat("SumOrderID=" + Id);
            uri = uri.concat("&Token=" + Token);
            uri = uri.concat("&DeviceNo=" + DeviceNo);
            // This is a GET, so CreateParams is not used and the version and devicetype fields are
            // not sent.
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
                // The toast needs the exact network-check text; the map gets that fixed text for
                // any 500.
                if (message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                map.put("message", "请检查网络");
            } else if (code == 101) {
                String message = json.getString("Message");
                // A 101 reply shows a session-expired notice, forwards the server's message, and
                // opens the login screen.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = json.getString("Message");
                // Other codes both show and return the server's message.
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }

        } catch (JSONException e) {
            // No fallback values are set, so an unparsable reply leaves the map empty.
            e.printStackTrace();
        }
        // The listener must be set before execute, because it is called on every path.
        listener.onCacnelOrder(map);
    }

    public interface CacnelOrderListener {
        void onCacnelOrder(HashMap<String, Object> maps);
    }
}
