/*
 * Searches for car parks around a point and returns them to a listener as a list of maps. The
 * caller passes X, Y and a radius as execute arguments, which doInBackground appends as query
 * pairs; without network it returns a synthesized Code 500 JSON text. onPostExecute parses the
 * response, maps each entry of Data.CarParkList to string fields on Code 200, and otherwise toasts
 * or stores the server message before calling the listener.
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

//查找附近停车场
public class GetCarParkListTask extends BaseTask {
	private Context mContext;
	private OnGetCarParkListListener listener;
	/**
	 * Ends in a question mark so the X pair can be appended without a separator; later pairs start
	 * with an ampersand.
	 */
	private String name = "/GIS/CPIM/GetCarParkList?";
	
	public GetCarParkListTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnGetCarParkListListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Three String arguments are expected in order X, Y, R; e.g. 120.1, 30.2 and 500 yield
			// a query of X=120.1&Y=30.2&R=500. They are read only when the network is available.
			String x = (String) params[0];
			String y = (String) params[1];
			String r = (String) params[2];
			String uri = "https://api.transit.example" + name;
			uri = uri.concat("X="+x);
			uri = uri.concat("&Y="+y);
			uri = uri.concat("&R="+r);
			result = Utils.getSSL(uri);
		}
		else {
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
	protected void onPostExecute(String result){
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		try {
			
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				
				JSONObject dataObject = object.optJSONObject("Data");
				int lastId = dataObject.optInt("LastId");
				JSONArray array = dataObject.optJSONArray("CarParkList");
				for(int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					// Every field, counts included, is copied with optString, so parkingNumber and
					// availableNumber reach callers as strings.
					String id = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					String x = oneJSON.optString("X");
					String y = oneJSON.optString("Y");
					String coordType = oneJSON.optString("CoordType");
					String distance = oneJSON.optString("Distance");
					String parkingNumber = oneJSON.optString("ParkingNumber");
					String availableNumber = oneJSON.optString("AvailableNumber");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", name);
					oneMap.put("x", x);
					oneMap.put("y", y);
					oneMap.put("coordType", coordType);
					oneMap.put("distance", distance);
					oneMap.put("parkingNumber", parkingNumber);
					oneMap.put("availableNumber", availableNumber);
					list.add(oneMap);
				}
			}
			else if (code == 500) {
				String msg = object.getString("Message");
				// The offline text from doInBackground leads only to a toast; any other 500
				// message is stored under message without a toast.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				else {
					map.put("message", msg);
				}
			}
			else if (code == 101) {
				String message = object.getString("Message");
				// Shows fixed toast text, stores the server message, then calls
				// MyApplication.jumpLogin.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}
			else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Stored after the branches, so the list key exists on every non-throwing path and is
			// empty unless Code is 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after the catch as well, so a JSONException still delivers the partly filled
		// map.
		listener.onGetCarParkList(map);
	}
	public interface OnGetCarParkListListener {
		public void onGetCarParkList(HashMap<String,Object> map);
	}
}
