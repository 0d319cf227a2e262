/*
 * Requests the home page station list from the GetHomePagStations endpoint. doInBackground puts
 * IsGuest, Token and DeviceNo in the query string and also sends IsGuest as a post parameter, or
 * builds a Code 500 offline reply. onPostExecute turns the Data array into maps of Id, Name and
 * LineNos and passes them to the listener, with the same error handling as the other tasks here.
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

public class GetHomePageStationsTask extends BaseTask{

    public interface onGetHomePageStationsListener {
        void onGetHomePageStations(HashMap<String,Object> returnList);
    }

    /**
     * Must be set before the task completes; onPostExecute calls it unconditionally.
     */
    private onGetHomePageStationsListener listener;
    private Context mContext;

    public GetHomePageStationsTask(Context my) {
        super(my);
        this.mContext = my;
    }
    private String name = "/SWMS/SSIM/GetHomePagStations?";
    public void setListener(onGetHomePageStationsListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String result;
        if (MyApplication.isNetworkAvailable(mContext)){
            String uri = "https://service.transit.example" + name;
            String IsGuest = (String) params[0] ;
            String Token = (String) params[1] ;
            String DeviceNo = (String) params[2] ;
            uri = uri.concat("IsGuest="+IsGuest);
            uri = uri.concat("&Token="+Token);
            uri = uri.concat("&DeviceNo="+DeviceNo);
            result = Utils.getSSLPost(uri,CreateParams("IsGuest", IsGuest));
        }else{
            JSONObject object = new JSONObject();
            try {
                object.put("Code",500);
                object.put("Message","请检查网络");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result = object.toString();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        HashMap<String, Object> hash = new HashMap<>();
        try {
            JSONObject object = new JSONObject(s);
            int code = object.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            hash.put("code", code);
            if(code == 200){
                // Here Data is an array rather than an object as in the other tasks; a missing
                // array yields an empty list.
                JSONArray array = object.optJSONArray("Data");
                for (int j = 0; array != null && j < array.length(); j++) {
                    JSONObject   ob   =  array.optJSONObject(j);
                    String       id  = ob.optString("ID");
                    String       name  = ob.optString("Name");
                    // Reads the JSON field "LineNOs" but stores it under "LineNos", so callers
                    // must use the map's spelling.
                    String       LineNo = ob.optString("LineNOs");

                    HashMap< String, Object> map      = new HashMap<String, Object>();
                    map.put("Id", id);
                    map.put("Name", name);
                    map.put("LineNos", LineNo);


                    list.add(map);
                }
                // The same list instance is stored under "LineList" on 200 and again under "list"
                // below, so both keys see identical contents.
                hash.put("LineList", list);
            }else if(code == 500){
                String msg = object.getString("Message");
                if (msg.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    hash.put("message",msg);
                }
            }else if(code == 101){
                String msg = object.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                hash.put("message",msg);
                MyApplication.jumpLogin(mContext);
            }else{
                String msg = object.getString("Message");
                ToastUtils.showToast(mContext,msg);
                hash.put("message",msg);
            }
            // Set for every parsed reply, so non-200 codes give an empty "list" and no "LineList".
            hash.put("list",list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onGetHomePageStations(hash);
    }
}
