/*
 * Loads the point type dictionary and hands it to a listener as a list of type/name maps.
 * doInBackground sends a GET with no query fields, or makes a local Code 500 reply when offline.
 * onPostExecute fills the list only on Code 200 and otherwise applies the same toast, message and
 * login handling as the other point tasks.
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

public class GetPointDict extends BaseTask {
	private Context mContext;
	private OnGetPointDictListener listener;
	/**
	 * Nothing follows the "?" because this request takes no query fields.
	 */
	private String name = "/GIS/IPM/GetPointDict?";
	public GetPointDict(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetPointDictListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String str;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://service.example" + name;
			// Any params passed to the task are not read.
			str = Utils.getSSL(uri);
		} else {
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			str = object.toString();
		}
		return str;
	}
	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			// Put into the map after the branch, so error codes still deliver an empty list. Its
			// order follows the Data array: two entries give two maps in that order.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONArray array = object.optJSONArray("Data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String type = oneJSON.optString("Type");
					String name = oneJSON.optString("Name");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("type", type);
					oneMap.put("name", name);
					
					list.add(oneMap);
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetPointDict(map);
	}
	
	public interface OnGetPointDictListener {
		public void onGetPointDict(HashMap<String, Object> map);
	}
}
