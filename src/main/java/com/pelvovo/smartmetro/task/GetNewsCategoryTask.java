/*
 * Fetches the news category list and passes it to a listener as id/name maps. doInBackground calls
 * the endpoint with no query. When offline it returns a local Code 500 check-network reply.
 * onPostExecute reads the Data array on success, toasts or jumps to login for error codes, and
 * always calls the listener, which must be set beforehand.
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
 * 获取新闻列表类别
 */
public class GetNewsCategoryTask extends BaseTask {

	private Context mContext;
	/**
	 * No trailing "?" here, because this request carries no parameters.
	 */
	private String name = "/CMS/TCM/GetNewsCategory";
	private OnNewsCategoryListener listener;

	public void setListener(OnNewsCategoryListener listener) {
		this.listener = listener;
	}

	public interface OnNewsCategoryListener {
		public void onNewsCategory(HashMap<String, Object> map);
	}

	public GetNewsCategoryTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://app.transit-api.example" + name;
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
			int code = object.optInt("Code");// 请求结果
			resultMap.put("code", code);
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			if (code == 200) {
				// Data is an array here, not an object; each element yields one map with "id" and
				// "name", read with optString so absent values become empty strings.
				JSONArray array = object.optJSONArray("Data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneObject = array.optJSONObject(i);
					String id = oneObject.optString("Id");// 类别id
					// This local name hides the endpoint field only inside the loop.
					String name = oneObject.optString("Name");// 类别名称
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("name", name);
					tempList.add(map);
				}
			} else if (code == 500) {// 网络请求错误
				String msg = object.getString("Message");
				// The local offline reply is only toasted; a server 500 keeps its message in the
				// map for the caller.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					resultMap.put("message", msg);
				}
			} else if (code == 101) {// 授权失败
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				resultMap.put("message", message);
				// Code 101 both stores the server's message and opens the login screen after the
				// expiry toast.
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				resultMap.put("message", message);
			}
			// "list" is empty for every non-200 code, so callers can read it without a code check
			// whenever parsing succeeded.
			resultMap.put("list", tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onNewsCategory(resultMap);
	}

}
