/*
 * Builds a single-item sales order as JSON from six positional arguments, posts it as SalesJson,
 * and returns the order ID, total price and goods details to a listener in a map. The JSON comes
 * from a HashMap and then has an empty FavourableList spliced in by string editing. Offline, a
 * Code 500 reply is built locally so onPostExecute handles it like a server error. A parse failure
 * before "code" is stored yields code 500 plus the network message, so the listener always sees
 * both keys; it must be set before the task completes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class CreateSingleOrderTask extends BaseTask {
	
	private Context mContext;
	private OnCreateSingleOrderListener listener;
    private  String name = "/ESS/OM/CreateSingleOrder";
	
	
	public CreateSingleOrderTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}

	public interface OnCreateSingleOrderListener {
		public void onCreateSingleOrder(HashMap<String, Object> map);
	}
	
	public void setListener(OnCreateSingleOrderListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... arg0) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// The first four arguments must be decimal integer strings; Integer.parseInt throws
			// NumberFormatException otherwise, before any request is sent.
			int GoodsID = Integer.parseInt((String)arg0[0]);
			int Quantity = Integer.parseInt((String)arg0[1]);
			int SendType = Integer.parseInt((String)arg0[2]);
			int SendId = Integer.parseInt((String)arg0[3]);
			String DetailAddress = (String)arg0[4];
			String EquipmentID = (String)arg0[5];
			String uri = "https://api.smartmetro.example" + name;
			
			// HashMap key order is not fixed, so field order in the JSON can vary; the next steps
			// depend only on the text ending in '}'.
			HashMap<String, Object> salesJson = new HashMap<String, Object>();
			salesJson.put("GoodsID", GoodsID);  
			salesJson.put("Quantity", Quantity);  
			salesJson.put("SendType", SendType);  
			salesJson.put("DetailAddress", DetailAddress);
			salesJson.put("EquipmentID", EquipmentID);
			salesJson.put("SendId", SendId);	
			JSONObject jsonObject1 = new JSONObject(salesJson);
			// Example: {"GoodsID":3,"Quantity":1} loses its final '}' and becomes
			// {"GoodsID":3,"Quantity":1,"FavourableList":[]}.
			String salesJson1 = jsonObject1.toString();
			// append an empty FavourableList before the closing brace
			salesJson1 = salesJson1.substring(0, salesJson1.length()-1)+",\"FavourableList\":[]}";
			result = Utils.getSSLPost(uri,CreateParams("SalesJson", salesJson1));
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
				JSONObject Data = object.optJSONObject("Data");
				// PaySumOrderID is stored as an int and TotalPrice as a double; callers must cast
				// to those types.
				map.put("PaySumOrderID", Data.optInt("PaySumOrderID"));
				map.put("TotalPrice", Data.optDouble("TotalPrice"));
				map.put("GoodsName", Data.optString("GoodsName"));
				map.put("GoodsDescription", Data.optString("GoodsDescription"));
				break;
			case 500:
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				// For Code 500 the stored message is always the network text, even when the server
				// sent a different Message.
				map.put("message", "请检查网络");
				break;
			case 101:
				String message = object.getString("Message");
				// Code 101 toasts a login-expired notice and calls MyApplication.jumpLogin.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
				break;
			default:
				// Unlike the other branches this one shows no toast, so the caller has to display
				// the message itself.
				message = object.getString("Message");
				map.put("message", message);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Both code 500 and the network message are set only when parsing failed before "code"
			// was stored.
			if (!map.containsKey("code")) {
				map.put("code", 500);
				map.put("message", "请检查网络");
			}
		}
		listener.onCreateSingleOrder(map);
	}
}
