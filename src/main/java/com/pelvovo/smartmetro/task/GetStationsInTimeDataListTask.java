/*
 * Fetches live train arrival times for a set of stations in the background and hands the parsed
 * result to a listener, together with the caller's station index. doInBackground checks
 * connectivity first. It then records the request in a static list shared by every instance, so
 * the same ids cannot be sent again while an earlier call is in flight and less than 10 seconds
 * old. A request skipped this way returns null, and a null result ends without any listener
 * callback. Otherwise onPostExecute clears the in-flight mark, decrypts and parses the response
 * into nested lists of maps, and calls the listener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.util.des;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 所有站点列车实时到达数据
 */
public class GetStationsInTimeDataListTask extends BaseTask {

    /**
     * nowStationIndex is not sent to the server; it is only passed back to the listener so the
     * caller can tell which station a result belongs to.
     */
    public GetStationsInTimeDataListTask(Context context, int nowStationIndex) {
        super(context);
        this.mContext = context;
        this.nowStationIndex = nowStationIndex;
    }

    private int nowStationIndex;
    /**
     * doInBackground sets this before StartSearch, and EndSearch reads it again in onPostExecute,
     * so both look up the same entry in searchList.
     */
    private String searchIds = "";
    private Context mContext;
    private String name = "/SWMS/SSIM/GetStationsInTimeDataList3?";
    private OnGetStationsInTimeDataListListener listener;

    public void setListener(OnGetStationsInTimeDataListListener listener) {
        this.listener = listener;
    }

    // 判断是否为同一请求
    // 是否请求已经超时
    private static List<HashMap<String, Object>> searchList = new ArrayList<>();

    /**
     * Must run while holding the searchList lock. Each entry maps stationId to the request ids,
     * sDate to the last start or end time, and isStartSearch to whether a call is in flight.
     * Returns false only for a matching entry that is in flight and under 10000 ms old. Otherwise
     * it marks the entry, restamps it and returns true, or adds a new in-flight entry when none
     * matches. Example: ids "A" starts at 0 s; a second "A" at 3 s gets false; at 12 s, still
     * unfinished, it gets true.
     */
    private Boolean StartSearch() {
        Boolean found = false;
        int mLength = searchList.size();
        for (int index = 0; index < mLength; index++) {
            HashMap<String, Object> mHashMap = searchList.get(index);
            if (mHashMap.get("stationId").toString().equals(searchIds)) {
                // 存在同一请求
                found = true;
                // 是否现在正在搜索
                Date sDate = (Date) mHashMap.get("sDate");
                Boolean isStartSearch = (Boolean) mHashMap.get("isStartSearch");
                Date eDate = new Date();
                // An entry that has finished (isStartSearch false) may start again at once, and an
                // in-flight entry older than 10 s is allowed to retry.
                if (eDate.getTime() - sDate.getTime() < 10000 && isStartSearch) {
                    // 10s后才能爬取
                    return false;
                } else {
                    isStartSearch = true;
                }
                mHashMap.put("isStartSearch", isStartSearch);
                mHashMap.put("sDate", new Date());
                break;
            }
        }

        if (!found) {
            HashMap<String, Object> mHashMap = new HashMap<>();
            mHashMap.put("stationId", searchIds);
            mHashMap.put("sDate", new Date());
            // 开始搜索
            mHashMap.put("isStartSearch", true);
            searchList.add(mHashMap);
        }
        return true;
    }

    /**
     * Same lock rule as StartSearch. Clearing the flag lets the next request for these ids go at
     * once instead of waiting out the 10 s window. Entries are never removed, so the list keeps
     * one entry for each distinct ids string.
     */
    private void EndSearch() {
        int mLength = searchList.size();
        for (int index = 0; index < mLength; index++) {
            HashMap<String, Object> mHashMap = searchList.get(index);
            if (mHashMap.get("stationId").toString().equals(searchIds)) {
                // 存在同一请求
                // 是否现在正在搜索
                mHashMap.put("isStartSearch", false);
                mHashMap.put("sDate", new Date());
                break;
            }
        }
    }

