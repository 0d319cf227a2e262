/*
 * Loads the user's mailing address list and gives it to a listener as a list of maps.
 * doInBackground posts to the endpoint with empty parameters, or fakes a Code 500 reply without
 * network. On code 200, onPostExecute reads each AddressList entry into a map of id, telephone,
 * detail address, receiver name and default flag. It handles error codes with toasts and a 101
 * login redirect before calling the listener.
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

/**
 * 获取邮寄地址列表
 *
 */
public class GetAddrListTask extends BaseTask {
	private Context mContext;
	/**
	 * This path has no trailing "?" because nothing is appended to the URL.
	 */
	private String name = "/ESS/SAM/GetAddrList";
	private OnGetAddrListListener listener;
	
	public GetAddrListTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface OnGetAddrListListener {
		public void onGetAddrList (HashMap<String, Object> map);
	}
	
	public void setListener (OnGetAddrListListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://api.transit.example" + name;
			// The request carries no arguments; only the empty CreateParams result is posted.
			result = Utils.getSSLPost(uri, CreateParams());
		}else {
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
			// The list starts empty so error replies still return an empty "list".
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				JSONArray array = dataObject.optJSONArray("AddressList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String Id = oneJSON.optString("Id");
					String Telephone = oneJSON.optString("Telephone");
					String detailAddress = oneJSON.optString("DetailAddress");
					String revName = oneJSON.optString("RevName");
					// optBoolean gives false when IsDefault is missing. The value is stored as a
					// Boolean object, so callers read "isDefault" as Boolean.
					Boolean isDefault = oneJSON.optBoolean("IsDefault");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", Id);
					oneMap.put("telephone", Telephone);
					oneMap.put("detailAddress", detailAddress);
					oneMap.put("revName", revName);
					oneMap.put("isDefault", isDefault);
					list.add(oneMap);
				}
			}else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else {
					map.put("message", msg);
				}
				
			}else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Putting "list" after the branch means a JSONException thrown above leaves it out of
			// the map.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.listener.onGetAddrList(map);
	}
}
