/*
 * Fetches the districts of a city and passes them to an OnGetDistrictListener. The city id is
 * posted to the GetDistrict endpoint. onPostExecute maps each entry of Data.Items to districtID
 * and districtName and handles errors as the city lookup does: an offline toast, a login redirect
 * on 101, and a server-message toast otherwise.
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

public class GetDistrictTask extends BaseTask {
	private OnGetDistrictListener listener;
	private Context mContext;
	private String name = "/ESS/SAM/GetDistrict?";

	public void setListener(OnGetDistrictListener listener) {
		this.listener = listener;
	}

	public GetDistrictTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String CityId = (String) params[0];
			String uri = "https://api.transit.example" + name;
			// The body key is lowercase "cityid", unlike the "ProvinceId" key of the city lookup;
			// params[0] must be a String.
			result = Utils.getSSLPost(uri, CreateParams("cityid", CityId));
		} else {
			// This reply is built locally when no network is available, so onPostExecute can read
			// it like a server reply with Code 500.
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
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				// Data and Items are read without null checks, so a 200 reply is expected to
				// include both.
				JSONArray array = dataObject.optJSONArray("Items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String DistrictID = oneJSON.optString("DistrictID");
					String DistrictName = oneJSON.optString("DistrictName");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("districtID", DistrictID);
					oneMap.put("districtName", DistrictName);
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
			// This key is present for every code once the reply parses, and the list is empty
			// unless the code was 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetDistrict(map);
	}

	public interface OnGetDistrictListener {
		void onGetDistrict(HashMap<String, Object> map);
	}

}
