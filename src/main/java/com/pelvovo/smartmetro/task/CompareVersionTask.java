/*
 * Asks an update server whether the given app version needs updating and returns the flag, update
 * size and list of newer file versions to a listener as a map. The request goes to a fixed update
 * host rather than the API base the other tasks use. Offline, a Code 500 reply is built locally so
 * onPostExecute takes the same path. Error codes get toasts and a "message" entry, and a parse
 * failure still calls the listener with whatever was stored.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompareVersionTask extends BaseTask {

	private Context mContext;
	private OnCompareVersionListener listener;
    private String name = "/SWMS/SSIM/update/CompareVersion?";
	
	
	public CompareVersionTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public interface OnCompareVersionListener {
		public void OnCompareVersion(HashMap<String, Object> map);
	}
	
	public void setListener(OnCompareVersionListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String Version = (String) arg0[0];
			// A full URL of its own is used here, and DeviceType is fixed to "android" next to the
			// caller's Version.
			String uri = "http://upgrade.smartmetro.example:10047/update/CompareVersion?";
			result = Utils.getSSLPost(uri,CreateParams("Version", Version,"DeviceType", "android"));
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
			// Created for every reply but filled and stored under "list" only when Code is 200.
			List<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			switch(code){
			case 200:
				JSONObject Data= object.getJSONObject("Data");
				
				map.put("NeedUpdate", Data.getBoolean("NeedUpdate"));
				map.put("UpdateSize", Data.getString("UpdateSize"));
				JSONArray array=Data.getJSONArray("UpdateVersionList");
				// Each UpdateVersionList entry becomes a one-key map {"filesVersion": ...}, in
				// array order; an empty array yields an empty list.
				for (int i = 0; i < array.length(); i++) {
					String FilesVersion = array.optJSONObject(i).optString("FilesVersion");
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("filesVersion", FilesVersion);
					list.add(item);
				}
				map.put("list", list);
				// This "Message" key, capital M, comes from inside Data and is separate from the
				// lowercase "message" used for error replies.
				if(Data.isNull("Message")){
					map.put("Message","");
				}else{
					map.put("Message", Data.getString("Message"));
				}
				break;
			case 500:
				String msg = object.getString("Message");
				// The offline text only shows a toast; other 500 texts go to the caller as
				// "message".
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
		}
		listener.OnCompareVersion(map);
	}
}
