/*
 * Fetches one page of score history from the ScoreHistory endpoint via GET and passes it to an
 * OnGetIntegralHistoryListener as a map. doInBackground takes token, device number, count and page
 * index as params. Without network it returns a synthetic Code 500 reply with the offline message.
 * For Code 200, onPostExecute records pageindex, hashelse and count, and turns each Items entry
 * into a map whose createtime is a Date. Other codes give toasts and a message, and 101 also
 * redirects to login. Here "list" is set only on success.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GetIntegralHistoryTask extends BaseTask {

    private Context mContext;
    private OnGetIntegralHistoryListener listener;
    private String name = "/UMS/UM/ScoreHistory?";

    public GetIntegralHistoryTask(Context context) {
        super(context);
        this.mContext = context;
    }

    public void setListener(OnGetIntegralHistoryListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)) {
            // Token and DeviceNo are cast to String; params[2] and params[3] are joined by string
            // concatenation, so 20 and 1 give ...&Count=20&PageIndex=1.
            String Token = (String) params[0];
            String DeviceNo = (String) params[1];

            String uri = "https://metro.example" + name;
            uri = uri.concat("Token=" + Token);
            uri = uri.concat("&DeviceNo=" +DeviceNo);
            uri = uri.concat("&Count=" +params[2]);
            uri = uri.concat("&PageIndex=" +params[3]);

            result = Utils.getSSL(uri);
        }else{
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
            map.put("code", code);
            if (code == 200) {
                JSONObject data = object.optJSONObject("Data");
                // These paging keys are stored in lowercase (pageindex, hashelse, count).
                int pageindex = data.optInt("PageIndex");
                Boolean hashelse = data.optBoolean("HasElse");
                int count = data.optInt("Count");
                map.put("pageindex",pageindex);
                map.put("hashelse",hashelse);
                map.put("count",count);

                // Created only in the 200 branch, so results with other codes have no "list" key.
                List<HashMap<String,Object>> lists=new ArrayList<>();
                JSONArray items=data.optJSONArray("Items");
                for(int i=0;i<items.length();i++){
                    JSONObject jsonObject=items.getJSONObject(i);
                    HashMap<String,Object> _item=new HashMap<>();
                    _item.put("userid",jsonObject.optInt("UserID"));
                    // The JSON field Opration is stored under the map key operation, as an int.
                    _item.put("operation",jsonObject.optInt("Opration"));

                    // falls back to the current time when CreateTime can't be parsed
                    Date createtime=new Date();
                    try {
                        // A value such as "yyyy-MM-dd HH:mm" is parsed to that minute in the
                        // device's default time zone; a new formatter is made for each item.
                        createtime=new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(jsonObject.optString("CreateTime"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                     _item.put("createtime",createtime);

                    // Value is read as an int, and Remark is read as a string.
                    _item.put("value",jsonObject.optInt("Value"));
                    _item.put("remark",jsonObject.optString("Remark"));

                    lists.add(_item);
                }


                map.put("list",lists);

            } else if (code == 500) {
                // getString throws when Message is missing, leaving only code in the map.
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")) {
                        ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", msg);
                }
            } else if (code == 101) {
                String message = object.getString("Message");
                // Shows a fixed toast text rather than the server message, keeps the server
                // message in the map, then calls MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            } else {
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after a JSONException too, so the map may be empty or hold only code.
        listener.onGetIntegralHistory(map);
    }

    public interface OnGetIntegralHistoryListener {
        void onGetIntegralHistory(HashMap<String, Object> map);
    }
}
