/*
 * Fetches the user's score overview and mission list from GetIntegralView via GET and reports them
 * to an OnGetIntegralViewListener in one map. doInBackground needs the token and device number as
 * its first two params. Without network it returns a synthetic Code 500 reply carrying the offline
 * message, which flows through the same parser. On Code 200, onPostExecute copies the profile
 * fields to top-level keys and each MissionList entry to a map in "list". Other codes give toasts
 * and forward a message, and 101 also calls MyApplication.jumpLogin.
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

public class GetIntegralViewTask extends BaseTask {

    private Context mContext;
    private OnGetIntegralViewListener listener;
    private String name = "/UMS/UM/GetIntegralView?";

    public GetIntegralViewTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetIntegralViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)) {
            // Both params are cast to String and appended to the query; the path ends in '?', so
            // Token comes first without '&'.
            String Token = (String) params[0];
            String DeviceNo = (String) params[1];
            String uri = "https://metro.example" + name;
            uri = uri.concat("Token=" + Token);
            uri = uri.concat("&DeviceNo=" + DeviceNo);
            result = Utils.getSSL(uri);
        }else{
            // Synthetic error reply whose Message text onPostExecute recognises, so only a toast
            // is shown.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code", 500);
                jsonObject.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = jsonObject.toString();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<>();
            map.put("code", code);
            if (code == 200) {
                JSONObject data = object.optJSONObject("Data");

                String NickName = data.optString("NickName");
                // The JSON key Socre and the map key socre keep this spelling; the score is read
                // as a string, while IsSigned is a Boolean.
                String Socre = data.optString("Socre");
                Boolean IsSigned = data.optBoolean("IsSigned");
                // HeadUrl is stored under the map key url.
                String Image = data.optString("HeadUrl");
                String Description = data.optString("Description");

                map.put("nickName",NickName );
                map.put("socre",Socre );
                map.put("isSigned",IsSigned );
                map.put("url",Image );
                map.put("description",Description );

                JSONArray array = data.optJSONArray("MissionList");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject oneJSON = array.optJSONObject(i);
                    String Name = oneJSON.optString("Name");
                    String Desc = oneJSON.optString("Desc");
                    String Score = oneJSON.optString("Score");
                    // The JSON key is lowercase isComplete, unlike the other PascalCase fields in
                    // each mission.
                    Boolean isComplete = oneJSON.optBoolean("isComplete");

                    HashMap<String, Object> oneMap = new HashMap<>();
                    oneMap.put("name", Name);
                    oneMap.put("desc", Desc);
                    oneMap.put("score", Score);
                    oneMap.put("isComplete",isComplete );

                    list.add(oneMap);
                }
            } else if (code == 500) {
                // getString throws if Message is absent, so the map then holds only code and no
                // list.
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")) {
                        ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Fixed toast text, then the server message is stored, then the login screen is
                // opened.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // Put for every parsed code, so callers get an empty list on non-200 replies.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so the listener must handle a map without some or all
        // keys.
        listener.onGetIntegralView(map);
    }

    public interface OnGetIntegralViewListener {
        void onGetIntegralView(HashMap<String, Object> map);
    }
}
