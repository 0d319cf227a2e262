/*
 * Fetches one business activity from the endpoint path in name and hands it to a listener as a
 * flat map. doInBackground yields either the server's JSON text or, when MyApplication reports no
 * network, a locally built object with Code 500. onPostExecute parses such text, branches on Code,
 * and calls the listener set through setListener, which must be registered before the task
 * finishes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

//获取商圈活动
public class GetBusinessActivityTask extends BaseTask {
	private Context context;
	private GetBusinessActivityListener listener;
	/**
	 * Appended to the fixed host in doInBackground to form the request URI; no query parameters
	 * are added.
	 */
	private String name = "/ESS/EA/GetBusinessActivity";

	public GetBusinessActivityTask(Context mContext) {
		super(mContext);
		this.context = mContext;
	}
	
	public void setListener(GetBusinessActivityListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(context)) {
			String uri = "https://api.transit.example" + name;
			result = Utils.getSSL(uri);
		}
		else {
			// Offline, a server-shaped error is synthesized so onPostExecute has one parsing path;
			// its Message is the exact text onPostExecute compares against.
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
	protected void onPostExecute(String result){
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		try {
			
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			map.put("code", code);
			if (code == 200) {
				
				JSONObject dataObject = object.optJSONObject("Data");
				// On Code 200 the map gets Name, BeginTime, EndTime and Url from Data as strings,
				// keeping the server's key names; this task adds no list key.
				map.put("Name", dataObject.optString("Name"));
				map.put("BeginTime", dataObject.optString("BeginTime"));
				map.put("EndTime", dataObject.optString("EndTime"));
				map.put("Url", dataObject.optString("Url"));
			}
			else if (code == 500) {
				String msg = object.getString("Message");
				// A matching message means the failure came from doInBackground, so only a toast
				// is shown and the map holds just code.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(context, "请检查网络");
				}
				else {
					map.put("message", msg);
				}
			}
			else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(context, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(context);
			}
			else {
				String message = object.getString("Message");
				ToastUtils.showToast(context, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try block, so the listener is called on every path; if parsing throws
		// JSONException it receives the map as filled so far, e.g. an empty map for unparsable
		// text.
		listener.onGetBusinessActivity(map);
	}
	
	public interface GetBusinessActivityListener {
		public void onGetBusinessActivity(HashMap<String, Object> map);
	}
}
