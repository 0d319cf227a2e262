/*
 * Downloads the list of metro lines and passes the id and name of each to a listener.
 * doInBackground sends a GET to the GetLineList endpoint, or builds a code-500 offline body when
 * the network is unavailable. onPostExecute parses that text into a map with "code" and "list",
 * plus "Count" on 200 or "message" otherwise. The listener from setListener receives the map once
 * parsing ends.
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

public class GetLineListTask extends BaseTask {
	private Context mContext;
	private OnGetLineListListener listener;
	public GetLineListTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	private String name = "/SWMS/SLIM/GetLineList?";
	
	public interface OnGetLineListListener{
		public void onGetLineList(HashMap<String, Object> map);
	}

	public void setListener(OnGetLineListListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result;
		if(MyApplication.isNetworkAvailable(mContext)){
			String uri = "https://api.metro.example" + name;
			// No params are read; the URL is fixed, with no query values.
			result = Utils.getSSL(uri);
		}else{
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
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if(code == 200){
				JSONObject dataObject = object.optJSONObject("Data");
				int Count = dataObject.optInt("Count");
				dataObject.optInt("HasElse");
				// Count is copied as the server reports it, not derived from the array length.
				map.put("Count", Count);
				JSONArray array = dataObject.optJSONArray("LineList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", name);
					list.add(oneMap);
				}
			}else if(code == 500){
				String msg = object.getString("Message");
				// For the locally built offline body only a toast is shown; any other 500 text
				// goes into the map instead.
				if(msg.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", msg);
				}
			}else if(code == 101){
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// This is put after the branch, so a parsed reply always reaches the listener with a
			// "list", which is empty unless the code was 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException, with a map that may lack "list".
		listener.onGetLineList(map);
	}

}
