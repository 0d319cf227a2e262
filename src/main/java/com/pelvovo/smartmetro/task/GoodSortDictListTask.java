/*
 * Fetches a goods sort dictionary and converts its three-level tree of ID/Value entries into
 * nested HashMaps for an OnGoodSortDictListListener. doInBackground makes a parameterless GET, or
 * returns a fake Code 500 reply when offline. onPostExecute walks Data.Items and the Items array
 * inside each entry to build "list". It handles error codes with toasts, a "message" entry or a
 * jump to login, and then calls the listener.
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

public class GoodSortDictListTask extends BaseTask {

	@Override
	protected void onPostExecute(String result) {
		// Created outside the try so the listener still receives it when parsing fails; an
		// unparsable reply leaves it empty.
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			JSONObject jsonObject = new JSONObject(result);
			int Code = jsonObject.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", Code);
			if (Code == 200) {
				JSONObject objJSONObject = jsonObject.optJSONObject("Data");
				// Data.Items holds the first level; each entry's own Items holds its children.
				// Only three levels are read, and any Items below the third level are ignored.
				JSONArray firstArray = objJSONObject.optJSONArray("Items");
				for (int i = 0; i < firstArray.length(); i++) {
					JSONObject oneJSON = firstArray.optJSONObject(i);
					String firstID = oneJSON.optString("ID");
					String firstValue = oneJSON.optString("Value");
					JSONArray firstValueArray = oneJSON.optJSONArray("Items");
					List<HashMap<String, Object>> second = new ArrayList<HashMap<String, Object>>();
					// The null checks give a node without Items an empty "items" list instead of
					// an exception; third-level maps have no "items" key at all.
					if (firstValueArray != null) {
						for (int j = 0; j < firstValueArray.length(); j++) {
							JSONObject secJSON = firstValueArray.optJSONObject(j);
							String secID = secJSON.optString("ID");
							String secValue = secJSON.optString("Value");
							List<HashMap<String, Object>> third = new ArrayList<HashMap<String, Object>>();
							JSONArray secValueArray = secJSON.optJSONArray("Items");
							if (secValueArray != null) {
								for (int k = 0; k < secValueArray.length(); k++) {
									JSONObject thirdJSON = secValueArray.optJSONObject(k);
									String thirdID = thirdJSON.optString("ID");
									String thirdValue = thirdJSON.optString("Value");
									HashMap<String, Object> threeMap = new HashMap<String, Object>();
									threeMap.put("id", thirdID);
									threeMap.put("value", thirdValue);
									third.add(threeMap);
								}
							}
							// Every first- and second-level node becomes {id, value, items}. For
							// example, Items [{ID:"1", Value:"A", Items:[{ID:"2", Value:"B"}]}]
							// gives [{id "1", value "A", items [{id "2", value "B", items []}]}].
							HashMap<String, Object> secMap = new HashMap<String, Object>();
							secMap.put("id", secID);
							secMap.put("value", secValue);
							secMap.put("items", third);
							second.add(secMap);
						}
					}
					HashMap<String, Object> firstMap = new HashMap<String, Object>();
					firstMap.put("id", firstID);
					firstMap.put("value", firstValue);
					firstMap.put("items", second);
					list.add(firstMap);
				}

			} else if (Code == 500) {
				String msg = jsonObject.getString("Message");
				// Matches the offline text from doInBackground, so that case only toasts, while
				// other 500 text goes under "message".
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (Code == 101) {
				String msg = jsonObject.getString("Message");
				// A fixed toast is shown, the message is kept, and MyApplication.jumpLogin runs.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", msg);
				MyApplication.jumpLogin(mContext);
			} else {
				String msg = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, msg);
				map.put("message", msg);
			}
			// Added for every code, so error replies carry an empty list; it is absent only if a
			// JSONException interrupts the try.
			map.put("list", list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called after the try, so it runs even after a caught JSONException; the listener must be
		// set before the task completes.
		listener.onGoodSortDictList(map);
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// No parameters are sent; the URL is just host plus name.
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append("https://api.transit.example");
			sbUrl.append(name);

			String url = sbUrl.toString();
			result = Utils.getSSL(url);
		} else {
			// Offline, a Code 500 reply with the offline text stands in for the server response,
			// so onPostExecute uses its normal 500 branch.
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

	public interface OnGoodSortDictListListener {
		void onGoodSortDictList(HashMap<String, Object> map);
	}

	private OnGoodSortDictListListener listener;

	public void setListener(OnGoodSortDictListListener listener) {
		this.listener = listener;
	}

	/**
	 * Used for the network check, toasts and the login jump.
	 */
	private Context mContext;

	public GoodSortDictListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	private String name = "/CCS/DM/GoodSortDictList?";
}
