/*
 * Submits a return request for an order item: type, price, description, quantity, goods id and any
 * number of image paths. The fields are uploaded through Utils.getPostImage. They are built as a
 * list of name/value maps by getData rather than through CreateParams. As a result only Token and
 * DeviceNo come from MyApplication, and the version, versioncode and devicetype fields are not
 * sent. Offline, a local Code 500 reply replaces the upload. onPostExecute maps the reply to a
 * code and message for the listener, which must be set before execute.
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

public class ApplyForReturnTask extends BaseTask {

    private OnApplyForReturnListener listener;
    private Context mContext;
    private String name = "/ESS/OM/ApplyForReturn";

    public ApplyForReturnTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnApplyForReturnListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String rntJsonStr = "";
        if (MyApplication.isNetworkAvailable(mContext)) {

            // Seven arguments: Type, quantity and goods id must be Integers; OrderId, Price and
            // Description must be Strings; index 6 must be a list of path Strings.
            int Type = (Integer) params[0];
            String OrderId = (String) params[1];
            String Price = (String) params[2];
            String Description = (String) params[3];
            int quantity = (Integer) params[4];
            int goodid = (Integer) params[5];
            List<String> paths = (ArrayList<String>) params[6];

            List<HashMap<String, Object>> maps = new ArrayList<>();
            HashMap<String, Object> map = new HashMap<>();

            // The entries are added in this order, and that order is kept in the list handed to
            // getPostImage.
            maps.add(getData("Token", MyApplication.token));
            maps.add(getData("DeviceNo", MyApplication.deviceID));
            maps.add(getData("Type", Type));
            maps.add(getData("Description", Description));
            maps.add(getData("Price", Price));
            maps.add(getData("OrderId", OrderId));
            maps.add(getData("Quantity", quantity));
            maps.add(getData("GoodsID", goodid));

            // 每张图片作为一个 image 字段上传
            for (int i = 0; i < paths.size(); i++) {
                maps.add(getData("image", paths.get(i)));
            }
            String uri = "https://app.transit.example" + name;
            rntJsonStr = Utils.getPostImage(uri, maps);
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

    /**
     * Wraps one field as a map with "name" and "value" keys. The value keeps its Object type, so
     * Integer fields are not turned into text here.
     */
    private HashMap<String, Object> getData(String name, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("value", value);
        return map;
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
                // The toast depends on the exact network-check text, but any 500 reports that
                // fixed text to the listener.
                String message = json.getString("Message");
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
                // Unlike the other branches, other codes pass the server message on without a
                // toast, so any display is left to the listener.
                map.put("message", json.getString("Message"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Fallback values are set only when parsing failed before the code was stored. A code
            // read earlier stays, possibly without a message.
            if (!map.containsKey("code")) {
                map.put("code", 500);
                map.put("message", "请检查网络");
            }
        }
        // Called on every path, including after the catch.
        listener.onApplyForReturn(map);
    }

    public interface OnApplyForReturnListener {
        void onApplyForReturn(HashMap<String, Object> maps);
    }
}
