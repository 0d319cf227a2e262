/*
 * Loads one page of tickets with a POST and passes the parsed page to a listener. The caller
 * supplies a page size and the last id it has seen. The map returns the response's LastId and
 * HasElse, so the caller can ask for the next page with that LastId while hasElse is true. When
 * offline, a locally built Code 500 response goes through the same parsing.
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

/***
 * 获取车票列表
 */
public class GetTicketListTask extends BaseTask {

    public GetTicketListTask(Context context) {
        super(context);
        this.mContext = context;
    }

    private Context mContext;
    private String name = "/ESS/GIM/GetTicketList?";
    private OnGetTicketListListener listener;

    public void setListener(OnGetTicketListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... arg0) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // arg0[0] is the page size and arg0[1] the last id from the previous page. Both must
            // be Integer objects or the casts throw.
            int Count = (Integer) arg0[0];
            int LastID = (Integer) arg0[1];
            String temp_url = "https://app.transit-service.example" + name;
            result = Utils.getSSLPost(temp_url, CreateParams("Count", Count, "LastID", LastID));
        } else {
            // 则提示
            JSONObject mJSONObject = new JSONObject();
            try {
                mJSONObject.put("Code", 500);
                mJSONObject.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = mJSONObject.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject root = new JSONObject(result);
            List<HashMap<String, Object>> goodList = new ArrayList<>();
            int code = root.optInt("Code");
            map.put("code", code);
            if (code == 200) {
                JSONObject dataObject = root.optJSONObject("Data");
                // optInt and optBoolean return 0 and false when a key is absent, so a missing
                // HasElse ends paging.
                int LastID = dataObject.optInt("LastId");
                Boolean HasElse = dataObject.optBoolean("HasElse");
                map.put("lastId", LastID);
                map.put("hasElse", HasElse);
                JSONArray array = dataObject.optJSONArray("GoodList");
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject temp = array.optJSONObject(index);
                        String id = temp.optString("ID");
                        String name = temp.optString("Name");
                        // The key "desccription" is spelled the same way in the response and in
                        // the map, so changing either side breaks the match.
                        String desccription = temp.optString("Desccription");
                        String image = temp.optString("Image");
                        String newPrice = temp.optString("NewPrice");
                        HashMap<String, Object> obj = new HashMap<>();
                        obj.put("id", id);
                        obj.put("name", name);
                        obj.put("desccription", desccription);
                        obj.put("image", image);
                        obj.put("newPrice", newPrice);
                        goodList.add(obj);
                    }
                }
            } else if (code == 500) {
                String temp = root.getString("Message");
                if (temp.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    // Only server-side 500 messages reach the map; the offline one is only shown
                    // as a toast.
                    map.put("message", temp);
                }
            } else if (code == 101) {
                String message = root.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = root.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // "list" is set for every code and stays empty unless code 200 returned goods.
            map.put("list", goodList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called even after a JSONException; setListener must be called before execute.
        listener.onGetTicketList(map); // 返回结果
    }

    /***
     * 获取车票列表监听器
     */
    public interface OnGetTicketListListener {
        void onGetTicketList(HashMap<String, Object> map);
    }
}
