/*
 * Sends a sign-check request and reports the result to an OnSignCheckListener as a map. With a
 * network, doInBackground posts to the endpoint. Without one, it builds a local reply holding Code
 * 500 and the offline message. onPostExecute reads either reply into the map and then calls the
 * listener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class SignCheckTask extends BaseTask {

	private OnSignCheckListener listener;
	private String name = "/UMS/UM/SignCheck?";
	private Context mContext;
	
	
	public SignCheckTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnSignCheckListener listener) {
		this.listener = listener;
	}

	public interface OnSignCheckListener {
		void onSignCheck(HashMap<String, Object> hashMap);
	}
	
	
	@Override
	protected String doInBackground(Object... params) {
		String json;
		if(MyApplication.isNetworkAvailable(mContext)){
			String id = (String) params[0];
			String token = (String) params[1];
			// The path is appended to the host, and the POST body comes from the base class's
			// CreateParams().
			String url = "https://api.metro-service.example" + name;
			json = Utils.getSSLPost(url, super.CreateParams());
		}else{
			// The offline reply copies the server's JSON shape, so onPostExecute handles both
			// replies the same way.
			JSONObject obj= new JSONObject(); 
			try {
				obj.put("Code", 500);
				obj.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = obj.toString();
		}
		return json;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(result);
			int code=obj.optInt("Code");
			JSONObject data=obj.optJSONObject("Data");
			hashMap.put("code", code);
			if(code==200){
				// Example: Data {AddScore:5, Score:120} gives the map {code=200, addscore=5,
				// score=120}.
				hashMap.put("addscore", data.optInt("AddScore"));
				hashMap.put("score", data.optInt("Score"));
			}else if(code==500){
				String message=obj.getString("Message");
				// The local offline reply is shown only as a toast, so the listener gets code 500
				// with no message key.
				if(message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					hashMap.put("message", message);
				}
			}else if(code==101){
				String message=obj.getString("Message");
				hashMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message=obj.getString("Message");
				hashMap.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This runs even after a JSONException, with whatever keys were stored before it, so
		// setListener must be called first.
		listener.onSignCheck(hashMap);
	}
}
