/*
 * Fetches drawing data for metro lines and gives it to a listener: each line has a number, a
 * colour and an ordered series of X/Y points. doInBackground posts the ID from params[0] to the
 * GetLinesPoints endpoint, or yields a code-500 offline body when there is no network.
 * onPostExecute converts the reply into a map whose "points" entry is a list of per-line maps.
 * Each holds "lineNo", "lineColor" and its own "points" list of coordinate maps.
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

public class GetLinePointsTask extends BaseTask {
	private Context mContext;
	
	private String name = "/SWMS/SLIM/GetLinesPoints?";
	private OnGetLinePointsListener listener;
	
	public GetLinePointsTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}
	
	public interface OnGetLinePointsListener{
		public void onGetLinePoints(HashMap<String, Object> map);
	}
	
	public void setListener(OnGetLinePointsListener listener){
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result;
		if(MyApplication.isNetworkAvailable(mContext)){
			// params[0] must be a String; it is the only value posted.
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
				JSONArray lineArray = object.optJSONArray("Data");
				for (int i = 0; i < lineArray.length(); i++) {
					// Created once per line, so each line's coordinates stay separate and keep the
					// order the server sent them in.
					List<HashMap<String, Object>> lineList = new ArrayList<HashMap<String,Object>>();
					HashMap<String, Object> lineHashMap = new HashMap<String, Object>();
					JSONObject lineObject = lineArray.optJSONObject(i);
					// Unlike the opt calls around it, getString throws when LineNo or LineColor is
					// missing. That abandons the whole parse, so the listener gets "code" without
					// "points".
					String lineNo = lineObject.getString("LineNo");
					String lineColor = lineObject.getString("LineColor");
					lineHashMap.put("lineNo", lineNo);
					lineHashMap.put("lineColor", lineColor);
					JSONArray pointsArray = lineObject.optJSONArray("Points");
					for (int j = 0; j < pointsArray.length(); j++) {
						JSONObject locationObject = pointsArray.optJSONObject(j);
						// Coordinates are kept as doubles, whereas the sketch map task keeps its X
						// and Y as strings.
						double x = locationObject.optDouble("X");
						double y = locationObject.optDouble("Y");
						HashMap<String, Object> locationMap = new HashMap<String, Object>();
						locationMap.put("x", x);
						locationMap.put("y", y);
						lineList.add(locationMap);
					}
					lineHashMap.put("points", lineList);
					list.add(lineHashMap);
				}
			}else if(code == 500){
				// The offline body only produces a toast; other 500 texts are stored under
				// "message".
				String msg = object.getString("Message");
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
			// Set after the branch, so every parsed reply carries "points", which is empty for
			// codes other than 200.
			map.put("points", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called whether or not parsing succeeded.
		listener.onGetLinePoints(map);
	}

}
