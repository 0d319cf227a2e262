/*
 * Fetches a list of network sites with a parameterless GET and converts each one into a map for an
 * OnGetWisdomBoxListener. Each site map holds its id, name, address and its equipment array.
 * doInBackground returns either the server reply or a fake Code 500 reply when offline.
 * onPostExecute parses the reply, handles error codes with toasts, messages or a jump to login,
 * and calls the listener on every path that reaches the end. A success that fails partway through
 * parsing is reported to the caller as a 500.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetWisdomBoxTask extends BaseTask {

    /**
     * Used for the network check, toasts and MyApplication.jumpLogin.
     */
    private Context context;
    private OnGetWisdomBoxListener listener;
    private String name = "/GIS/WBIM/GetWisdomBox";

    public interface OnGetWisdomBoxListener {
        void onGetWisdomBox(HashMap<String, Object> map);
    }

    public void setListener(OnGetWisdomBoxListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // Created before the try so the listener gets it even when the reply cannot be parsed; in
        // that case it is empty.
        HashMap<String, Object> map = new HashMap<String, Object>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            int Code = jsonObject.optInt("Code");

            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", Code);
            if (Code == 200) {
                // Data is read as text and re-parsed, so it must hold a JSON array or that array's
                // string form; a plain object or other text throws and lands in the catch.
                JSONArray jsonArray = new JSONArray(jsonObject.optString("Data"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp = jsonArray.optJSONObject(i);

                    String networkaddress = temp.optString("networkaddress");
                    String networkid = temp.optString("networkid");
                    String networkname = temp.optString("networkname");
                    // equipment is parsed the same way and stored as a JSONArray, not converted to
                    // maps, so the caller reads it with the JSON API.
                    JSONArray equipment = new JSONArray(temp.optString("equipment"));

                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("networkid", networkid);
                    oneMap.put("networkname",networkname);
                    oneMap.put("equipment", equipment);
                    oneMap.put("networkaddress", networkaddress);

                    // Site maps keep the order of the Data array.
                    list.add(oneMap);
                }
            } else if (Code == 500) {
                String msg = jsonObject.getString("Message");
                // The same text doInBackground writes offline: that case only toasts and sets no
                // "message".
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(context, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (Code == 101) {
                String msg = jsonObject.getString("Message");
                // A fixed toast is shown, the message is kept, then the user is sent to login.
                ToastUtils.showToast(context, "账号登录过期，请重新登录");
                map.put("message", msg);
                MyApplication.jumpLogin(context);
            } else {
                String msg = jsonObject.getString("Message");
                ToastUtils.showToast(context, msg);
                map.put("message", msg);
            }
            // Added for every code, so error replies carry an empty list; it is missing when a
            // JSONException stops the try first.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error after "code" was stored as 200 would otherwise report success with no
            // "list". Rewriting the code to 500 makes the caller take its error path. For example,
            // if Data is "[{\"equipment\":\"x\"}]", parsing "x" throws and the map becomes {code:
            // 500}. If the error hits before "code" is stored, nothing is changed.
            if (Integer.valueOf(200).equals(map.get("code"))) {
                map.put("code", 500);
            }
        }
        listener.onGetWisdomBox(map);
    }

    @Override
    protected String doInBackground(Object... params) {

        String result = "";
        // Offline, a Code 500 reply with the offline text is built instead of making a request.
        if (MyApplication.isNetworkAvailable(context)) {
            StringBuffer sbUrl = new StringBuffer();
            sbUrl.append("https://api.transit.example");
            sbUrl.append(name);

            String url = sbUrl.toString();
            result = Utils.getSSL(url);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code", 500);
                jsonObject.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = jsonObject.toString();
        }
        return result;
    }

    public GetWisdomBoxTask(Context context) {
        super(context);
        this.context = context;
    }
}
