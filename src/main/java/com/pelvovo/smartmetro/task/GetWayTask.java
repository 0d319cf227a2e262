/*
 * Fetches one record by ID and flattens it for an OnGetWayListener. The record holds a name,
 * summer and winter first and last times, a StartWay value and a station list. doInBackground
 * posts the ID, or fakes a Code 500 reply when offline; onPostExecute parses the reply. The
 * record's fields go into the top-level map next to "code", and the stations go under "list".
 * Error codes toast, store the message or open login, and the listener is called on every path
 * that reaches the end of the method.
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

public class GetWayTask extends BaseTask {

	@Override
	protected void onPostExecute(String result) {
		// Built before the try so a parse failure still reaches the listener; an unparsable reply
		// leaves it empty with no "code".
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int Code = jsonObject.optInt("Code");

			List<HashMap<String, Object>> stationlist = new ArrayList<HashMap<String, Object>>();
			map.put("code", Code);
			// On success the Data fields are stored beside "code" in the same map, so the caller
			// reads "name", "startWay" and the others directly from it.
			if (Code == 200) {
				JSONObject objJSONObject = jsonObject.optJSONObject("Data");
				String id = objJSONObject.optString("ID");
				String name = objJSONObject.optString("Name");
				String summerFirstTime = objJSONObject.optString("SummerFirstTime");
				String summerLastTime = objJSONObject.optString("SummerLastTime");
				String winterFirstTime = objJSONObject.optString("WinterFirstTime");
				String winterLastTime = objJSONObject.optString("WinterLastTime");
				String startWay = objJSONObject.optString("StartWay");
				map.put("id", id);
				map.put("name", name);
				map.put("summerFirstTime", summerFirstTime);
				map.put("summerLastTime", summerLastTime);
				map.put("winterFirstTime", winterFirstTime);
				map.put("winterLastTime", winterLastTime);
				map.put("startWay", startWay);
				JSONArray objArray = objJSONObject.optJSONArray("StationList");
				// Each station becomes a two-key map {"id", "name"}, kept in StationList order.
				for (int i = 0; i < objArray.length(); i++) {
					JSONObject oneJSON = objArray.optJSONObject(i);
					String stationId = oneJSON.optString("ID");
					String stationName = oneJSON.optString("Name");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", stationId);
					oneMap.put("name", stationName);
					stationlist.add(oneMap);
				}
			} else if (Code == 500) {
				String msg = jsonObject.getString("Message");
				// Matches the text doInBackground writes offline: that case only toasts, while any
				// other 500 message is passed on under "message".
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (Code == 101) {
				String msg = jsonObject.getString("Message");
				// A fixed toast is shown, the message is kept, and MyApplication.jumpLogin sends
				// the user to login.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", msg);
				MyApplication.jumpLogin(mContext);
			} else {
				String msg = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, msg);
				map.put("message", msg);
			}
			// Added for every code, so non-200 replies carry an empty station list.
			map.put("list", stationlist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetWay(map);
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params[0] must be the ID as a String.
			String ID = (String) params[0];
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append("https://api.transit.example");
			sbUrl.append(name);
			// The ID is sent twice: appended to the URL query and, through CreateParams, in the
			// body passed to Utils.getSSLPost.
			sbUrl.append("&ID=" + ID);

			String url = sbUrl.toString();
			result = Utils.getSSLPost(url, CreateParams("ID", ID));
		} else {
			// Without network no request is made; the fake 500 reply carries the offline text that
			// onPostExecute checks for.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("Code", 500);
				jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = jsonObject.toString();
		}
		return result;
	}

	public interface OnGetWayListener {
		void onGetWay(HashMap<String, Object> map);
	}

	private OnGetWayListener listener;

	public void setListener(OnGetWayListener listener) {
		this.listener = listener;
	}

	private Context mContext;

	public GetWayTask(Context context) {
		super(context);
		this.mContext = context;
	}

	private String name = "/SWMS/SLIM/GetWay?";

}
