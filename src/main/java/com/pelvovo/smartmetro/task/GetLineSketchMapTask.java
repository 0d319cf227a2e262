/*
 * Fetches the station positions of a line's sketch map and passes them to a listener.
 * doInBackground posts the ID from params[0] to GetLineSketchMap, or returns a code-500 offline
 * body when there is no network. onPostExecute reads Data.StationSketchMapList into a list of maps
 * with id, name, x, y and lineNos. Unlike the sibling tasks, the 500 branch here records the
 * message even when it is the offline one.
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

public class GetLineSketchMapTask extends BaseTask {
	private Context mContext;
	private String name = "/SWMS/SLIM/GetLineSketchMap?";
	private OnGetLineSketchMapListener listener;

	public interface OnGetLineSketchMapListener{
		public void onGetLineSketchMap(HashMap<String, Object> map);
	}
	
	public void setListener(OnGetLineSketchMapListener listener){
		this.listener = listener;
	}
	public GetLineSketchMapTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result;
		if(MyApplication.isNetworkAvailable(mContext)){
			// params[0] must be a String; it is posted under ID.
			String ID = (String)params[0];
			String uri = "https://api.metro.example" + name;
			result = Utils.getSSLPost(uri, CreateParams("ID", ID));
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
				JSONArray array = dataObject.optJSONArray("StationSketchMapList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("ID");
					String name = oneJSON.optString("Name");
					// X and Y stay as the raw strings the server sent, so callers needing numbers
					// have to parse them.
					String x = oneJSON.optString("X");
					String y = oneJSON.optString("Y");
					// The JSON key is spelled LineNOs with a capital O, while the map key is
					// lineNos. The value is kept as one string and is not split.
					String lineNos = oneJSON.optString("LineNOs");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", name);
					oneMap.put("x", x);
					oneMap.put("y", y);
					oneMap.put("lineNos", lineNos);
					list.add(oneMap);
				}
			}else if(code == 500){
				// A 500 result reports the text it carries under "message". The toast appears
				// only when the text is the offline message.
				String message = object.getString("Message");
				if(message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}
				map.put("message", message);
			}else if(code == 101){
				String message = object.getString("Message");
				// On 101 a fixed toast is shown, the server message is stored, and the app is sent
				// to login before the listener runs.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Always set once the reply parses, so the listener gets an empty list for codes other
			// than 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException, with only the keys added before it.
		listener.onGetLineSketchMap(map);
	}

}
