/*
 * Fetches a station collect list from the SSIM service and hands it to a listener as a HashMap.
 * doInBackground either posts a token and device number to the service or, when MyApplication
 * reports no network, builds a local Code 500 JSON result. onPostExecute turns a result string of
 * that shape into map entries keyed by code, message, LineList and list, then calls the listener.
 * setListener has to be called before the result step runs, because the listener is invoked
 * without a null check.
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
 * 车站信息
 * 
 */
public class GetStationCollectListTask extends BaseTask {

	private String name = "/SWMS/SSIM/GetStationCollectList?";
	private Context mContext;
    private onGetStationCollectListListener listener;
    
	public void setListener(onGetStationCollectListListener listener) {
		this.listener = listener;
	}

	public GetStationCollectListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
        	String uri = "https://service.example" + name;
    		String Token = (String)params[0];
    		String DeviceNo = (String)params[1];
    		uri = uri.concat("Token=" + Token);
        	uri = uri.concat("&DeviceNo=" + DeviceNo);
        	result = Utils.getSSLPost(uri, CreateParams());
        } else {
        	// The offline result has the same shape as a server reply, so onPostExecute handles it
        	// through its Code 500 branch.
        	JSONObject object = new JSONObject();
        	try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	result =  object.toString();
        }
        return result;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> lineList = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONArray lineArray = object.optJSONArray("Data");
				// On Code 200, Data must be an array; each element becomes a map with Id, Name and
				// LineNos, the last one read from the LineNOs field.
				for (int i = 0; i < lineArray.length(); i++) {
					JSONObject lineObject = lineArray.optJSONObject(i);
					String Id = lineObject.optString("ID");
					String Name = lineObject.optString("Name");
					String LineNo = lineObject.optString("LineNOs");
					
					HashMap<String, Object>	lineMap = new HashMap<String, Object>();
					lineMap.put("Id", Id);
					lineMap.put("Name", Name);
					lineMap.put("LineNos", LineNo);
					lineList.add(lineMap);
				}
				map.put("LineList", lineList);
			} else if (code == 500) {
				String msg = object.getString("Message");
				// The exact offline text only triggers a toast and leaves message out of the map;
				// any other 500 message goes to the listener without a toast.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Set after every branch that completes, so non-200 results carry an empty list, while
			// on 200 this is the same list object stored under LineList.
			map.put("list", lineList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached even when parsing throws: a missing Message leaves a map holding only code, and
		// unparsable text leaves the map empty.
		listener.onGetStationCollectList(map);
	}
	
	public interface onGetStationCollectListListener {
		void onGetStationCollectList(HashMap<String, Object> map);
	}
}
