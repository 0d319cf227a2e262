/*
 * Sends a password change for a mobile phone number plus verification code, then turns the JSON
 * reply into a map for the caller. doInBackground either posts the request or, when the network
 * check fails, builds a Code 500 reply itself, so onPostExecute handles both cases through one
 * switch on Code. setListener must be called before the task finishes, because onPostExecute calls
 * the listener with no null check.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.MD5;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class ChangePasswordByMobileTask extends BaseTask {
	
	private Context mContext;
	private OnChangePasswordByMobileListener listener;
    /**
     * Ends with '?' so the query pairs appended in doInBackground follow it directly.
     */
    private String name = "/UMS/UM/ChangePasswordByMobile?";
	
	
	public ChangePasswordByMobileTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public interface OnChangePasswordByMobileListener {
		public void onChangePasswordByMobile(HashMap<String, Object> map);
	}
	
	public void setListener(OnChangePasswordByMobileListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Arguments are positional: phone, plain password, verification code, each cast to
			// String.
			String MobilePhone = (String) arg0[0];
			String Password = (String) arg0[1];
			String vcode = (String) arg0[2];
			// The password is sent only as MD5.encode output and goes in the POST body, while
			// phone and code go in the query, e.g.
			// ...ChangePasswordByMobile?MobilePhone=<phone>&vcode=<code>.
			Password = MD5.encode(Password);
			String uri = "https://api.smartmetro.example" + name;
			uri = uri.concat("MobilePhone=" + MobilePhone);
			uri = uri.concat("&vcode=" + vcode);	
			result = Utils.getSSLPost(uri, CreateParams("Password", Password));
		}else{
			// This has the same shape as a server error, so onPostExecute needs no separate
			// offline path.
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
			switch(code){
			case 200:
				break;
			case 500:
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				// For Code 500 this class always stores the network-check text as the message,
				// whatever the server's Message was.
				map.put("message", "请检查网络");
				break;
			case 101:
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
				break;
			default:
				message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onChangePasswordByMobile(map);
	}
}