    @Override
    protected String doInBackground(Object... arg0) {

        String result;

        // The offline path returns before searchIds is set or an entry is registered, so it
        // changes no throttling state.
        if (!MyApplication.isNetworkAvailable(mContext)) {
            // 则提示
            JSONObject mJSONObject = new JSONObject();
            try {
                mJSONObject.put("Code", 500);
                mJSONObject.put("Message", "请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = mJSONObject.toString();
            return result;
        }

        // arg0[0] must be a String of station ids; it is sent as the "ids" POST parameter.
        String ids = (String) arg0[0];
        searchIds = ids;
        Boolean canStart;
        // searchList is static and shared by concurrently running tasks, so the check-and-mark in
        // StartSearch has to happen under this lock.
        synchronized (searchList) {
            canStart = StartSearch();
        }
        if (!canStart) {
            // A null return makes onPostExecute do nothing, so a throttled request gets no
            // callback and cannot clear the flag of the call still in flight.
            return null;
        }

        String temp_url = "https://app.transit-service.example" + name;
        result = Utils.getSSLPost(temp_url, CreateParams("ids", ids));
        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        if (null != result) {
            synchronized (searchList) {
                EndSearch();
            }
            HashMap<String, Object> map = new HashMap<>();
            try {
                JSONObject root = new JSONObject(result);
                List<List<HashMap<String, Object>>> mDataList = new ArrayList<>();
                int code = root.optInt("Code");
                map.put("code", code);
                if (code == 200) {
                    // des.decode turns the Data string into a JSON array with one element per
                    // station. The result is built as a list of stations; each station is a list
                    // of line maps, and each line map carries its own InTimeScheduleList.
                    JSONArray array = new JSONArray(des.decode("DES_KEY_PLACEHOLDER", root.optString("Data")));
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject mJSONObject = array.optJSONObject(index);
                        // 所有路线的数据
                        JSONArray mJSONArray = mJSONObject.getJSONArray("StationTimeData");
                        List<HashMap<String, Object>> mList = new ArrayList<>();
                        for (int index1 = 0; index1 < mJSONArray.length(); index1++) {
                            // 每一条路线的数据
                            JSONObject mJSONObject1 = mJSONArray.optJSONObject(index1);
                            String Name = mJSONObject1.getString("Name");
                            String LineNo = mJSONObject1.getString("LineNo");
                            String StartStation = mJSONObject1.getString("StartStation");
                            String EndStation = mJSONObject1.getString("EndStation");
                            String StartTime = mJSONObject1.getString("StartTime");
                            String EndTime = mJSONObject1.getString("EndTime");
                            // 实时到站时刻
                            JSONArray inTimeSchedules = mJSONObject1.getJSONArray("InTimeSchedules");
                            List<HashMap<String, Object>> InTimeSchedules = new ArrayList<>();
                            for (int index2 = 0; index2 < inTimeSchedules.length(); index2++) {
                                HashMap<String, Object> mHashMap1 = new HashMap<>();
                                JSONObject timeSchedules = inTimeSchedules.getJSONObject(index2);
                                JSONObject inStationTime = timeSchedules.getJSONObject("InStationTime");
                                int Hour = inStationTime.getInt("Hour");
                                int Minute = inStationTime.getInt("Minute");
                                int Second = inStationTime.getInt("Second");
                                // Only hour, minute and second carry data here. Every entry gets
                                // the same fixed date part, so compare these Date values by time
                                // of day only.
                                Date mDate = new Date(2000, 1, 1, Hour, Minute, Second); // 时间转码
                                int RemainingTime = timeSchedules.getInt("RemainingTime"); // 剩余时间
                                String UpdateTime = timeSchedules.getString("UpdateTime");
                                mHashMap1.put("InStationTime", mDate);
                                mHashMap1.put("UpdateTime", UpdateTime);
                                mHashMap1.put("RemainingTime", RemainingTime);
                                InTimeSchedules.add(mHashMap1);
                            }

                            HashMap<String, Object> mHashMap = new HashMap<>();
                            mHashMap.put("Name", Name);
                            mHashMap.put("LineNo", LineNo);
                            mHashMap.put("StartStation", StartStation);
                            mHashMap.put("EndStation", EndStation);
                            mHashMap.put("StartTime", StartTime);
                            mHashMap.put("EndTime", EndTime);
                            mHashMap.put("InTimeScheduleList", InTimeSchedules);
                            mList.add(mHashMap);
                        }
                        mDataList.add(mList);

                    }
                    // StationList is stored only after the whole array has been parsed; a
                    // JSONException partway through leaves it out, and the catch sets code to 500.
                    map.put("StationList", mDataList);
                } else if (code == 500) {
                    String message = root.getString("Message");
                    // The offline message built in doInBackground is dropped here, so the listener
                    // gets code 500 with no message; server-side 500 messages are passed on.
                    if (!message.equals("请检查网络")) {
                        map.put("message", message);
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

            } catch (JSONException e) {
                e.printStackTrace();
                map.put("code", 500);
            }
            // Call setListener before execute, because the listener is called without a null
            // check.
            listener.OnGetStationsInTimeDataList(map, nowStationIndex);
        }
    }

    /***
     * 所有站点 列车实时到达监听器
     */
    public interface OnGetStationsInTimeDataListListener {
        void OnGetStationsInTimeDataList(HashMap<String, Object> map, int nowStationIndex);
    }
}
