/*
 * Places a single virtual-goods order and reports the server's reply to a listener. doInBackground
 * turns six string parameters into a JSON order body, or builds a local Code 500 reply when there
 * is no network, and returns that text. onPostExecute parses the text into a HashMap with
 * lowercase keys and hands it to the listener given to setListener. setListener has to be called
 * before the task finishes, because onPostExecute calls the listener in every case.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class CreateSingleVirtualOrderTask extends BaseTask {
	private OnCreateSingleVirtualOrderListener listener;
	/**
	 * Endpoint path that doInBackground appends to the service base URL.
	 */
	private String name = "/ESS/OM/CreateSingleVirtualOrder";
	private Context mContext;
	
	public CreateSingleVirtualOrderTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnCreateSingleVirtualOrderListener listener) {
		this.listener = listener;
	}

	public interface OnCreateSingleVirtualOrderListener {
		public void onCreateSingleVirtualOrder(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params must hold at least six Strings in this order: goods id, quantity, send type,
			// send id, detail address, equipment id. The first four go through Integer.parseInt,
			// so a value such as "2a" throws NumberFormatException here.
			int GoodsID = Integer.parseInt((String)params[0]);
			int Quantity = Integer.parseInt((String)params[1]);
			int SendType = Integer.parseInt((String)params[2]);
			int SendId = Integer.parseInt((String)params[3]);
			String DetailAddress = (String)params[4];
			String EquipmentID = (String)params[5];
			String url = "https://api.transit-service.example" + name;
			HashMap<String, Object> salesJson = new HashMap<String, Object>();
			salesJson.put("GoodsID", GoodsID);
			salesJson.put("Quantity", Quantity);
			salesJson.put("SendType", SendType);
			salesJson.put("DetailAddress", DetailAddress);
			salesJson.put("EquipmentID", EquipmentID);
			salesJson.put("SendId", SendId);
			JSONObject jsonObject = new JSONObject(salesJson);
			String salesStr = jsonObject.toString();
			// append an empty FavourableList before the closing brace
			salesStr = salesStr.substring(0,salesStr.length()-1);
			// For a body ending in "SendId":7} the cut leaves "SendId":7, and this line turns it
			// into "SendId":7,"FavourableList":[]}. The leading comma is valid because the map
			// always holds six keys.
			salesStr += ",\"FavourableList\":[]}";
			List<NameValuePair> params2 = CreateParams("SalesJson", salesStr);
			strResult = Utils.getSSLPost(url, params2);
		} else {
			// With no network, a reply shaped like a server error is built here so that
			// onPostExecute handles it through the same Code 500 branch.
			JSONObject jsonObject = new JSONObject();  
	        try {
	        	jsonObject.put("Code", 500);
	        	jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}  
	        strResult = jsonObject.toString();  
		}
		return strResult;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			// If result cannot be parsed and this throws, the catch leaves map empty and the
			// listener still receives it.
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("Code");
			map.put("code", code);
			if (code == 200) {
	        	JSONObject json = jsonObject.optJSONObject("Data");
	        	double Postage = json.optDouble("Postage");
				map.put("Postage", Postage);
			} else if (code == 500) {
				// In the 500 branch the stored message is always the no-network text, whatever the
				// server sent. The toast appears only when the reply's own Message matches that
				// text, as the offline reply does.
				String message = jsonObject.getString("Message");
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				map.put("message", "请检查网络");
			} else if (code == 101) {
	        	String message = jsonObject.getString("Message");
				// A 101 reply shows the login-expired toast, keeps the server's message, then
				// calls MyApplication.jumpLogin.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				// Other codes keep the server message without a toast. If Message is missing and
				// getString throws, map ends up holding only code.
				String message = jsonObject.getString("Message");
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onCreateSingleVirtualOrder(map);
	}
}
