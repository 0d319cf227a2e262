/*
 * Adds a goods item to the shopping cart. doInBackground posts the goods, pickup, delivery method,
 * quantity, token and device fields to the cart endpoint on a background thread. onPostExecute
 * then turns the JSON reply into a code/message map on the UI thread and hands it to the listener.
 * When no network is available, doInBackground skips the server and builds a local reply with Code
 * 500 and the network-check message, so onPostExecute handles both paths the same way. The
 * listener must be set before execute, because onPostExecute calls it without a check.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.util.Log;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class AddCartGoodTask extends BaseTask {

    private OnAddCartGoodListener listener;
    /**
     * Stored here because the BaseTask constructor does not keep the context; the network check,
     * the toasts and the login jump all need it.
     */
    private Context mContext;
    private String name = "/ESS/SCM/AddCartGoods?";

    public AddCartGoodTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnAddCartGoodListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {

            // Expects six String arguments in this order; a non-String at any index fails the
            // cast.
            String goodsID = (String) params[0];
            String pointBySelf = (String) params[1];
            String sendMethod = (String) params[2];
            String quantity = (String) params[3];
            String token = (String) params[4];
            String deviceno = (String) params[5];

            //上传数据
            String url = "https://app.transit.example" + name;
            // CreateParams also appends Token and DeviceNo from MyApplication, so the request
            // carries both these lowercase token/deviceno fields and the capitalised ones.
            rntJsonStr = Utils.getSSLPost(url, CreateParams(
                    "goodsid", goodsID,
                    "pointbyself", pointBySelf,
                    "sendmethod", sendMethod,
                    "quantity", quantity,
                    "token", token,
                    "deviceno", deviceno
            ));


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
            Log.v("code", "code:" + code);
            map.put("code", code);
            // A 200 reply adds nothing beyond the code.
            if (code == 200) {

            } else if (code == 500) {
                String message = json.getString("Message");
                // Only a reply whose message is exactly the network-check text, such as the
                // locally built offline reply, shows a toast; any 500 still puts that fixed text
                // into the map.
                if (message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                map.put("message", "请检查网络");

            } else if (code == 101) {
                String x = json.getString("Message");
                // A 101 reply shows a session-expired notice, passes the server's own message on,
                // and opens the login screen.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", x);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = json.getString("Message");
                // Any other code shows the server's message and also passes it to the listener.
                ToastUtils.showToast(mContext, message);
                map.put("message", message);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // The containsKey check keeps a code that was already read. For example, a reply like
            // {"Code":404} with no Message ends as {code=404} with no message.
            if (!map.containsKey("code")) {
                map.put("code", 500);
                map.put("message", "请检查网络");
            }
        }
        // Also reached after a JSONException; an unparsable body is reported like a local 500.
        listener.onAddCartGood(map);
    }

    public interface OnAddCartGoodListener {
        void onAddCartGood(HashMap<String, Object> maps);
    }
}
