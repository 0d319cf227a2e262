/*
 * Loads the province list and delivers it to a listener as a map of "code", "list" and, on some
 * errors, "message". doInBackground posts an empty parameter set when a network is available;
 * otherwise it builds a local reply with Code 500 and a fixed message. onPostExecute reads Code
 * from that string, and on 200 it turns Data.Items into one map per province. The listener is
 * called after every run, so it has to be set first.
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

public class GetProvinceTask extends BaseTask {
    private Context mContext;
    private OnGetProvinceListener listener;
    private String name = "/ESS/SAM/GetProvince";
    public GetProvinceTask(Context mContext){
        super(mContext);
        this.mContext = mContext;
    }

    public void setListener(OnGetProvinceListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;
        if(MyApplication.isNetworkAvailable(mContext)){
            String uri = "https://app.metro.example" + name;
            // CreateParams gets no pairs and the execute arguments are never read, so the task can
            // be started without any.
            result = Utils.getSSLPost(uri, CreateParams());
        }else{
            // Mirrors a server reply so that onPostExecute's code 500 branch handles the offline
            // case.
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
            // If parsing fails the map stays empty; if a later read throws, the map holds only
            // "code". Either way the listener below still runs.
            object = new JSONObject(result);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            map.put("code", code);
            if(code == 200){
                JSONObject dataObject = object.optJSONObject("Data");
                JSONArray array = dataObject.optJSONArray("Items");
                for(int i=0; i<array.length(); i++){
                    JSONObject oneJSON = array.optJSONObject(i);
                    // Each province keeps ProvinceID and ProvinceName as strings, stored under
                    // keys that start with a lower-case letter.
                    String ProvinceID = oneJSON.optString("ProvinceID");
                    String ProvinceName = oneJSON.optString("ProvinceName");
                    HashMap<String, Object> oneMap = new HashMap<String, Object>();
                    oneMap.put("provinceID", ProvinceID);
                    oneMap.put("provinceName", ProvinceName);
                    list.add(oneMap);
                }
            }else if(code == 500){
                String msg = object.getString("Message");
                // Matching the offline message means a local network failure only toasts, while
                // any other 500 text is passed on in "message".
                if(msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext, "请检查网络");
                }else{
                    map.put("message", msg);
                }
            }else if(code == 101){
                String message = object.getString("Message");
                // Session-expired replies toast a fixed text, keep the server's message for the
                // caller, and then call MyApplication.jumpLogin.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", message);
                MyApplication.jumpLogin(mContext);
            }else{
                String message = object.getString("Message");
                ToastUtils.showToast(mContext, message);
                map.put("message", message);
            }
            // Present for every code that reaches this point, as an empty list unless the reply
            // was 200.
            map.put("list", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetProvince(map);
    }

    public interface OnGetProvinceListener{
        public void onGetProvince(HashMap<String, Object> result);
    }
}
