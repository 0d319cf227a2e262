/*
 * Requests route details between two stations on a given line and reports them to a listener as
 * one flat map plus a station list. doInBackground posts the start station, end station and line
 * IDs. When offline it builds a local Code 500 reply instead. onPostExecute parses whichever
 * string it gets and calls the listener given through setListener once.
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

public class GetPathLineApiInfoTask extends BaseTask{

	private String name = "/SWMS/SSIM/GetPathLineApiInfo?";
	private OnGetPathLineApiInfoListener listener;
	private Context mContext;

	public GetPathLineApiInfoTask(Context context) {
		super(context);
		mContext = context;
	}

	public interface OnGetPathLineApiInfoListener {
		public void onGetPathLineApiInfo(HashMap<String, Object> result);
	}

	public void setListener(OnGetPathLineApiInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;

		if (MyApplication.isNetworkAvailable(mContext)) {
			// params must be three Strings in the order start station, end station, line; they are
			// sent as startStationID, endStationID and lineID.
			String startstationid = (String) params[0];
			String endstationid = (String) params[1];
			String lineid = (String) params[2];
			String uri = "https://app.subway.example" + name;
			result = Utils.getSSLPost(uri, CreateParams("startStationID", startstationid, "endStationID", endstationid, "lineID", lineid));
		} else {
			// The offline reply mirrors the server's Code/Message shape, so the code 500 branch
			// below handles it.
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
			// On success the route summary fields are copied as text to the top level of the map.
			// Each StationList entry becomes one map in "list", in server order.
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				String LineNo = dataObject.optString("LineNo");
				String PathName = dataObject.optString("PathName");
				String Price = dataObject.optString("Price");
				String PathCount = dataObject.optString("PathCount");
				String Path = dataObject.optString("Path");
				String Change = dataObject.optString("Change");
				String Distance = dataObject.optString("Distance");
				String Time = dataObject.optString("Time");
				map.put("lineNo", LineNo);
				map.put("pathName", PathName);
				map.put("price", Price);
				map.put("pathCount", PathCount);
				map.put("path", Path);
				map.put("change", Change);
				map.put("distance", Distance);
				map.put("time", Time);

				JSONArray array = dataObject.optJSONArray("StationList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("ID");
					String Name = oneJSON.optString("Name");
					String TypeName = oneJSON.optString("TypeName");
					String HandTime = oneJSON.optString("HandTime");
					String EndTime = oneJSON.optString("EndTime");
					String Way = oneJSON.optString("Way");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", Name);
					oneMap.put("typeName", TypeName);
					oneMap.put("handTime", HandTime);
					oneMap.put("endTime", EndTime);
					oneMap.put("way", Way);
					list.add(oneMap);
				}

			} else if (code == 500) {
				// The built-in offline text only produces a toast; any other 500 message is passed
				// on in "message" without a toast.
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				// Shows a fixed login-expired text, passes the server message on, then calls
				// MyApplication.jumpLogin.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				 MyApplication.jumpLogin(mContext);
			}else {
				// Unlike the orders task, other codes here also toast the server message.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// "list" is present for every parsed reply and is empty unless the code is 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached even when parsing throws, with whatever the map held at that point.
		listener.onGetPathLineApiInfo(map);
	}
}
