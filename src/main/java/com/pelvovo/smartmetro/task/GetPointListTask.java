/*
 * Fetches a page of points of one type around a position and passes them to a listener.
 * doInBackground POSTs type, X, Y, R, count and lastid through CreateParams, or makes a local Code
 * 500 reply when offline. onPostExecute copies the reply's LastId, HasElse and Type into the map
 * and turns each PointList entry into a point map. Each point map carries its own type, distance
 * and phone from the reply.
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

public class GetPointListTask extends BaseTask {
	private Context mContext;
	private OnGetPointListListener listener;
	private String name = "/GIS/IPM/GetPointList?";
	public GetPointListTask(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetPointListListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String str;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String type = (String) params[0];
			String x = (String) params[1];
			String y = (String) params[2]; 
			String r = (String) params[3];
			int count = (Integer) params[4];
			int lastId = (Integer) params[5];
			String uri = "https://service.example" + name;
			// CreateParams receives alternating names and values, for example "count" then 20,
			// with the names passed exactly as written, including lower-case count and lastid.
			str = Utils.getSSLPost(uri, CreateParams("Type", type, "X", x, "Y", y, "R", r, "count", count, "lastid", lastId));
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
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				// LastId is copied as lastId and can be sent back as params[5] on a later call;
				// HasElse is copied as a Boolean under hasElse.
				int lastId = dataObject.optInt("LastId");
				Boolean hasElse = dataObject.optBoolean("HasElse");
				String type = dataObject.optString("Type");
				
				map.put("lastId", lastId);
				map.put("hasElse", hasElse);
				// The reply-level type is stored under "type", separate from each point's own
				// Type, which is read into type1 below.
				map.put("type", type);

				JSONArray array = dataObject.optJSONArray("PointList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					String type1 = oneJSON.optString("Type");
					String x = oneJSON.optString("X");
					String y = oneJSON.optString("Y");
					String coordType = oneJSON.optString("CoordType");
					String distance = oneJSON.optString("Distance");
					String showText = oneJSON.optString("ShowText");
					// Distance and Phone come from the reply here, unlike the by-ID tasks, which
					// fill them with fixed values.
					String phone = oneJSON.optString("Phone");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", name);
					oneMap.put("type", type1);
					oneMap.put("x", x);
					oneMap.put("y", y);
					oneMap.put("coordType", coordType);
					oneMap.put("distance", distance);
					oneMap.put("showText", showText);
					oneMap.put("phone", phone);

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
		listener.onGetPointList(map);
	}
	
	public interface OnGetPointListListener {
		public void onGetPointList(HashMap<String, Object> map);
	}
}
