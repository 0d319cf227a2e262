/*
 * Fetches the list of business districts and delivers it to a listener as a map with code, an
 * optional message and a list of per-district maps. doInBackground requests the endpoint in name
 * with no parameters, or fabricates a Code 500 JSON object when no network is available.
 * onPostExecute parses that text, builds the list only on Code 200, and always ends by calling the
 * listener set through setListener.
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

public class GetBusinessDistrictTask extends BaseTask {
	
	private OnBusinessDistrictListener listener;
	private String name = "/ESS/BCMS/GetBusinessDistrict";
	private Context mContext;
	
	public GetBusinessDistrictTask(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnBusinessDistrictListener mListener) {
		listener = mListener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://api.transit.example" + name;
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
	protected void onPostExecute(String result) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			resultMap.put("code", code);
			// Stored under list after the branches, so callers get an empty list for any code
			// other than 200.
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
			if (code == 200) {
				JSONObject jdata = object.optJSONObject("Data");
				JSONArray array = jdata.optJSONArray("BusinessDistricts");
				for(int i = 0; i < array.length(); i++) {
					JSONObject oneObject = array.optJSONObject(i);
					// Each district's Id, Name, Cover and Url are read as strings and stored under
					// lowercase keys; Id stays a string even if the server sends a number.
					String id = oneObject.optString("Id");
					String name = oneObject.optString("Name");
					String cover = oneObject.optString("Cover");
					String url = oneObject.optString("Url");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("name", name);
					map.put("cover", cover);
					map.put("url", url);
					tempList.add(map);
				}
			}
			else if (code == 500) {
				String msg = object.getString("Message");
				// The offline text produced by doInBackground triggers only a toast; other 500
				// messages are stored for the listener without a toast.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				else {
					resultMap.put("message", msg);
				}
			}
			else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				resultMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}
			else {
				String message = object.getString("Message");
				resultMap.put("message", message);
			}
			resultMap.put("list", tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on every path, including after a JSONException, so the listener may receive a
		// map without code or list.
		listener.onBusinessDistrict(resultMap);
	}
	
	public interface OnBusinessDistrictListener {
		public void onBusinessDistrict(HashMap<String,Object> resultMap);	
	}
}
