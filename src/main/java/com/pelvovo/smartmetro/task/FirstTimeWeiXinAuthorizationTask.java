/*
 * Completes a first WeChat authorization, optionally with an account name and password, and
 * returns login data to a listener. doInBackground puts the WeChat ids and account fields in the
 * query string and posts the password separately, or fakes a Code 500 reply when offline. On code
 * 200, onPostExecute copies UserId, Token and Time from "Data" into the map. This task treats code
 * 250 as an expired login and does not toast other errors, unlike the sibling tasks.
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
 * 微信第一次授权及其密码操作接口
 *
 *
 */
public class FirstTimeWeiXinAuthorizationTask extends BaseTask {
	private Context mContext;
	private String name = "/UMS/UM/FirstTimeWeiXinAuthorization?";
	private FirstTimeWeiXinAuthorizationListener listener;
	
	public FirstTimeWeiXinAuthorizationTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface FirstTimeWeiXinAuthorizationListener {
		public void FirstTimeWeiXinAuthorization (HashMap<String, Object> map);
	}
	
	public void setListener (FirstTimeWeiXinAuthorizationListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String accessToken = (String)params[0];
			String UnionID = (String)params[1];
			String OpenID = (String)params[2];
			String DeviceNo = (String)params[3];
			String BindType = (String)params[4];
			String UserName = (String)params[5];
			// params must be seven Strings in order: accessToken, UnionID, OpenID, DeviceNo,
			// BindType, UserName, Password. An empty password means none is given and is sent
			// unchanged; any other password is sent as its MD5 encoding.
			String Password = (String)params[6];
			if (!Password.equals("")) {
				Password = MD5.encode(Password);
			}
			
			String uri = "https://api.transit.example" + name;
			// Each query value is passed through Uri.encode, so characters such as & or spaces in
			// an id cannot break the query. The password goes in the post body instead.
			uri = uri.concat("accessToken=" + Uri.encode(accessToken));
			uri = uri.concat("&UnionID=" + Uri.encode(UnionID));
			uri = uri.concat("&OpenID=" + Uri.encode(OpenID));
			uri = uri.concat("&DeviceNo=" + Uri.encode(DeviceNo));
			uri = uri.concat("&BindType=" + Uri.encode(BindType));
			uri = uri.concat("&UserName=" + Uri.encode(UserName));
			result = Utils.getSSLPost(uri, CreateParams("Password", Password));
			
		}else {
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
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			map.put("code", code);
			if (code == 200) {
				// Missing keys inside Data give empty strings, since optString defaults to "".
				JSONObject dataObject = object.optJSONObject("Data");
				String userId = dataObject.optString("UserId");
				String token = dataObject.optString("Token");
				String time = dataObject.optString("Time");
				
				map.put("userId", userId);
				map.put("token", token);
				map.put("time", time);
			}else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else {
					map.put("message", msg);
				}
				
			}else if (code == 250) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else {
				// Other codes are not toasted; the message only reaches the listener for the
				// caller to show.
				String message = object.getString("Message");
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.listener.FirstTimeWeiXinAuthorization(map);
	}
}
