/*
 * Fetches the timetable for one station of one special train from
 * /SWMS/SLIM/GetSpecialTrainSchedule and returns it to a listener under the "data" key.
 * doInBackground appends the two IDs and returns the response text, or a local Code 500 body when
 * offline. onPostExecute turns the station's StationSchedules into a list of maps, each holding a
 * Way value and its list of time strings, and wraps them with the station's ID and name.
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

public class GetSpecialTrainScheduleTask extends BaseTask {
    private String name = "/SWMS/SLIM/GetSpecialTrainSchedule?";
    private Context mContext;

    /**
     * Must be set before completion; onPostExecute calls it unconditionally.
     */
    private OnGetSpecialTrainScheduleListener listener;

    public interface OnGetSpecialTrainScheduleListener {
        void onGetSpecialTrainSchedule(HashMap<String, Object> map);
    }

    public void setListener(OnGetSpecialTrainScheduleListener listener) {
        this.listener = listener;
    }

    public GetSpecialTrainScheduleTask(Context context) {
        super(context);
        this.mContext=context;
    }

    /**
     * params are the special train ID and then the station ID, both Strings, appended in that
     * order without an empty check. The query key is spelled SpecialTraionID as written here. For
     * example, ("7", "S3") gives ...?SpecialTraionID=7&StationID=S3.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            String specialTraionID = (String) params[0];
            String stationID = (String) params[1];

            String uri= "https://api.metro.example" +name;
            uri=uri.concat("SpecialTraionID=" + specialTraionID);
            uri=uri.concat("&StationID=" + stationID);

            result=Utils.getSSL(uri);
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
     * The listener is called even after a parse error, and in that case "data" is missing from the
     * map.
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("Code");
            map.put("code", code);

            // Created before branching so that error results still carry an empty "data" map.
            HashMap<String,Object> oneMap=new HashMap<>();

            if (code == 200) {
                // Data and each entry's Schedules are read with the get accessors rather than opt.
                // A JSONException from either jumps to the catch, leaving only "code".
                JSONObject stationObj = object.getJSONObject("Data");
                String stationID = stationObj.optString("StationID");
                String name=stationObj.optString("Name");

                JSONArray scheduleArray = stationObj.optJSONArray("StationSchedules");
                List<HashMap<String, Object>> scheduleList = new ArrayList<>();
                // The null check means a station without StationSchedules yields an empty schedule
                // list.
                for (int i = 0; scheduleArray != null && i < scheduleArray.length(); i++) {
                    JSONObject scheduleObj = scheduleArray.optJSONObject(i);
                    String way = scheduleObj.optString("Way");
                    JSONArray timeArray = scheduleObj.getJSONArray("Schedules");
                    List timeList =new ArrayList();
                    for (int j = 0; j < timeArray.length(); j++) {
                        // Each time element is turned into text with toString, whatever its JSON
                        // type, so listeners receive Strings.
                        String time = timeArray.get(j).toString();
                        timeList.add(time);
                    }
                    HashMap<String, Object> scheduleMap = new HashMap<>();
                    scheduleMap.put("way", way);
                    scheduleMap.put("schedules", timeList);
                    scheduleList.add(scheduleMap);
                }
                // Keys change case here: StationID becomes stationId, and the schedule list sits
                // under "schedules" at both levels.
                oneMap.put("stationId", stationID);
                oneMap.put("name", name);
                oneMap.put("schedules", scheduleList);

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
            map.put("data",oneMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetSpecialTrainSchedule(map);
    }
}
