/*
 * Queries bike stations around a point given as X, Y and radius R, and hands the listener the
 * search centre plus one map per station. doInBackground appends the three parameters to the
 * service path, or, with no network, builds a reply with Code 500. onPostExecute branches on Code:
 * 200 reads Data and BikePointList, while 500, 101 and other codes toast or pass on Message as in
 * the other tasks. The listener is called after the try block, so setListener must be called
 * first.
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
 * 查询公共自行车站点信息
 */
public class GetBikeStationList extends BaseTask {

    private Context mContext;
    private OnGetBikeStationListListener listener;
    /**
     * The path ends in "?" and the first parameter is appended as "&X=". The resulting URL
     * therefore looks like ".../GetBikeStationList?&X=1&Y=2&R=3".
     */
    private String name = "/GIS/BKIM/GetBikeStationList?";//自行车站点

    public GetBikeStationList(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetBikeStationListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String jsonresult = "";
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Params are read in the order x, y, r, and all must be Strings or the casts throw.
            String x = (String) params[0];
            String y = (String) params[1];
            String r = (String) params[2];
            String url = "https://api.metro-service.example" + name;
            url = url.concat("&X=" + x);
            url = url.concat("&Y=" + y);
            url = url.concat("&R=" + r);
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
                // The request sends no LastId, so lastId and hasElse are only passed on to the
                // listener as ints.
                int lastId = dataObject.optInt("LastId");
                int hasElse = dataObject.optInt("HasElse");
                // The centre's X and Y are kept as Strings, like each station's X, Y and CoordType,
                // while the centre's coordinate type is read as an int.
                String x = dataObject.optString("X");
                String y = dataObject.optString("Y");
                int coordType = dataObject.optInt("CoordType");
                map.put("lastId", lastId);
                map.put("hasElse", hasElse);
                map.put("x", x);
                map.put("y", y);
                map.put("coordType", coordType);

                // On 200, both Data and BikePointList are read without a null check, so a success
                // reply is expected to contain them.
                JSONArray array = dataObject.optJSONArray("BikePointList");
                JSONObject oneJSON;
                String id;
                String name;
                String x1;
                String y1;
                String coordType1;
                String distance;
                String parkingNumber;
                String availableNumber;
                for (int i = 0; i < array.length(); i++) {
                    oneJSON = array.optJSONObject(i);
                    id = oneJSON.optString("ID");
                    name = oneJSON.optString("Name");
                    x1 = oneJSON.optString("X");
                    y1 = oneJSON.optString("Y");

                    // Every station value, counts included, is kept as a String, exactly as
                    // optString returns it.
                    coordType1 = oneJSON.optString("CoordType");
                    distance = oneJSON.optString("Distance");
                    parkingNumber = oneJSON.optString("ParkingNumber");
                    availableNumber = oneJSON.optString("AvailableNumber");


                    // Each station map uses lower-case keys, in the same style as the other tasks'
                    // list entries.
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("id", id);
                    oneMap.put("name", name);
                    oneMap.put("x", x1);
                    oneMap.put("y", y1);
                    oneMap.put("coordType", coordType1);
                    oneMap.put("distance", distance);
                    oneMap.put("parkingNumber", parkingNumber);
                    oneMap.put("availableNumber", availableNumber);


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
            // "list" is empty except on 200, and it is present whenever the Message read in its
            // branch succeeded.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener is called after the try block, so it gets the map even when parsing fails.
        listener.onGetBikeStationList(map);
    }

    public interface OnGetBikeStationListListener {
        void onGetBikeStationList(HashMap<String, Object> map);
    }
}
