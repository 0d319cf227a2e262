/*
 * Fetches one page of FM entries and hands them to a listener as a map. doInBackground either
 * calls the GetFMList endpoint through Utils.getSSL or, when offline, builds a local JSON reply
 * with Code 500, so both paths give a string of the same shape. onPostExecute parses such a
 * string, turns each FMList item into a small map and applies the shared code handling. It then
 * calls the listener, which must be set with setListener before the task runs.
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

public class GetFMListTask extends BaseTask {

	private Context mContext;
	/**
	 * The path ends with '?', so the first query parameter below is appended without a leading
	 * '&'.
	 */
	private String name = "/UMS/FM/GetFMList?";
	private OnGetFMListListener listener;

	public GetFMListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	public interface OnGetFMListListener {
		public void onGetFMList(HashMap<String, Object> map);
	}

	public void setListener(OnGetFMListListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params must hold, in order, an Integer count, an Integer last id, a String token and
			// a String device number; any other type fails the cast.
			Integer count = (Integer) params[0];
			Integer lastId = (Integer) params[1];
			String token = (String) params[2];
			String DeviceNo = (String) params[3];
			String uri = "https://api.transit.example" + name;
			// With count 10 and lastId 0 the URL becomes
			// .../UMS/FM/GetFMList?Count=10&LastId=0&Token=<token>&DeviceNo=<device>.
			uri = uri.concat("Count=" + count);
			uri = uri.concat("&LastId=" + lastId);
			uri = uri.concat("&Token=" + token);
			uri = uri.concat("&DeviceNo=" + DeviceNo);
			result = Utils.getSSL(uri);
		} else {
			// The locally built reply carries a fixed Message, which onPostExecute uses to tell it
			// apart from a 500 sent by the server.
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
			// Unlike the other list tasks here, HasElse and LastId are read from the top level
			// rather than from Data, and they are stored for every code.
			Boolean hasElse = object.optBoolean("HasElse");
			int LastId = object.optInt("LastId");
			map.put("hasElse", hasElse);
			map.put("lastId", LastId);
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				JSONArray array = dataObject.optJSONArray("FMList");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject oneJSON = array.optJSONObject(i);
						String CreateTime = oneJSON.optString("CreateTime");
						String Name = oneJSON.optString("Name");
						String Content = oneJSON.optString("Content");
						String Type = oneJSON.optString("Type");
						HashMap<String, Object> oneMap = new HashMap<String, Object>();
						oneMap.put("createTime", CreateTime);
						oneMap.put("name", Name);
						oneMap.put("content", Content);
						oneMap.put("type", Type);
						list.add(oneMap);
					}
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				// The offline reply only raises a toast and adds no "message" key; any other 500
				// message is passed on without a toast.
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
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// This is reached only when parsing succeeds; after a JSONException the listener still
			// gets the map, holding only the keys put before the failure and no "list".
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetFMList(map);
	}

}
