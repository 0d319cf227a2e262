/*
 * Fetches the app home-page advertisement list and gives it to a listener as a list of maps.
 * doInBackground posts to the endpoint with no parameters, or fakes a Code 500 reply when offline.
 * onPostExecute turns each SubjectList entry into a map with lower-camel keys and handles error
 * codes with toasts and a login redirect on 101. It puts the list in the result map next to "code"
 * before calling the listener.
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
 * App首页广告页面
 *
 */
public class GetAPPHomeAdvTask extends BaseTask {
	private Context mContext;
	private String name = "/CMS/TCM/GetAPPHomeAdv?";
	private OnGetAPPHomeAdvListener listener;
	
	public GetAPPHomeAdvTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface OnGetAPPHomeAdvListener {
		public void onGetAPPHomeAdv (HashMap<String, Object> map);
	}
	
	public void setListener (OnGetAPPHomeAdvListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			
			// The request takes no arguments; nothing is appended to the URL and CreateParams is
			// called empty.
			String uri = "https://api.transit.example" + name;
			result = Utils.getSSLPost(uri, CreateParams());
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
			// The list is created before the branch, so every parsed reply gets a "list" entry,
			// which stays empty unless the code is 200.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				JSONArray array = dataObject.optJSONArray("SubjectList");

				// Each entry becomes one map. String fields default to "" and Width and Height
				// default to 0 when absent. For example, {"Name":"A","Width":750} gives name "A",
				// width 750, height 0 and url "".
				for(int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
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
					// Width and Height are stored as int values, unlike the other fields, which
					// are all kept as strings.
					int width = oneJSON.optInt("Width");
					int height = oneJSON.optInt("Height");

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
					oneMap.put("width", width);
					oneMap.put("height", height);

					list.add(oneMap);
				}
				
			}else if (code == 500) {
				// This is the same 500 handling as the other tasks: the offline text is toasted,
				// and other text goes into "message".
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

			// If a JSONException is thrown earlier, for example when an error reply has no
			// "Message", this line is skipped and the map lacks "list".
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener is called even after a parse failure, possibly with an empty map.
		this.listener.onGetAPPHomeAdv(map);
	}
}
