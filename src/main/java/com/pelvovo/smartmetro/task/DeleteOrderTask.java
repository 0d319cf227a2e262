/*
 * Deletes an order by id on the service and passes the reply code and message to a listener.
 * doInBackground posts the id, or returns a local Code 500 reply when the network is down.
 * onPostExecute parses that text into a HashMap and calls the listener whether parsing worked or
 * not.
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

public class DeleteOrderTask extends BaseTask {
	private DeleteOrderListener listener;
	private String name = "/ESS/OM/DeleteOrder?";
	private Context mContext;
	
	public DeleteOrderTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(DeleteOrderListener listener) {
		this.listener = listener;
	}

	public interface DeleteOrderListener {
		public void onDeleteOrder(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params[0] must be the order id as a String. A missing element throws
			// ArrayIndexOutOfBoundsException and a non-String throws ClassCastException.
			String id = (String)params[0]; 
			String url = "https://api.transit-service.example" + name;
			List<NameValuePair> params2 = CreateParams("ID", id);
			strResult = Utils.getSSLPost(url, params2);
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
			// A 200 reply adds nothing beyond code.
			if (code == 200) {
				
			} else if (code == 500) {
				// 500 replies always store the no-network text as message. The toast appears only
				// when the reply's own Message matches that text, as the offline reply does.
				String message = jsonObject.getString("Message");
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				map.put("message", "请检查网络");
			} else if (code == 101) {
	        	// On 101 the login-expired toast is shown, and jumpLogin runs before the listener
	        	// receives code 101.
	        	String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				// If Message is absent and getString throws, no toast appears and map keeps only
				// code.
				String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onDeleteOrder(map);
	}
}
