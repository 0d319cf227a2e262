/*
 * Loads the cities of one province and passes them to an OnGetCityListener as a map.
 * doInBackground posts the province id to the GetCity endpoint, or builds a local Code 500 reply
 * when the device is offline. onPostExecute parses either reply, fills "code", "list" and
 * sometimes "message", and shows toasts for error codes.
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

public class GetCityTask extends BaseTask {
	private OnGetCityListener listener;
	private Context mContext;
	private String name = "/ESS/SAM/GetCity?";

	public void setListener(OnGetCityListener listener) {
		this.listener = listener;
	}

	public GetCityTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String ProvinceId = (String) params[0];
			String uri = "https://api.transit.example" + name;
			// The province id is sent as the single body parameter "ProvinceId"; params[0] must be
			// a String.
			result = Utils.getSSLPost(uri,
					CreateParams("ProvinceId", ProvinceId));
		} else {
			// The offline reply has the same Code/Message shape as a server response, so
			// onPostExecute handles both paths in one place.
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
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				JSONArray array = dataObject.optJSONArray("Items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String CityID = oneJSON.optString("CityID");
					String CityName = oneJSON.optString("CityName");
					String ZipCode = oneJSON.optString("ZipCode");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("cityID", CityID);
					oneMap.put("cityName", CityName);
					oneMap.put("zipCode", ZipCode);
					list.add(oneMap);
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				// Only the exact offline message triggers a toast and leaves "message" unset; any
				// other 500 message reaches the listener without a toast.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				// Code 101 stores the server message, shows a login-expired toast and calls
				// MyApplication.jumpLogin.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// This is put after the branches, so every code other than 200 still yields an empty
			// "list". If getString finds no Message, the JSONException skips this line and the map
			// holds only "code".
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetCity(map);
	}

	public interface OnGetCityListener {
		void onGetCity(HashMap<String, Object> map);
	}

}
