/*
 * Fetches a single notice by ID and gives its fields to a listener as a map. doInBackground builds
 * the GET URL, or, with no network, a local Code 500 reply. onPostExecute parses the reply and
 * branches on Code. A 200 copies eight Data fields. Other codes toast or keep Message, and 101
 * also calls jumpLogin. No "list" key is produced. The listener is called after the try, so it
 * runs even when parsing throws.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetAfficheTask extends BaseTask {

    /**
     * Used without a null check, so setListener must come before the task completes.
     */
    private OnGetAfficheListener listener;
    private String name="/CMS/TCM/GetAffiche?";
    private Context mContext;

    public GetAfficheTask(Context context){
        super(context);
        mContext = context;
    }

    public void setListener(OnGetAfficheListener listener){
        this.listener = listener;
    }

    /**
     * params[0] must be a String notice ID. It is appended unencoded, so ID 7 gives
     * .../CMS/TCM/GetAffiche?ID=7.
     */
    @Override
    protected String doInBackground(Object... params) {
        String result = null;
        if(MyApplication.isNetworkAvailable(mContext)){
            String ID=(String)params[0];
            String uri = "https://api.service.example" + name;
            uri = uri + "ID="+ID;
            result = Utils.getSSL(uri);
        }else{
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Code",500);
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
        HashMap<String,Object> map = new HashMap<>();
        try {
            JSONObject resultJson = new JSONObject(result);
            int Code = resultJson.optInt("Code");
            map.put("code",Code);
            // The eight fields are stored as strings under lower-camel-case keys. Time and Content
            // are passed through unparsed.
            if (Code == 200){
                JSONObject Data = resultJson.optJSONObject("Data");
                String ID = Data.optString("ID");
                String Title = Data.optString("Title");
                String Introduction = Data.optString("Introduction");
                String Image = Data.optString("Image");
                String Url = Data.optString("Url");
                String Content = Data.optString("Content");
                String SendUser = Data.optString("SendUser");
                String Time = Data.optString("Time");
                map.put("id",ID);
                map.put("title",Title);
                map.put("introduction",Introduction);
                map.put("image",Image);
                map.put("url",Url);
                map.put("content",Content);
                map.put("sendUser",SendUser);
                map.put("time",Time);
            }else if (Code == 500){
                String Message = resultJson.getString("Message");
                // The offline message is only toasted, and "message" stays absent from the map.
                if(Message.equals("请检查网络")){
                    ToastUtils.showToast(mContext,"请检查网络");
                }else{
                    map.put("message",Message);
                }
            }else if(Code == 101){
                // Code 101 means an expired login: a fixed toast, the message kept, and a jump to
                // the login screen.
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,"账号登录过期，请重新登录");
                map.put("message",Message);
                MyApplication.jumpLogin(mContext);
            }else{
                String Message = resultJson.getString("Message");
                ToastUtils.showToast(mContext,Message);
                map.put("message",Message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is reached even after a JSONException. Callers should check for "code" before
        // trusting the map.
        listener.onGetAffiche(map);
    }

    public interface OnGetAfficheListener{
        void onGetAffiche(HashMap<String,Object> map);
    }

}
