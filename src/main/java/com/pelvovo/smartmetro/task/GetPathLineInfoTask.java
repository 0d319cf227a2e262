/*
 * Looks up a route between two stations and reports price, transfer and timing data plus one map
 * per line segment to a listener. Unlike the path-line API task, it sends a GET with the IDs in
 * the query string. When offline, doInBackground builds a local Code 500 reply instead.
 * onPostExecute parses whichever string it gets and calls the listener once.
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

public class GetPathLineInfoTask extends BaseTask {

	private String name = "/SWMS/SSIM/GetPathLineInfo2?";
	private OnNewsListListener listener;
	private Context mContext;

	public GetPathLineInfoTask(Context context) {
		super(context);
		mContext = context;
	}

	public interface OnNewsListListener {
		public void onNewsList(HashMap<String, Object> result);
	}

	public void setListener(OnNewsListListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// The IDs are converted with toString rather than cast, so any non-null object can be
			// passed.
			String startstationid = params[0].toString();
			String endstationid = params[1].toString();
			String uri = "https://app.subway.example" + name;
			// name already ends in "?", so the IDs form the query string; IDs 12 and 34 give
			// .../GetPathLineInfo2?startStationID=12&endStationID=34.
			uri = uri.concat("startStationID=" + startstationid);
			uri = uri.concat("&endStationID=" + endstationid);
			result = Utils.getSSL(uri);
		} else {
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
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			resultMap.put("code", code);
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				// Price, path count, change and cost time are read with optInt, so absent or
				// non-numeric values become its fallback; distance stays text.
				resultMap.put("price", dataObject.optInt("Price"));
				resultMap.put("pathcount", dataObject.optInt("PathCount"));
				resultMap.put("change", dataObject.optInt("Change"));
				resultMap.put("distance", dataObject.optString("Distance"));
				resultMap.put("costtime", dataObject.optInt("CostTime"));
				JSONArray array = dataObject.optJSONArray("PathInfos");
				// Each PathInfos entry becomes one segment map in tempList, with lower-case keys,
				// in server order.
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneObject = array.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("costtime", oneObject.optInt("CostTime"));
					map.put("lineno", oneObject.optInt("LineNO"));
					map.put("way", oneObject.optString("Way"));
                    map.put("startstation", oneObject.optString("StartStation"));
                    map.put("startstationenglishname", oneObject.optString("StartStationEnglishName"));
                    map.put("endstation", oneObject.optString("EndStation"));
                    map.put("endstationenglishname", oneObject.optString("EndStationEnglishName"));
                    map.put("startstationid", oneObject.optString("StartStationId"));
                    map.put("endstationid", oneObject.optString("EndStationId"));
					tempList.add(map);
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					resultMap.put("message", msg);
				}
			} else if (code == 250 || code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				resultMap.put("message", message);
				 MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				resultMap.put("message", message);
			}
			// "list" is present for every parsed reply and is empty unless the code is 200.
			resultMap.put("list", tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached even when parsing throws, with whatever resultMap held at that point.
		listener.onNewsList(resultMap);
	}
}
