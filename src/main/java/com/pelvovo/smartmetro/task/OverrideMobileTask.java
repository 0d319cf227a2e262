/*
 * Binds a mobile number to the current account by posting MobilePhone and RandomCode, and on
 * success reports the Time, Token and UserId that come back. When offline, doInBackground builds a
 * local Code 500 reply instead. onPostExecute has no separate branch for 101: every code other
 * than 200 and 500 is toasted and stored.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 *用户绑定手机
 */
public class OverrideMobileTask extends BaseTask {
	
	/**
	 * No trailing "?" is needed because both values are sent in the POST body.
	 */
	private String name="/UMS/WXUM/OverrideMobile";
	private Context mContext;
	
	private OverrideMobileListener listener;
	
	public OverrideMobileTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(OverrideMobileListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
    		// params must hold two Strings in the order mobile number, verification code.
    		String MobilePhone=(String) params[0];
    		String RandomCode=(String) params[1];
    		
    		String uri="https://app.transit.example"+name;
    		result=Utils.getSSLPost(uri, CreateParams("MobilePhone",MobilePhone,"RandomCode",RandomCode));
    	}else{
			JSONObject object=new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		result=object.toString();
    	}
        return result;
    } 
    
	@Override
	protected void onPostExecute(String result) {
		HashMap<String,Object> map=new HashMap<String,Object>();
		try {  
			JSONObject object=new JSONObject(result);
			int code=object.optInt("Code");
			map.put("code", code);
			
			// Success values go to the listener under time, token and userId.
			if(code==200){
				JSONObject dataObject=object.optJSONObject("Data");
				String time=dataObject.optString("Time");
				String token=dataObject.optString("Token");
				String userId=dataObject.optString("UserId");
				
				map.put("time", time);
				map.put("token", token);
				map.put("userId", userId);
			}else if(code==500){
				String Message=object.getString("Message");
				// Only the local offline message is toasted without being stored.
				if(Message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", Message);
				}
			}else{
				String Message=object.getString("Message");
				ToastUtils.showToast(mContext, Message);
				map.put("message", Message);
			}
		} catch (JSONException e) {  
			e.printStackTrace();  
		}  
		// Invoked without a null check, so setListener must be called before the task finishes.
		listener.OverrideMobile(map);
	}
	
	public interface OverrideMobileListener{
		public void OverrideMobile(HashMap<String,Object> map);
	}

}
