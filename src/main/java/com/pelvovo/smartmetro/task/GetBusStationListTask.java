/*
 * Looks up bus stations near a point given as X, Y and radius R, and hands the listener a list of
 * station maps. doInBackground appends the three parameters, plus a fixed page size and start, to
 * the service path. With no network, it builds a reply with Code 500 instead. onPostExecute
 * branches on Code like the other tasks and calls the listener after its try block, so setListener
 * must be called first.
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
public class GetBusStationListTask extends BaseTask {

    private Context mContext;
    private OnGetBusStationListListener listener;
    private String name = "/GIS/BSIM/GetBusStationList?";//公交站点

    public GetBusStationListTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetBusStationListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String jsonresult = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            String x = (String) params[0];
            String y = (String) params[1];
            String r = (String) params[2];
            String url = "https://api.metro-service.example" + name;
            // X goes first without "&", right after the path's "?". Count=20 and LastId=0 are
            // fixed, so only the first page of up to 20 stations is asked for. For example, x "1",
            // y "2", r "500" give "?X=1&Y=2&R=500&Count=20&LastId=0".
            url = url.concat("X=" + x);
            url = url.concat("&Y=" + y);
            url = url.concat("&R=" + r);
            url = url.concat("&Count=" + 20);
            url = url.concat("&LastId=" + 0);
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
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("Data");
                dataObject.optInt("LastId");
                // BusStationList is read without a null check, so a 200 reply is expected to carry
                // Data and this array.
                JSONArray array = dataObject.optJSONArray("BusStationList");
                JSONObject oneJSON;
                String id;
                String name;
                String x;
                String y;
                String coordType;
                String distance;
                for (int i = 0; i < array.length(); i++) {
                    oneJSON = array.optJSONObject(i);
                    id = oneJSON.optString("ID");
                    name = oneJSON.optString("Name");
                    x = oneJSON.optString("X");
                    y = oneJSON.optString("Y");
                    coordType = oneJSON.optString("CoordType");
                    // Every station field, distance included, is kept as the String optString
                    // returns.
                    distance = oneJSON.optString("Distance");

                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("id", id);
                    oneMap.put("name", name);
                    oneMap.put("x", x);
                    oneMap.put("y", y);
                    oneMap.put("coordType", coordType);
                    oneMap.put("distance", distance);

                    list.add(oneMap);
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
            // "list" is put after the branches, so it is present, and empty, for non-200 replies
            // whose Message read succeeded.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener receives the map even after a JSONException, possibly without "code" or
        // "list".
        listener.onGetBusStationList(map);
    }

    public interface OnGetBusStationListListener {
        void onGetBusStationList(HashMap<String, Object> map);
    }
}
