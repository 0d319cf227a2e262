/*
 * Changes the user's gender on the service through a GET carrying the token, device number and
 * gender, then reports the result to a listener. When offline, doInBackground returns a locally
 * built Code 500 reply instead. onPostExecute handles both cases through one parse into a HashMap.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class EditUserGenderTask extends BaseTask {
	private OnEditUserGenderListener listener;
	private String name = "/UMS/UM/EditUserGender?";
	private Context mContext;
	
	public EditUserGenderTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnEditUserGenderListener listener) {
		this.listener = listener;
	}

	public interface OnEditUserGenderListener {
		public void onEditUserGender(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String token = (String)params[0];
			String DeviceNo = (String)params[1];
			// params order is token, device number, gender. The gender string is sent as given;
			// for example, "1" puts &gender=1 at the end of the query.
			String gender = (String)params[2];
			String url = "https://api.transit-service.example" + name;
			String params2 = url.concat("Token="+token);
			params2 = params2.concat("&DeviceNo="+DeviceNo);
			params2 = params2.concat("&gender="+gender);
			strResult = Utils.getSSL(params2);
		} else {
			JSONObject jsonObject = new JSONObject();  
	        try {
	        	jsonObject.put("Code", 500);
	        	jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}  
	        strResult = jsonObject.toString();  
		}
		return strResult;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("Code");
			map.put("code", code);
			// On success the map carries only code.
			if (code == 200) {
				jsonObject.optJSONObject("Data");
			} else if (code == 500) {
				String message = jsonObject.getString("Message");
				// The no-network 500 reply gets a toast and no message entry. Other 500 messages
				// are stored without a toast.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
	        	String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				// Unlisted codes show the server message as a toast and store it. A missing
				// Message leaves map holding only code.
				String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener receives map in every case, including after a JSONException, so setListener
		// must be called before the task runs.
		listener.onEditUserGender(map);
	}
}
