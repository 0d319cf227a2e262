/*
 * Exchanges WeChat authorization values for an app session. doInBackground posts accessToken,
 * UnionID, OpenID and DeviceNo taken from the first four params, or builds a local Code 500 reply
 * when offline. onPostExecute pulls UserId, Token and Time out of a Code 200 reply and reports
 * them, together with code and any message, to the listener set through setListener.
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
 *微信授权登陆
 */
public class LoginByWeiXinAuthorizationTask extends BaseTask {
	
	private String name="/UMS/UM/LoginByWeiXinAuthorization?";
	private Context mContext;
	
	private LoginByWeiXinAuthorizationListener listener;
	
	public LoginByWeiXinAuthorizationTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(LoginByWeiXinAuthorizationListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
    		// The order of params is fixed: access token, UnionID, OpenID, device number, and all
    		// four must be Strings.
    		String accessToken=(String) params[0];
    		String UnionID=(String) params[1];
    		String OpenID=(String) params[2];
    		String DeviceNo=(String) params[3];
    		
    		String uri="https://app.transit.example"+name;
    		result=Utils.getSSLPost(uri, CreateParams("accessToken",accessToken,"UnionID",UnionID,"OpenID",OpenID,"DeviceNo",DeviceNo));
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
			
			// Success values are copied as strings under the lower-case keys userId, token and
			// time.
			if(code==200){
				JSONObject dataObject=object.optJSONObject("Data");
				String userId=dataObject.optString("UserId");
				String token=dataObject.optString("Token");
				String time=dataObject.optString("Time");
				
				map.put("userId", userId);
				map.put("token", token);
				map.put("time", time);
			}else if(code==500){
				String Message=object.getString("Message");
				if(Message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", Message);
				}
			}else if(code==250){
				String Message=object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", Message);
				MyApplication.jumpLogin(mContext);
			}else{
				String Message=object.getString("Message");
				map.put("message", Message);
			}
		} catch (JSONException e) {  
			e.printStackTrace();  
		}  
		// Runs whether or not parsing succeeded, so callers should check for code before reading
		// other keys.
		listener.LoginByWeiXinAuthorization(map);
	}
	
	public interface LoginByWeiXinAuthorizationListener{
		public void LoginByWeiXinAuthorization(HashMap<String,Object> map);
	}

}
