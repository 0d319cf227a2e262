/*
 * Downloads every special train, each with its stations and their schedules, from
 * /SWMS/SLIM/GetSpecialTrainSchedules_ext and passes them to a listener under "list".
 * doInBackground takes no arguments and requests a fixed URI, or returns a local Code 500 body
 * when offline. onPostExecute walks two levels, trains and then stations, and builds one map per
 * train holding its stationList.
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
 * 获取专列时刻表
 */
public class GetSpecialTrainSchedulesTask extends BaseTask {
    private String name = "/SWMS/SLIM/GetSpecialTrainSchedules_ext?";
    private Context mContext;

    /**
     * Needed before completion, because onPostExecute calls it without a check.
     */
    private OnGetSpecialTrainSchedulesListener listener;

    public interface OnGetSpecialTrainSchedulesListener {
        void onGetSpecialTrainSchedules(HashMap<String, Object> map);
    }

    public void setListener(OnGetSpecialTrainSchedulesListener listener) {
        this.listener = listener;
    }

    public GetSpecialTrainSchedulesTask(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * params are ignored, and nothing follows the trailing question mark in the query.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {

            String uri = "https://api.metro.example" + name;

            result = Utils.getSSL(uri);
        } else {
            // Same shape as a server error, so the 500 branch shows the offline toast.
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

    /**
     * The listener runs even when parsing fails. A body that is not JSON gives an empty map, and a
     * failure after "code" is set leaves out "list".
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> lineList = new ArrayList<>();
            map.put("code", code);

            if (code == 200) {
                // Here Data is an array of trains rather than an object.
                JSONArray array = object.optJSONArray("Data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject oneJSON = array.optJSONObject(i);
                    String id = oneJSON.optString("ID");
                    String lineNo = oneJSON.optString("LineNo");
                    String specialTrainName = oneJSON.optString("SpecialTrainName");
                    String picture = oneJSON.optString("Picture");

                    // Each station becomes a map with stationId, stationName and stationSchedules.
                    JSONArray stationArray = oneJSON.optJSONArray("StationList");
                    List<HashMap<String, Object>> stationList = new ArrayList<>();
                    for (int j = 0; j < stationArray.length(); j++) {
                        JSONObject stationJSON = stationArray.optJSONObject(j);
                        String stationId = stationJSON.optString("StationID");
                        String stationName = stationJSON.optString("Name");
                        JSONArray stationScheduleArray = stationJSON.optJSONArray("StationSchedules");

                        HashMap<String, Object> stationMap = new HashMap<>();
                        stationMap.put("stationId", stationId);
                        stationMap.put("stationName", stationName);
                        // The schedules are stored as the JSONArray from this package's json
                        // classes, not converted to lists, so listeners must read them through
                        // that type.
                        stationMap.put("stationSchedules", stationScheduleArray);
                        stationList.add(stationMap);
                    }

                    // Per-train keys are id, lineNo, specialTrainName, picture and stationList.
                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("id", id);
                    oneMap.put("lineNo", lineNo);
                    oneMap.put("specialTrainName", specialTrainName);
                    oneMap.put("stationList", stationList);
                    oneMap.put("picture", picture);

                    lineList.add(oneMap);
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
            // Set after every branch that did not throw, so error results carry an empty list.
            map.put("list", lineList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetSpecialTrainSchedules(map);
    }
}
