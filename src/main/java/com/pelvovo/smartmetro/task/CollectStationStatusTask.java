/*
 * Fetches the collected status of one station and returns it, along with user and status flags, to
 * a listener as a map. doInBackground posts the request or, offline, builds a Code 500 reply in
 * the same shape, so onPostExecute parses both with one switch on Code. Codes 500 and 101 and any
 * other code get toasts and a "message" entry. After a JSONException the partly filled map still
 * reaches the listener, which must be set beforehand.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class CollectStationStatusTask extends BaseTask {

	private Context mContext;
	private OnCollectStationStatusListener listener;
    private String name = "/SWMS/SSIM/CollectStationStatus?";
	
	
	public CollectStationStatusTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public interface OnCollectStationStatusListener {
		public void OnCollectStationStatus(HashMap<String, Object> map);
	}
	
	public void setListener(OnCollectStationStatusListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Positional arguments: station ID, token, device number.
			String StationID = (String) arg0[0];
			String Token = (String) arg0[1];
			String DeviceNo = (String) arg0[2];
			String uri = "https://api.smartmetro.example" + name;
			// All three values go into the query, e.g.
			// ...CollectStationStatus?StationID=<id>&Token=<t>&DeviceNo=<d>, and StationID is sent
			// again in the POST body.
			uri = uri.concat("StationID=" + StationID);
			uri = uri.concat("&Token=" + Token);	
			uri = uri.concat("&DeviceNo=" + DeviceNo);	
			result = Utils.getSSLPost(uri,CreateParams("StationID", StationID));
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
			map.put("code", code);
			switch(code){
			case 200:
				JSONObject Data= object.getJSONObject("Data");
				
				// Five Data fields are read in order before Msg; an exception on any one leaves
				// only the earlier entries in the map.
				map.put("StationId", Data.getString("StationId"));
				map.put("IsCollect", Data.getBoolean("IsCollect"));
				map.put("UserID", Data.getString("UserID"));
				map.put("HasCollected", Data.getBoolean("HasCollected"));
				map.put("Status", Data.getBoolean("Status"));
				// A null or absent Msg is stored as "" so readers need no null check.
				if(Data.isNull("Msg")){
					map.put("Msg","");
				}else{
					map.put("Msg", Data.getString("Msg"));
				}
				break;
			case 500:
				String msg = object.getString("Message");
				// The offline text gets a toast and no map message; other 500 texts are handed to
				// the caller.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", msg);
				}
				break;
			case 101:
				String message = object.getString("Message");
				// Code 101 toasts a login-expired notice and calls MyApplication.jumpLogin after
				// storing the server message.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
				break;
			default:
				message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.OnCollectStationStatus(map);
	}
}
