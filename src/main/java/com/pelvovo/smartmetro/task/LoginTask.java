/*
 * Logs in with a user name and password. doInBackground puts UserName, DeviceNo, a fixed
 * UserType=5 and RegistrationID into the query string, and sends only the password, run through
 * MD5.encode, as the POST body. When offline it builds a local Code 500 reply instead.
 * onPostExecute reports UserId, Token and Time on success, or code and message otherwise, to the
 * listener set through setListener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.net.Uri;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.MD5;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 *登陆
 */
public class LoginTask extends BaseTask {
	
	private String name="/UMS/UM/Login?";
	private Context mContext;
	
	private OnLoginListener listener;
	
	public LoginTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(OnLoginListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
    		// params must be four Strings in the order user name, password, device number, push
    		// registration id.
    		String Uid=(String) params[0];
    		String Pwd=(String) params[1];
    		String Did=(String) params[2];
    		String JPushId=(String) params[3];
    		
    		// The raw password is replaced by the MD5.encode result before posting, so the plain
    		// value never goes into the request.
    		Pwd=MD5.encode(Pwd);
    		String uri="https://app.transit.example"+name;
    		// Only UserName goes through Uri.encode. Example: Uid "a b", Did "D1", JPushId "R9"
    		// gives the query UserName=a%20b&DeviceNo=D1&UserType=5&RegistrationID=R9, with the
    		// other values appended unchanged.
    		uri=uri.concat("UserName="+Uri.encode(Uid));
    		uri=uri.concat("&DeviceNo="+Did).concat("&UserType=5");
    		uri=uri.concat("&RegistrationID="+JPushId);
    		// The body holds only Pwd; everything else travels in the URL.
    		result=Utils.getSSLPost(uri, CreateParams("Pwd", Pwd));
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
			
			// On success the session fields are copied as strings under userId, token and time.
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
			}else if(code==101){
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
		// Called after every parse attempt, including a failed one.
		listener.onLogin(map);
	}
	
	public interface OnLoginListener{
		public void onLogin(HashMap<String,Object> map);
	}

}
