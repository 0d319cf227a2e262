/*
 * Runs a keyword place search against the Baidu Place API and gives the listener a list of name,
 * address, coordinates and uid for each hit. doInBackground sends the cleaned keyword, or, with no
 * network, builds a reply marked 500. onPostExecute branches on the reply's "status" field, where
 * Baidu uses 0 for success. It then calls the listener with the map after its try block, so
 * setListener must come first.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.net.Uri;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetBaiduPoiTask extends BaseTask {

    private Context mContext;
    private OnGetBaiduPoiListener listener;

    public GetBaiduPoiTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetBaiduPoiListener listener) {
        this.listener = listener;
    }

    /**
     * PLACE API 智能检索
     */
    @Override
    protected String doInBackground(Object... params) {
        String jsonresult = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            String sword = (String) params[0];
            // Spaces are removed and the keyword is URL-encoded before it goes into the URL.
            sword = sword.replace(" ", "");
            sword = Uri.encode(sword);
            // Only the first page is requested (page_num=0, page_size=20), so at most 20 results
            // come back, always within the fixed region.
            String url = "http://api.map.baidu.com/place/v2/search?ak=YOUR_BAIDU_AK&output=json&page_size=20&page_num=0&scope=1" + "&region=" + "宁波" + "&query=" + sword;

            jsonresult = Utils.getHttp(url);
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("Code", 500);
                // status is set alongside Code because onPostExecute reads "status", not "Code".
                // Without it, the offline reply would fall into the final else branch.
                object.put("status", 500);
                object.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonresult = object.toString();
        }
        return jsonresult;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("status");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if (code == 0) {
                JSONArray array = object.optJSONArray("results");
                JSONObject oneJSON;
                String name;
                String address;
                String lat;
                String lng;
                String uid;
                // The null check in the loop condition lets a success reply without "results"
                // produce an empty list.
                for (int i = 0; array != null && i < array.length(); i++) {
                    oneJSON = array.optJSONObject(i);
                    name = oneJSON.optString("name");
                    address = oneJSON.optString("address");

                    JSONObject locObject = oneJSON.optJSONObject("location");
                    // Results without a location object are skipped, so the list can be shorter
                    // than results. For example, 20 results with 3 lacking location yield 17
                    // entries.
                    if (locObject != null) {
                        lat = locObject.optString("lat");
                        lng = locObject.optString("lng");
                        uid = oneJSON.optString("uid");

                        HashMap<String, Object> oneMap = new HashMap<String, Object>();
                        oneMap.put("name", name);
                        oneMap.put("address", address);
                        oneMap.put("lat", lat);
                        oneMap.put("lng", lng);
                        oneMap.put("uid", uid);

                        list.add(oneMap);
                    }
                }
            } else if (code == 500) {
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {

                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // "list" is put for every branch that gets past its Message read, and it is empty
            // unless status was 0.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener receives the map even when parsing threw. In that case it may lack "code"
        // and "list".
        listener.onGetBaiduPoi(map);
    }

    public interface OnGetBaiduPoiListener {
        void onGetBaiduPoi(HashMap<String, Object> map);
    }
}
