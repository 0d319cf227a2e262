/*
 * Fetches the metro lines with each line's stations, for a guest or signed-in device, and hands
 * them to a listener as nested maps. doInBackground either posts to the GetLine1 endpoint or, when
 * no network is available, builds a code-500 JSON body carrying the offline message, so
 * onPostExecute always parses one shape. onPostExecute turns the body into a map keyed by "code"
 * and, depending on the code, "LineList" or "message". It then calls the listener given to
 * setListener, which must be set before the task finishes.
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

public class GetLine1 extends BaseTask{
	private Context mContext;
	/**
	 * The trailing question mark lets the query parameters be concatenated straight onto the path.
	 */
	private String name = "/SWMS/SLIM/GetLine1?";
	private OnGetLine1Listener listener;
	public interface OnGetLine1Listener{
		public void onGetLine1(HashMap<String,Object> map);
	}
	public void setListener(OnGetLine1Listener listener){
		this.listener = listener;
	}
	public GetLine1(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result;
		if(MyApplication.isNetworkAvailable(mContext)){
			// params must hold three Strings in this order: guest flag, token, device number; for
			// example "1", "t", "d" gives .../GetLine1?IsGuest=1&Token=t&DeviceNo=d. The guest
			// flag is also sent again in the post body.
			String IsGuest = (String)params[0];
			String Token = (String)params[1];
			String DeviceNo = (String)params[2];
			String uri = "https://api.metro.example" + name;
			uri = uri.concat("IsGuest="+IsGuest);
			uri = uri.concat("&Token="+Token);
			uri = uri.concat("&DeviceNo="+DeviceNo);
			result = Utils.getSSLPost(uri,CreateParams("IsGuest", IsGuest));			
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
			List<HashMap<String, Object>> lineList = new ArrayList<HashMap<String, Object>>();
			int code = object.optInt("Code");
			map.put("code", code);
			// Only a 200 result adds "LineList"; every other code leaves that key absent, unlike
			// the sibling tasks, which always put a list.
			if(code == 200){
				JSONArray lineArray = object.optJSONArray("Data");
				for (int i = 0; i < lineArray.length(); i++) {
					JSONObject lineObject = lineArray.optJSONObject(i);
					String Id = lineObject.optString("ID");
					String Name = lineObject.optString("Name");
					String LineNo = lineObject.optString("LineNo");
					List<HashMap<String, Object>> stationList = new ArrayList<HashMap<String,Object>>();
					JSONArray stationArray = lineObject.optJSONArray("StationList");
					for (int j = 0; j < stationArray.length(); j++) {
						JSONObject stationObject = stationArray.optJSONObject(j);
						String stationId = stationObject.optString("ID");
						String stationName = stationObject.optString("Name");
						// The flag is stored as a boolean, not text, in each station map.
						boolean IsCollect = stationObject.optBoolean("IsCollect");
						HashMap<String, Object> stationMap = new HashMap<String, Object>();
						stationMap.put("Id", stationId);
						stationMap.put("Name", stationName);
						stationMap.put("IsCollect", IsCollect);
						stationList.add(stationMap);
					}
					HashMap<String , Object> lineMap = new HashMap<String, Object>();
					lineMap.put("Id", Id);
					lineMap.put("Name", Name);
					lineMap.put("LineNo", LineNo);
					lineMap.put("StationList", stationList);
					lineList.add(lineMap);
				}
				map.put("LineList", lineList);
			}else if(code == 500){
				String msg = object.getString("Message");
				// The offline body built in doInBackground lands here. Its text is only toasted
				// and no "message" key is added, so the caller sees code 500 with no message.
				if(msg.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", msg);
				}
			}else if(code == 101){
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// After the toast and message, the app is sent to login, and the listener below is
				// still called.
				MyApplication.jumpLogin(mContext);
			}else{
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when parsing threw, and then the map holds only what was added before the
		// exception.
		listener.onGetLine1(map);
	}

}
