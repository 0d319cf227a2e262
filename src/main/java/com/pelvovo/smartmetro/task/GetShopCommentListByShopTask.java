/*
 * Fetches a page of comment entries for one shop and hands them to a listener as a map.
 * doInBackground issues a GET with shop ID, count and last ID, or returns a local Code 500 reply
 * when offline. On a 200 reply, onPostExecute reads Data.LastId and Data.ShopCommentList, turning
 * each entry into a map of five strings. Codes 500, 101 and all others lead to a toast, a stored
 * message, or both. The listener is called once the map is built or the parse has failed.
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

public class GetShopCommentListByShopTask extends BaseTask {
    private Context mContext;
    private OnGetShopCommentListByShopListener listener;
    private String name = "/ESS/CM/GetShopCommentListByShop?";

    public GetShopCommentListByShopTask(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetShopCommentListByShopListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Expected params, in order: Integer count, Integer last ID, String shop ID. The
            // query, however, lists the shop ID first.
            Integer count = (Integer) params[0];
            Integer lastId = (Integer) params[1];
            String shopId = (String) params[2];
            String uri = "https://app.metro.example" + name;
            // With shop "s1", count 10 and last ID 0, the URI ends in
            // "?ShopID=s1&Count=10&LastId=0".
            uri = uri.concat("ShopID=" + shopId);
            uri = uri.concat("&Count=" + count);
            uri = uri.concat("&LastId=" + lastId);
            result = Utils.getSSL(uri);
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("Code", 500);
                object.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = object.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject object;
        try {
            // If this parse throws, the map stays empty but is still delivered to the listener
            // below.
            object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("Data");
                // The reply's LastId is stored as an int under "lastId", the same type as the
                // second execute argument.
                int lastId = dataObject.optInt("LastId");
                map.put("lastId", lastId);
                JSONArray array = dataObject.optJSONArray("ShopCommentList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject oneJSON = array.optJSONObject(i);
                    // Each comment entry keeps ID, Title, Introduction, Image and Url as strings
                    // under lower-case keys.
                    String id = oneJSON.optString("ID");
                    String title = oneJSON.optString("Title");
                    String introduction = oneJSON.optString("Introduction");
                    String image = oneJSON.optString("Image");
                    String url = oneJSON.optString("Url");
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("id", id);
                    oneMap.put("title", title);
                    oneMap.put("introduction", introduction);
                    oneMap.put("image", image);
                    oneMap.put("url", url);
                    list.add(oneMap);
                }
            } else if (code == 500) {
                String msg = object.getString("Message");
                // Matches the offline placeholder, so a local network failure toasts without
                // setting "message"; any other 500 text is stored silently.
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Code 101 toasts a fixed text, stores the server's message, and then calls
                // MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // Present whenever the branch completes, and empty for every non-200 code.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a JSONException too, so the map may lack "list" or even "code".
        listener.onGetShopCommentListByShop(map);
    }

    public interface OnGetShopCommentListByShopListener {
        public void onGetShopCommentListByShop(HashMap<String, Object> result);
    }
}
