/*
 * Fetches several points in one request and returns them to a listener as a list of flat maps.
 * doInBackground sends the IDS string and type as GET query fields, or makes a local Code 500
 * reply when offline. onPostExecute turns each Data entry into a map and puts the list under
 * "list" after handling the code. Error codes are handled as in the other point tasks, and the
 * list is then present but empty.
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

public class GetPointInfoListByIDsTask extends BaseTask{
	private Context mContext;
	private OnGetPointInfoListByIDsListener listener;
	private String name = "/GIS/IPM/GetPointInfoListByIDs?";
	public GetPointInfoListByIDsTask(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetPointInfoListByIDsListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String str;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String IDS = (String) params[0];
			String Type = (String) params[1];
			String uri = "https://service.example" + name;
			uri = uri.concat("IDS="+IDS);
			uri = uri.concat("&Type="+Type);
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
			// Created before the branch and put into the map after it, so listeners find "list"
			// unless parsing throws. Its order follows the Data array.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			if (code == 200) {
				JSONArray dataArray = object.optJSONArray("Data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject oneStation = dataArray.optJSONObject(i);
					String id = oneStation.optString("ID");
					String name = oneStation.optString("Name");
					String type = oneStation.optString("Type");
					String x = oneStation.optString("X");
					String y = oneStation.optString("Y");
					String coordType = oneStation.optString("CoordType");
					String showText = oneStation.optString("ShowText");
					
					HashMap<String, Object> stationMap = new HashMap<String, Object>();
					stationMap.put("id", id);
					stationMap.put("name", name);
					stationMap.put("type", type);
					stationMap.put("x", x);
					stationMap.put("y", y);
					stationMap.put("coordType", coordType);
					stationMap.put("showText", showText);
					
					// Each station gets a fixed distance of "0" and an empty phone, so it has the
					// same keys as a GetPointListTask item.
					stationMap.put("distance", "0");
					stationMap.put("phone", "");
					
					list.add(stationMap);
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
		listener.onGetPointInfoListByIDs(map);
	}
	
	public interface OnGetPointInfoListByIDsListener {
		public void onGetPointInfoListByIDs(HashMap<String, Object> map);
	}
}
