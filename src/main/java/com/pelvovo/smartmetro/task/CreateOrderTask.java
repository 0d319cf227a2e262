/*
 * Places an order from a serialized virtual order and a user address ID and returns the new
 * order's ID and status to a listener in a map. Offline, doInBackground builds a Code 500 reply so
 * both routes go through the same switch in onPostExecute. A parse failure before "code" is stored
 * results in code 500, so the listener always sees a "code" key. The listener must be set before
 * the task completes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateOrderTask extends BaseTask {
	
	private Context mContext;
	private OnCreateOrderListener listener;
    /**
     * No trailing '?', since nothing is appended to the query here.
     */
    private  String name = "/ESS/OM/CreateOrder";
	
	
	public CreateOrderTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public interface OnCreateOrderListener {
		public void onCreateOrder(HashMap<String, Object> map);
	}
	
	public void setListener(OnCreateOrderListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			new ArrayList<HashMap<String, Object>>();
			// VirtualOrderJson arrives already serialized from the caller and is posted as-is with
			// UserAddID.
			String VirtualOrderJson = (String)arg0[0];
			String UserAddID = (String)arg0[1];
			String uri = "https://api.smartmetro.example" + name;
			result = Utils.getSSLPost(uri,CreateParams("VirtualOrderJson",VirtualOrderJson,"UserAddID", UserAddID));
		}else{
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
				JSONObject Data = object.optJSONObject("Data");
				// The ID goes into the map as a String and Status as an int, under lowercase keys
				// "id" and "status".
				String id=Data.optString("ID");
				int status=Data.optInt("Status");
				map.put("id", id);
				map.put("status",status);
				break;
			case 500:
				String msg = object.getString("Message");
				// The offline text only toasts; other 500 texts are stored for the caller.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", msg);
				}
				break;
			case 101:
				String message = object.getString("Message");
				// Code 101 toasts a login-expired notice, then calls MyApplication.jumpLogin.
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
			// Keeps an already stored code and falls back to 500 only when parsing failed before
			// any put.
			if (!map.containsKey("code")) {
				map.put("code", 500);
			}
		}
		listener.onCreateOrder(map);
	}
}
