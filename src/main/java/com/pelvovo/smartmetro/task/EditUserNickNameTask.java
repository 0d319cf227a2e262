/*
 * Sends a nickname change to the server and reports the outcome to a registered listener as a map.
 * doInBackground builds a query URL from the token, device number and nickname in params, or fakes
 * a Code 500 JSON reply when no network is available. onPostExecute parses that reply into a map,
 * shows toasts for error codes and sends the user to login on code 101. It then hands the map to
 * the listener, so setListener must be called before the task finishes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.net.Uri;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 * 修改用户昵称
 *
 */
public class EditUserNickNameTask extends BaseTask {
	private Context mContext;
	private String name = "/UMS/UM/EditUserNickName?";
	private OnEditUserNickNameListener listener;
	
	public EditUserNickNameTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface OnEditUserNickNameListener {
		public void onEditUserNickName (HashMap<String, Object> map);
	}
	
	public void setListener (OnEditUserNickNameListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params must be three Strings in the order token, device number, nickname. Only the
			// nickname is URI-encoded, so the token and device number go into the query exactly as
			// given.
			String token = (String)params[0];
			String DeviceNo = (String)params[1];
			String NickName = (String)params[2];
			
			String uri = "https://api.transit.example" + name;
			uri = uri.concat("Token="+token);
			uri = uri.concat("&DeviceNo="+DeviceNo);
			uri = uri.concat("&NickName="+Uri.encode(NickName));
			result = Utils.getSSL(uri);
		}else {
			// With no network the task builds the server's error shape itself (Code 500 plus the
			// offline message), so onPostExecute handles both paths the same way.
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
			// optInt gives 0 when "Code" is missing or not numeric, which falls to the last
			// branch.
			int code = object.optInt("Code");
			map.put("code", code);
			if (code == 200) {
				
			}else if (code == 500) {
				String msg = object.getString("Message");
				// A 500 carrying the offline message is the reply faked locally: it is toasted and
				// kept out of the map. Any other 500 message goes to the listener without a toast.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else {
					map.put("message", msg);
				}
				
			}else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.listener.onEditUserNickName(map);
	}
}
