/*
 * Loads a metro line's details by POSTing id and direction to GetLine. It reports the line ID,
 * name, station list and way list to an OnGetLineListener. Without network, doInBackground returns
 * a synthetic Code 500 reply with the offline message, so onPostExecute handles both paths alike.
 * onPostExecute fills stationList from StationList and wayList from WayList, and puts both lists
 * in the map for every parsed code, so non-200 results carry two empty lists. Other codes give
 * toasts and forward a message, and 101 also redirects to login.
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

public class GetLine extends BaseTask {

    private Context mContext;
    private OnGetLineListener listener;
    private String name = "/SWMS/SLIM/GetLine?";

    public GetLine(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetLineListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)) {
            // Both params must be Strings, line id then direction. They go only into the POST
            // body; the URL carries no query string and no token.
            String id = (String) params[0];
            String direction = (String) params[1];

            String uri = "https://metro.example" + name;

            // id and direction are handed to CreateParams as key/value pairs, and the result is
            // sent with Utils.getSSLPost.
            result = Utils.getSSLPost(uri, CreateParams("id", id, "direction", direction));

        }else{
            // Synthetic reply in server shape, so the offline case reaches the same Code 500
            // branch as a server error.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code", 500);
                jsonObject.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = jsonObject.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {

            JSONObject object = new JSONObject(result);

            List<HashMap<String, Object>> list1 = new ArrayList<>();
            List<HashMap<String, Object>> list2 = new ArrayList<>();

            int code = object.optInt("Code");

            map.put("code", code);
            if (code == 200) {
                JSONObject data = object.optJSONObject("Data");
                String id = data.optString("ID");
                // This local shadows the endpoint field name inside the 200 branch only.
                String name = data.optString("Name");
                map.put("id", id);
                map.put("name", name);

                JSONArray array = data.optJSONArray("StationList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject oneJSON = array.optJSONObject(i);
                    String id1 = oneJSON.optString("ID");
                    String name1 = oneJSON.optString("Name");
                    // HandTime and EndTime are kept as raw strings; AreaCode is stored under
                    // areaCode.
                    String handTime = oneJSON.optString("HandTime");
                    String endTime = oneJSON.optString("EndTime");
                    String AreaCode = oneJSON.optString("AreaCode");
                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("id", id1);
                    oneMap.put("name", name1);
                    oneMap.put("handTime", handTime);
                    oneMap.put("endTime", endTime);
                    oneMap.put("areaCode", AreaCode);
                    list1.add(oneMap);
                }

                JSONArray array2 = data.optJSONArray("WayList");
                // WayList is optional: when it is absent, wayList stays an empty list.
                if (array2 != null) {
                    for (int i = 0; i < array2.length(); i++) {
                        JSONObject oneJSON = array2.optJSONObject(i);
                        String id2 = oneJSON.optString("ID");
                        String name2 = oneJSON.optString("Name");

                        HashMap<String, Object> oneMap = new HashMap<>();
                        oneMap.put("id", id2);
                        oneMap.put("name", name2);

                        list2.add(oneMap);
                    }
                }


            } else if (code == 500) {
                // getString throws when Message is missing, which also skips putting both lists.
                String msg = object.getString("Message");
                // The offline text only triggers a toast; any other 500 message is returned under
                // "message".
                if (msg.equals("请检查网络")) {
                        ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Fixed toast text, server message kept in the map, then MyApplication.jumpLogin
                // is called.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }

            // Set after the if chain, so every code that parses gets both keys; a JSONException
            // earlier leaves them out.
            map.put("stationList", list1);
            map.put("wayList", list2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called on every path, including parse failure, with whatever the map holds by then.
        listener.onGetLine(map);
    }

    public interface OnGetLineListener {
        void onGetLine(HashMap<String, Object> map);
    }
}
