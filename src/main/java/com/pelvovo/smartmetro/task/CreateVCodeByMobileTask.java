/*
 * Asks the service to create a verification code for a mobile number and reports the outcome to a
 * listener. doInBackground builds a GET query from the phone number and the validation type, or a
 * local Code 500 reply when offline. onPostExecute turns the returned text into a HashMap and
 * always passes it to the listener set through setListener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class CreateVCodeByMobileTask extends BaseTask {
	private OnCreateVCodeByMobileListener listener;
	private String name = "/UMS/UM/CreateVCodeByMobile?";
	private Context mContext;
	
	public CreateVCodeByMobileTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnCreateVCodeByMobileListener listener) {
		this.listener = listener;
	}

	public interface OnCreateVCodeByMobileListener {
		public void onCreateVCodeByMobile(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String MobilePhone = (String)params[0];
			String validateType = (String)params[1];
			String url = "https://api.transit-service.example" + name;
			String params2 = url.concat("MobilePhone="+MobilePhone);
			// params[0] is the phone number and params[1] the validation type. For "123" and "1"
			// the query becomes MobilePhone=123&validateType=1, appended after the ? that ends
			// name.
			params2 = params2.concat("&validateType="+validateType);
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
			// A 200 reply adds nothing but code, so the listener can tell success only by the
			// code.
			if (code == 200) {
	        	
			} else if (code == 250) {
				// Code 250 is handled apart from the generic branch: its Message is kept and no
				// toast is shown.
				String message = jsonObject.getString("Message");
				map.put("message", message);
			} else if (code == 500) {
				String message = jsonObject.getString("Message");
				// The offline 500 reply only shows a toast and leaves message unset, while other
				// 500 messages are stored.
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
				// Unlisted codes store Message without a toast. If getString throws, the catch
				// leaves map with only code and the listener is still called.
				String message = jsonObject.getString("Message");
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onCreateVCodeByMobile(map);
	}
}
