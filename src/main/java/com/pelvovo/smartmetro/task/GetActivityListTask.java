/*
 * Fetches one page of activity topics and gives it to a listener. doInBackground sends the page
 * size, last id and token as a GET query, or fakes a Code 500 reply when offline. On code 200,
 * onPostExecute stores the reply's LastId and turns each TopicList entry into a map in "list".
 * Error codes are toasted, and 101 redirects to login.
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
 * 获取活动列表
 *
 */
public class GetActivityListTask extends BaseTask {
	private Context mContext;
	private String name = "/CMS/TCM/GetActivityList?";
	private OnGetActivityListListener listener;
	public GetActivityListTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface OnGetActivityListListener {
		public void onGetActivityList (HashMap<String, Object> map);
	}
	
	public void setListener (OnGetActivityListListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params must be an Integer count, an Integer lastId and a String token in that order;
			// other types make the casts throw.
			Integer count = (Integer)params[0];
			Integer lastId = (Integer)params[1];
			String token = (String)params[2];
			
			String uri = "https://api.transit.example" + name;
			// For example, count 10, lastId 0 and token "abc" give
			// GetActivityList?Count=10&LastId=0&Token=abc. None of the values is encoded, and a
			// null Integer appears as the text "null".
			uri += "Count=" + count;
			uri += "&LastId=" + lastId;
			uri += "&Token=" + token;
			result = Utils.getSSL(uri);
		}else {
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
				// The LastId from the reply is passed on as "lastId", or 0 if it is missing.
				map.put("lastId", dataObject.optInt("LastId"));
				
				JSONArray array = dataObject.optJSONArray("TopicList");
				// Each topic becomes a map of id, title, introduction, image and url. ID is read
				// as a string even when the server sends a number.
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("ID");
					String title = oneJSON.optString("Title");
					String introduction = oneJSON.optString("Introduction");
					String image = oneJSON.optString("Image");
					String url = oneJSON.optString("Url");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("title", title);
					oneMap.put("introduction", introduction);
					oneMap.put("image", image);
					oneMap.put("url", url);
					
					list.add(oneMap);
				}
			}else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else {
					map.put("message", msg);
				}
				
			}else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			
			// "list" is added for every parsed reply, and stays empty for error codes.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.listener.onGetActivityList(map);
	}
}
