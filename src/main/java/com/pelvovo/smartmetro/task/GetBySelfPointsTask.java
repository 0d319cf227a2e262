/*
 * Looks up self-pickup points for one goods ID and passes them to a listener as a list of maps.
 * The goods ID arrives as the first execute argument and is appended to the query string; without
 * network, doInBackground returns a synthesized Code 500 JSON text instead. onPostExecute logs the
 * raw result, turns each entry of Data.Items into a map of strings, and reports code, an optional
 * message and the list.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.util.Log;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//获取自取点
public class GetBySelfPointsTask extends BaseTask {
	private Context mContext;
	private OnGetBySelfPointsListener listener;
	/**
	 * Ends in a question mark so doInBackground can append the first query pair directly.
	 */
	private String name = "/ESS/GIM/GetBySelfPoints?";

	public GetBySelfPointsTask(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetBySelfPointsListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params[0] must be a String or this cast throws; it is read only when the network is
			// available. E.g. goodsId 42 gives a URI ending in GetBySelfPoints?goodsId=42.
			String goodsId = (String) params[0];
			String uri = "https://api.transit.example" + name;
			uri = uri.concat("goodsId="+goodsId);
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
		// Logs the raw text under tag test before parsing, including the synthesized offline
		// response.
		Log.d("test", "task:"+result);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		try {
			
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				
				JSONObject dataObject = object.optJSONObject("Data");
				JSONArray array = dataObject.optJSONArray("Items");
				for(int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("Id");
					String name = oneJSON.optString("Name");
					// X and Y are kept as strings, not numbers, so callers must parse the
					// coordinates themselves.
					String x = oneJSON.optString("X");
					String y = oneJSON.optString("Y");
					String photo = oneJSON.optString("Photo");
					String description = oneJSON.optString("Description");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", name);
					oneMap.put("x", x);
					oneMap.put("y", y);
					oneMap.put("photo", photo);
					oneMap.put("description", description);
					list.add(oneMap);
				}
			}
			else if (code == 500) {
				String msg = object.getString("Message");
				// Matching the offline text from doInBackground means only a toast; the map then
				// holds code and an empty list.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				else {
					map.put("message", msg);
				}
			}
			else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}
			else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Placed after the branches so every non-throwing parse stores list, empty for codes
			// other than 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called even when parsing throws, with the map as filled up to that point.
		listener.onGetBySelfPoints(map);
	}
	public interface OnGetBySelfPointsListener {
		public void onGetBySelfPoints(HashMap<String,Object> map);
	}
	
}
