/*
 * Retrieves one page of the user's score history and reports it to a listener as a map.
 * doInBackground stores the requested count and page in fields and issues a GET with token, device
 * number, count and page; when offline it substitutes a local Code 500 reply. onPostExecute reads
 * the paging values and the entries from the top level of the reply rather than from a Data
 * object. It always ends by passing the map to the listener's onGetAddrList.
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

public class GetScoreHistory extends BaseTask {
    private Context mContext;
    private OnGetScoreHistoryListener listener;
    private String name = "/UMS/UM/ScoreHistory?";
    private int Count;
    private int PageIndex;

    public GetScoreHistory(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetScoreHistoryListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        // Reset before the network check, so an offline run leaves Count at 0 and PageIndex at 1.
        Count = 0;
        PageIndex = 1;
        String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
            // Expected params, in order: String token, String device number, Integer count,
            // Integer page index. The casts fail on any other order.
            String Token = (String) params[0];
            String DeviceNo = (String) params[1];
            Count = (Integer) params[2];
            PageIndex = (Integer) params[3];
            String uri = "https://app.metro.example" + name;
            // With token "t", device "d", count 20 and page 1, the text after the "?" in name
            // becomes "Token=t&DeviceNo=d&Count=20&PageIndex=1".
            uri = uri.concat("Token=" + Token);
            uri = uri.concat("&DeviceNo=" + DeviceNo);
            uri = uri.concat("&Count=" + Count);
            uri = uri.concat("&PageIndex=" + PageIndex);
            result = Utils.getSSL(uri);
        } else {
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

    @Override
    protected void onPostExecute(String result) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        JSONObject object;
        try {
            // If the result cannot be parsed, the map stays empty and the listener receives it
            // that way.
            object = new JSONObject(result);

            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if(code == 200){
                // On a 200 reply the header values use strict getters, so a reply missing UserID,
                // HasElse, PageIndex or Count throws JSONException. The listener then gets a map
                // containing only "code".
                map.put("userid", object.getString("UserID"));
                map.put("haselse", object.getBoolean("HasElse"));
                map.put("pageindex", object.getInt("PageIndex"));
                map.put("count", object.getInt("Count"));
                JSONArray array = object.optJSONArray("Items");
                for(int i=0; i<array.length(); i++){
                    JSONObject oneJSON = array.optJSONObject(i);
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    // UserID and Value are stored as Integers; Operation, CreateTime and Remark
                    // are stored as Strings. If any entry lacks a field, the exception discards
                    // all entries gathered so far, because "list" is only put after the branch.
                    oneMap.put("userid", oneJSON.getInt("UserID"));
                    oneMap.put("operation", oneJSON.getString("Operation"));
                    oneMap.put("createtime", oneJSON.getString("CreateTime"));
                    oneMap.put("value", oneJSON.getInt("Value"));
                    oneMap.put("remark", oneJSON.getString("Remark"));
                    list.add(oneMap);
                }
            }else if(code == 500){
                String msg = object.getString("Message");
                // The offline placeholder carries this exact text, so a local network failure
                // toasts and omits "message", while a server-sent 500 keeps its text.
                if(msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext, "请检查网络");
                }else{
                    map.put("message", msg);
                }
            }else if(code == 101){
                String message = object.getString("Message");
                // Code 101 shows a fixed toast, passes the server's message on, and then calls
                // MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            }else{
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached even after a JSONException, with whatever keys were put before the failure.
        listener.onGetAddrList(map);
    }

    public interface OnGetScoreHistoryListener {
        public void onGetAddrList(HashMap<String, Object> result);
    }
}
