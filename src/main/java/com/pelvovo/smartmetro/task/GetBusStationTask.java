/*
 * Fetches a single bus station by ID and gives the listener its fields plus the bus lines that
 * serve it. doInBackground appends the ID to the service path, or, with no network, builds a reply
 * with Code 500. onPostExecute puts the station's own fields at the top level of the map and the
 * lines under "list". Error codes are handled as in the other tasks, and the listener is called
 * after the try block, so setListener must come first.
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

/**
 * 查询公交站点信息
 */
public class GetBusStationTask extends BaseTask {

    private Context mContext;
    private OnGetBusStationListener listener;
    private String name = "/GIS/BSIM/GetBusStation?";//公交站点

    public GetBusStationTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetBusStationListener listener) {
        this.listener = listener;
    }

    /**
     * 公交站点
     */
    @Override
    protected String doInBackground(Object... params) {
        String jsonresult = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            String Id = (String) params[0];
            String url = "https://api.metro-service.example" + name;
            // ID is the only parameter. It directly follows the path's "?" and is appended as
            // given.
            url = url.concat("ID=" + Id);
            jsonresult = Utils.getSSL(url);
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("Code", 500);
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
            // The list is created before Code is checked, so "list" can be put after every branch
            // whose Message read succeeds.
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            int code = object.optInt("Code");
            map.put("code", code);
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("Data");
                String id = dataObject.optString("ID");
                String name = dataObject.optString("Name");
                String address = dataObject.optString("Address");
                String x = dataObject.optString("X");
                String y = dataObject.optString("Y");
                String coordType = dataObject.optString("CoordType");

                // BusLineList is read without a null check on 200. Each line becomes a map of just
                // id and name.
                JSONArray array = dataObject.optJSONArray("BusLineList");
                JSONObject oneJSON;
                String id1;
                String name1;

                for (int i = 0; i < array.length(); i++) {
                    oneJSON = array.optJSONObject(i);
                    id1 = oneJSON.optString("ID");
                    name1 = oneJSON.optString("Name");

                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("id", id1);
                    oneMap.put("name", name1);

                    list.add(oneMap);
                }

                // The station's own fields go at the top level and are put only after the line
                // loop has finished.
                map.put("id", id);
                map.put("name", name);
                map.put("address", address);
                map.put("x", x);
                map.put("y", y);
                map.put("coordType", coordType);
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
            // For non-200 replies, "list" is empty.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is called even when parsing fails, with whatever keys were put before the
        // exception.
        listener.onGetBusStation(map);
    }

    public interface OnGetBusStationListener {
        void onGetBusStation(HashMap<String, Object> map);
    }
}
