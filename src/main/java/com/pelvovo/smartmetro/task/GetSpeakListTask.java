/*
 * Requests a page of topics from /CMS/TCM/GetSpeakList and passes them to a listener.
 * doInBackground sends a count, a paging LastId and the caller's token and device number, then
 * returns the response text, or a local Code 500 body when offline. onPostExecute turns the
 * TopicList array into a list of maps and reports it together with lastId and hasElse. Error codes
 * get the same treatment as in the neighbouring tasks: a toast, a "message" key, and a call to
 * MyApplication.jumpLogin for code 101.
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

public class GetSpeakListTask extends BaseTask {
    private String name = "/CMS/TCM/GetSpeakList?";
    private Context mContext;

    /**
     * Required before completion, since onPostExecute calls it without a null check.
     */
    private OnSpeakListListener listener;


    public GetSpeakListTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public interface OnSpeakListListener {
        void onSpeakList(HashMap<String, Object> map);
    }

    public void setListener(OnSpeakListListener listener) {
        this.listener = listener;
    }

    /**
     * params are count and lastId (Integer), then token and device number (String). All four are
     * always appended, even when empty: (20, 0, "t", "d") gives
     * ...GetSpeakList?Count=20&LastId=0&Token=t&DeviceNo=d.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            Integer count = (Integer) params[0];
            Integer lastId = (Integer) params[1];
            String Token = (String) params[2];
            String DeviceNo = (String) params[3];

            String uri = "https://api.metro.example" + name;
            uri = uri.concat(("Count=" + count));
            uri = uri.concat(("&LastId=" + lastId));
            uri = uri.concat(("&Token=" + Token));
            uri = uri.concat(("&DeviceNo=" + DeviceNo));

            result = Utils.getSSL(uri);
        } else {
            // Same shape as a server 500, so onPostExecute shows the offline toast from that
            // branch.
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
     * The listener is still called when parsing throws. In that case the map holds at most "code"
     * and has no "list".
     */
    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> resultMap = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("Code");
            resultMap.put("code", code);
            List<HashMap<String, Object>> tempList = new ArrayList<>();
            // Success adds lastId, hasElse and one map per topic. Each topic map's keys are the
            // JSON names with a lower-case first letter (ID to id, UserID to userID), and every
            // value is a String.
            if (code == 200) {
                JSONObject dataObject = object.optJSONObject("Data");
                resultMap.put("lastId", dataObject.optInt("LastId"));
                Boolean hasElse = dataObject.optBoolean("HasElse");
                resultMap.put("hasElse", hasElse);
                JSONArray array = dataObject.optJSONArray("TopicList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject oneObject = array.optJSONObject(i);
                    String id = oneObject.optString("ID");
                    String title = oneObject.optString("Title");
                    String introduction = oneObject.optString("Introduction");
                    String image = oneObject.optString("Image");
                    String url = oneObject.optString("Url");
                    String time = oneObject.optString("Time");
                    String userID = oneObject.optString("UserID");
                    String userName = oneObject.optString("UserName");
                    String userHead = oneObject.optString("UserHead");
                    String content = oneObject.optString("Content");

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", id);
                    map.put("title", title);
                    map.put("introduction", introduction);
                    map.put("image", image);
                    map.put("url", url);
                    map.put("time", time);
                    map.put("userID", userID);
                    map.put("userName", userName);
                    map.put("userHead", userHead);
                    map.put("content", content);

                    tempList.add(map);
                }
            } else if (code == 500) {
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    resultMap.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                resultMap.put("message", message);

                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                resultMap.put("message", message);
            }
            // Placed after the branches, so error results carry an empty list.
            resultMap.put("list", tempList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onSpeakList(resultMap);
    }
}
