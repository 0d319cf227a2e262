/*
 * Registers an account by mobile number and returns the new user's id, time and token.
 * doInBackground reads five string parameters in order: phone, password, verification code, device
 * number and registration id. It hashes the password with MD5 and sends it through CreateParams to
 * a POST call, while the other values go in the query string. With no network it builds a local
 * Code 500 reply instead. onPostExecute keeps the data on 200 and otherwise only records the
 * message, with no toasts or login redirect.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.MD5;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 * 手机注册
 * */
public class ReigsterByMobileTask extends BaseTask {
    
    /**
     * Receives "code" plus either "userId", "time" and "token" or "message".
     */
    public interface OnReigsterByMobileListener {
        
        void onReigsterByMobile(HashMap<String, Object> map);
        
    }
    
    private OnReigsterByMobileListener listener;
    
    private Context mContext;
    
    private String name = "/UMS/UM/RegisterByMobile?";
    
    public ReigsterByMobileTask(Context context) {
        super(context);

        mContext = context;
    }
    
    public void setListener(OnReigsterByMobileListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {
        
        String result = null;
        
        if (MyApplication.isNetworkAvailable(mContext)) {
        	String MobilePhone = (String)params[0];
        	String Password = (String)params[1];
        	String VCode = (String)params[2];
        	String DeviceNo = (String)params[3];
        	String RegistrationID = (String)params[4];
        	// The plain password is replaced by its MD5 form before it leaves the method; only the
        	// hashed value reaches the request.
        	Password = MD5.encode(Password);//加密
        	String Uri = "https://api.transit.example" + name;
        	Uri = Uri.concat("MobilePhone=" + MobilePhone);
        	Uri = Uri.concat("&VCode=" + VCode);
        	Uri = Uri.concat("&DeviceNo=" + DeviceNo);
        	// The user type is fixed at 5 for every registration made through this task.
        	Uri = Uri.concat("&UserType=5");
        	Uri = Uri.concat("&RegistrationID=" + RegistrationID);
            // Password is not in the query; it goes to getSSLPost as a separate name/value pair
            // built by CreateParams.
            result = Utils.getSSLPost(Uri, CreateParams("Password", Password));
        } else {
        	// Offline fallback: Code 500 with the network message, which onPostExecute stores as
        	// "message".
        	JSONObject jsonObject = new JSONObject();
        	try {
				jsonObject.put("Code", 500);
				jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {

				e.printStackTrace();
			}
        	result = jsonObject.toString();
        }

        return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int Code = jsonObject.optInt("Code");
            map.put("code", Code);
            // Unlike the other tasks here, only 200 is special-cased; 101 and 500 both land in the
            // else branch.
            if (Code == 200) {
                JSONObject dataObject = jsonObject.optJSONObject("Data");
                String UserId = dataObject.optString("UserId");
                String time = dataObject.optString("Time");
                String token = dataObject.optString("Token");
                map.put("userId", UserId);
                map.put("time", time);
                map.put("token", token);
            } else {
                // getString throws when Message is missing; the catch then leaves only "code" in
                // the map.
                String Message = jsonObject.getString("Message");
                map.put("message", Message);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        
        // Called even after a parse failure, so the listener has to handle a map without data
        // keys.
        listener.onReigsterByMobile(map);
        
    }

}
