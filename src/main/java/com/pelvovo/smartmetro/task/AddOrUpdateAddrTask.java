/*
 * Saves a delivery address, either new or existing. doInBackground posts the province, city and
 * area names with their ids, plus street, postcode, receiver name, mobile, default flag and update
 * id, on a background thread. Offline, it returns a local Code 500 reply with the network-check
 * message instead. onPostExecute reads Code and Message into a map, shows toasts, may redirect to
 * login, and hands the map to the listener. The listener must be set before execute.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class AddOrUpdateAddrTask extends BaseTask {

    private OnAddOrUpdateAddrListener listener;
    private Context mContext;
    /**
     * The parameters go in the POST body built by CreateParams, not in the path.
     */
    private String name = "/ESS/SAM/AddOrUpdateAddr";

    public AddOrUpdateAddrTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnAddOrUpdateAddrListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {

            // Twelve arguments: index 10 must be a Boolean, and every other index must be a
            // String.
            String Province = (String) params[0];
            String ProvId = (String) params[1];
            String City = (String) params[2];
            String CityId = (String) params[3];
            String Area = (String) params[4];
            String AreaId = (String) params[5];
            String Street = (String) params[6];
            String Postcode = (String) params[7];
            String RevName = (String) params[8];
            String Mobile = (String) params[9];
            Boolean IsDefault = (Boolean) params[10];
            // CreateParams calls toString on every value, so none of these twelve values may be
            // null.
            String UpdateId = (String) params[11];

            String url = "https://app.transit.example" + name;
            // The body order differs from the argument order: the three ids follow the three names
            // rather than alternating with them, and IsDefault is sent as the text true or false.
            rntJsonStr = Utils.getSSLPost(url, CreateParams(
                    "Province",Province,
                    "City",City,
                    "Area",Area,
                    "ProvId",ProvId,
                    "CityId",CityId,
                    "AreaId",AreaId,
                    "Street",Street,
                    "Postcode",Postcode,
                    "RevName",RevName,
                    "Mobile",Mobile,
                    "IsDefault",IsDefault.toString(),
                    "UpdateId",UpdateId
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
            map.put("code", code);
            if (code == 200) {

            } else if (code == 500) {
                // The toast appears only when the message matches the network-check text, but the
                // map always gets that fixed text for a 500.
                String message = json.getString("Message");
                if (message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                }
                map.put("message", "请检查网络");
            } else if (code == 101) {
                String x = json.getString("Message");
                // On 101 the user sees a session-expired notice, the server's message goes to the
                // listener, and the login screen opens.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", x);
                MyApplication.jumpLogin(mContext);

            } else {
                String message = json.getString("Message");
                // Other codes both show and return the server's message.
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }

        } catch (JSONException e) {
            // No fallback values are set here. An unparsable reply leaves the map empty, and a
            // reply whose Message cannot be read keeps only the code.
            e.printStackTrace();
        }
        // Runs after both the normal path and the catch.
        listener.onAddOrUpdateAddr(map);
    }

    public interface OnAddOrUpdateAddrListener {
        void onAddOrUpdateAddr(HashMap<String, Object> maps);
    }
}
