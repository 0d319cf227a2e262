/*
 * Deletes a return order through an authenticated GET and hands the reply to a listener.
 * doInBackground puts the id, token and device number in the query string, or builds a Code 500
 * reply when offline. onPostExecute maps the reply's code and message into a HashMap and always
 * calls the listener set by setListener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class DeleteReturnOrderTask extends BaseTask {
	private DeleteReturnOrderListener listener;
	private String name = "/ESS/OM/DeleteReturnOrder?";
	private Context mContext;
	
	public DeleteReturnOrderTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(DeleteReturnOrderListener listener) {
		this.listener = listener;
	}

	public interface DeleteReturnOrderListener {
		public void onDeleteReturnOrder(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) { 
			// params is read as id, token and device number, in that order, and all three must be
			// Strings.
			String ID = (String)params[0];
			String Token = (String)params[1];
			String DeviceNo = (String)params[2];
			String url = "https://api.transit-service.example" + name;
			String params2 = url.concat("ID="+ID);
			params2 = params2.concat("&Token="+Token);
			// With ID 5, Token t and DeviceNo d the query is ID=5&Token=t&DeviceNo=d, appended
			// after the ? that ends name.
			params2 = params2.concat("&DeviceNo="+DeviceNo);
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
			// Success puts only code into the map.
			if (code == 200) {
				
			} else if (code == 500) {
				String message = jsonObject.getString("Message");
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				// Even a server 500 with some other message is stored as the no-network text. The
				// toast is shown only when the reply matches that text.
				map.put("message", "请检查网络");
			} else if (code == 101) {
	        	// A 101 reply shows the login-expired toast, keeps the server message and calls
	        	// MyApplication.jumpLogin before the listener runs.
	        	String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onDeleteReturnOrder(map);
	}
}
