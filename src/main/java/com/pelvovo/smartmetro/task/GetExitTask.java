/*
 * Loads one exit record by id and reports its position plus four related lists to an
 * OnGetExitListener. doInBackground appends the id to the query and fetches it, or builds a Code
 * 500 reply when offline. onPostExecute copies ID, X, Y and CoordType into the top-level map and
 * converts LandmarkList, BusStationList, BikePointList and FacilityList into lists of id/name
 * maps. The four lists are put into the map after the code checks, so they are present, possibly
 * empty, whenever the reply parses.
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
 * 获取出入口
 */
public class GetExitTask extends BaseTask {
	/**
	 * onPostExecute uses this without a null check, so setListener must run before the task
	 * completes.
	 */
	private OnGetExitListener listener;
	private Context mContext;
	private String name = "/SWMS/SSIM/GetExit?";

	public void setListener(OnGetExitListener listener) {
		this.listener = listener;
	}

	public GetExitTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String id = (String) params[0];
			String uri = "https://api.transit.example" + name;
			// The template ends in "?", so id "7" gives ".../GetExit?&ID=7"; params[0] must be a
			// String.
			uri = uri.concat("&ID=" + id);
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
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> landmarkList = new ArrayList<HashMap<String, Object>>();//地标
			List<HashMap<String, Object>> busStationList = new ArrayList<HashMap<String, Object>>();//公交
			List<HashMap<String, Object>> bikePointList = new ArrayList<HashMap<String, Object>>();//自行车
			List<HashMap<String, Object>> facilityList = new ArrayList<HashMap<String, Object>>();//设施
			map.put("code", code);
			// Only this branch fills the position keys; error replies carry just "code", possibly
			// "message", and the four empty lists.
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				String id = dataObject.optString("ID");
				String x = dataObject.optString("X");
				String y = dataObject.optString("Y");
				String coordType = dataObject.optString("CoordType");
				map.put("id", id);
				map.put("x", x);
				map.put("y", y);
				map.put("coordType", coordType);
				JSONArray array = dataObject.optJSONArray("LandmarkList");//地标
				// All four arrays are read without null checks, so a 200 reply is expected to
				// include each of them; every element becomes a map with only "id" and "name".
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name);
					landmarkList.add(oneMap);
				}
				//公交
				JSONArray busarray = dataObject.optJSONArray("BusStationList");
				for (int i = 0; i < busarray.length(); i++) {
					JSONObject oneJSON = busarray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name);
					busStationList.add(oneMap);
				}
				//自行车
				JSONArray bikearray = dataObject.optJSONArray("BikePointList");
				for (int i = 0; i < bikearray.length(); i++) {
					JSONObject oneJSON = bikearray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name);
					bikePointList.add(oneMap);
				}
				//设施
				JSONArray faarray = dataObject.optJSONArray("FacilityList");
				for (int i = 0; i < faarray.length(); i++) {
					JSONObject oneJSON = faarray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name);
					facilityList.add(oneMap);
				}
			} else if (code == 500) {
				// A 500 whose message matches the offline text only shows a toast; any other 500
				// message goes into "message" without a toast.
				String msg = object.getString("Message");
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
			map.put("landmarkList", landmarkList);//地标
			map.put("busStationList", busStationList);//公交
			map.put("bikePointList", bikePointList);//自行车
			map.put("facilityList", facilityList);//设施
		} catch (JSONException e) {
			// A parse failure leaves the map holding whatever was added before it, and the
			// listener below is still called.
			e.printStackTrace();
		}
		listener.onGetExit(map);
	}

	public interface OnGetExitListener {
		void onGetExit(HashMap<String, Object> map);
	}
	
}
