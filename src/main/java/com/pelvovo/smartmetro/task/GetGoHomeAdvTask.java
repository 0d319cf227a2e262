/*
 * Fetches the ad subject list with a POST and hands the parsed result to a listener as a map.
 * doInBackground either calls the endpoint or, when the network check fails, builds a local reply
 * with the same JSON shape: Code 500 plus a fixed message. onPostExecute parses whichever string
 * it receives and branches on Code. A listener must be set before the task finishes, because
 * onPostExecute calls it without a check.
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
 * 获取动态广告
 */
public class GetGoHomeAdvTask extends BaseTask {
	private String name = "/ESS/GIM/GetGoHomeAdv?";
	private Context mContext;
	private OnGetGoHomeAdvListener listener;

	public GetGoHomeAdvTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnGetGoHomeAdvListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";

		if (MyApplication.isNetworkAvailable(mContext)) {

			String uri = "https://app.metro.example" + name;
			// The POST body comes from CreateParams called with no task-specific arguments.
			result = Utils.getSSLPost(uri, CreateParams());

		} else {// 网络不可用
			// The offline reply copies the server's shape, so onPostExecute needs only one parsing
			// path. Its message must match the text tested in the code-500 branch, or the toast is
			// not shown.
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
			// optInt gives 0 when Code is missing, which falls through to the final else branch
			// and its getString("Message").
			int code = object.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {

				JSONObject Data = object.optJSONObject("Data");
				// Both Data and SubjectList are null-checked, so a 200 reply without them gives an
				// empty list rather than an exception.
				JSONArray SubjectList = Data == null ? null : Data.optJSONArray("SubjectList");
				for (int i = 0; SubjectList != null && i < SubjectList.length(); i++) {
					JSONObject oneJSON = SubjectList.optJSONObject(i);
					String Name = oneJSON.optString("Name");
					String Description = oneJSON.optString("Description");
					String BeginTime = oneJSON.optString("BeginTime");
					String EndTime = oneJSON.optString("EndTime");
					String Type = oneJSON.optString("Type");
					String SubType = oneJSON.optString("SubType");
					String Picture = oneJSON.optString("Picture");
					String SendTime = oneJSON.optString("SendTime");
					String UpdateTime = oneJSON.optString("UpdateTime");
					String Url = oneJSON.optString("Url");
					String JumpType = oneJSON.optString("JumpType");
					String JumpJSON = oneJSON.optString("JumpJSON");
					// A missing or non-numeric size reads as 0.
					int Width = oneJSON.optInt("Width");
					int Height = oneJSON.optInt("Height");

					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("name", Name);
					oneMap.put("description", Description);
					oneMap.put("beginTime", BeginTime);
					oneMap.put("endTime", EndTime);
					oneMap.put("type", Type);
					oneMap.put("subType", SubType);
					oneMap.put("picture", Picture);
					oneMap.put("sendTime", SendTime);
					oneMap.put("updateTime", UpdateTime);
					oneMap.put("url", Url);
					oneMap.put("jumpType", JumpType);
					oneMap.put("jumpJSON", JumpJSON);
					oneMap.put("width", Width);
					oneMap.put("height", Height);
					list.add(oneMap);
				}

			} else if (code == 500) {
				String message = object.getString("Message");
				// The locally built offline reply only shows a toast and leaves "message" out of
				// the map. A server-sent 500 with any other text is passed to the listener
				// instead.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				// The toast text shows that 101 is treated as an expired login. After the toast,
				// MyApplication.jumpLogin is called with the same context.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// "list" is added for every Code, and it stays empty unless a 200 reply had items. If
			// a JSONException is thrown earlier, the map lacks "list", and it is fully empty if
			// result itself was not JSON.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached even after a parse failure, so the listener must cope with a partial or empty
		// map.
		listener.onGetGoHomeAdv(map);
	}

	/**
	 * 获取动态广告接口
	 * 
	 */
	public interface OnGetGoHomeAdvListener {
		public void onGetGoHomeAdv(HashMap<String, Object> map);
	}

}
