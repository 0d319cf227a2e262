/*
 * Requests payment parameters for an existing order from the UnionPay path of the service and
 * passes them to a listener. doInBackground sends a GET with the order id in the query string, or
 * returns a locally built Code 500 reply when offline. onPostExecute parses the reply and fills a
 * HashMap whose keys depend on the code. setListener must be called before the task finishes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class CreateUnionOrderTask extends BaseTask {
	private OnCreateUnionOrderListener listener;
	/**
	 * The trailing ? lets doInBackground append OrderId=... directly as the query string.
	 */
	private String name = "/PAY/UnionPay/CreateUnionOrder?";
	private Context mContext;
	
	public CreateUnionOrderTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnCreateUnionOrderListener listener) {
		this.listener = listener;
	}

	public interface OnCreateUnionOrderListener {
		public void onCreateUnionOrder(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String OrderId = (String)params[0];
			String url = "https://api.transit-service.example" + name;
			// With OrderId "A1" the request URL ends in CreateUnionOrder?OrderId=A1.
			String params2 = url.concat("OrderId="+OrderId);
			strResult = Utils.getSSL(params2);
		} else {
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
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("Code");
			map.put("code", code);
			if (code == 200) {
	        	JSONObject json = jsonObject.optJSONObject("Data");
	        	// On 200 the six Data fields are copied into the map under lower-camel keys; for
	        	// example, MerSign becomes merSign. The listener reads these keys.
	        	String merOrderId = json.optString("MerOrderId");
	        	String chrCode = json.optString("ChrCode");
	        	String transId = json.optString("TransId");
	        	String merSign = json.optString("MerSign");
	        	String orderDate = json.optString("OrderDate");
	        	String merId = json.optString("MerId");
	        	map.put("merOrderId", merOrderId);
	        	map.put("chrCode", chrCode);
	        	map.put("transId", transId);
	        	map.put("merSign", merSign);
	        	map.put("merId", merId);
	        	map.put("orderDate", orderDate);
			} else if (code == 500) {
				String message = jsonObject.getString("Message");
				// When the 500 reply carries the no-network text, only a toast is shown and map
				// keeps just code. Any other 500 message is stored without a toast.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
	        	String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				// Unlisted codes both show the server message as a toast and store it. If Message
				// is absent and getString throws, map holds only code.
				String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called even when parsing threw, with a partial map.
		listener.onCreateUnionOrder(map);
	}
}
