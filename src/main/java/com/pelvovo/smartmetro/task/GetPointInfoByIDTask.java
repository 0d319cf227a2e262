/*
 * Fetches the basic record for a single point by ID and type and passes it to a listener as a flat
 * HashMap. doInBackground builds the GET query, or makes a local Code 500 reply when offline. On
 * Code 200, onPostExecute copies seven Data fields into the map; otherwise it toasts, stores a
 * message or jumps to login. It sends no token and builds no lists.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 * 根据id获取信息接口
 */
public class GetPointInfoByIDTask extends BaseTask {
	private Context mContext;
	private OnGetPointInfoByIDListener listener;
	private String name = "/GIS/IPM/GetPointInfoByID?";
	public GetPointInfoByIDTask(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetPointInfoByIDListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String str;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String id = (String) params[0];
			String type = (String) params[1];
			String uri = "https://service.example" + name;
			uri = uri.concat("ID="+id);
			uri = uri.concat("&Type="+type);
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
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				String ID = dataObject.optString("ID");
				String Name = dataObject.optString("Name");
				String Type = dataObject.optString("Type");
				String X = dataObject.optString("X");
				String Y = dataObject.optString("Y");
				String CoordType = dataObject.optString("CoordType");
				String ShowText = dataObject.optString("ShowText");
				
				map.put("id", ID);
				map.put("name", Name);
				map.put("type", Type);
				map.put("x", X);
				map.put("y", Y);
				map.put("coordType", CoordType);
				map.put("showText", ShowText);

				// A fixed distance of "0" and an empty phone give this map the same keys as each
				// point built by GetPointListTask, which reads both from its reply.
				map.put("distance", "0");
				map.put("phone", "");
				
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
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetPointInfoByID(map);
	}
	
	public interface OnGetPointInfoByIDListener {
		public void onGetPointInfoByID(HashMap<String, Object> map);
	}
}
