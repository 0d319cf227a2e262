/*
 * Posts a type, content text and name to the CreateFM endpoint and gives the Result string from
 * the reply to a listener in a map. If the network check fails, doInBackground builds a Code 500
 * reply so onPostExecute treats it like a server error. Because the catch block fills in code 500
 * when parsing fails first, the listener always receives a "code" key. setListener must be called
 * first.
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

public class CreateFMTask extends BaseTask {

	private Context mContext;
	private OnCreateFMListener listener;
    private String name = "/UMS/FM/CreateFM?";
	
	
	public CreateFMTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public interface OnCreateFMListener {
		public void onCreateFM(HashMap<String, Object> map);
	}
	
	public void setListener(OnCreateFMListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			new ArrayList<HashMap<String, Object>>();
			// Five positional String arguments are read; the POST carries type, content and name.
			String type = (String)arg0[0];
			String content = (String)arg0[1];
			String Name = (String)arg0[2];
			String Mobile = (String)arg0[3];
			String Email = (String)arg0[4];
			String uri = "https://api.smartmetro.example" + name;
			
			result = Utils.getSSLPost(uri,CreateParams("type",type,
					"content",content,"name",Name));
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
				// On Code 200 only Result is copied, under the lowercase key "result".
				String Result=Data.optString("Result");
				map.put("result", Result);
				break;
			case 500:
				String msg = object.getString("Message");
				// The offline text only toasts; any other 500 text is kept for the caller.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", msg);
				}
				break;
			case 101:
				String message = object.getString("Message");
				// Code 101 toasts a login-expired notice and calls MyApplication.jumpLogin.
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
			// Example: a reply of "abc" fails in the JSONObject constructor before any put, so the
			// map becomes {code=500}; if code was already stored it is kept.
			if (!map.containsKey("code")) {
				map.put("code", 500);
			}
		}
		listener.onCreateFM(map);
	}
}
