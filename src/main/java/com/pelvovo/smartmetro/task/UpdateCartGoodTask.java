/*
 * Updates a cart line by sending six positional parameters as a GET query and reports the result
 * to an OnUpdateCartGoodListener. doInBackground joins the parameters onto the endpoint. With no
 * network, it makes a local Code 500 reply instead. onPostExecute maps the reply to code and
 * message, shows toasts, and sends the user to login on code 101. It always finishes by calling
 * the listener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class UpdateCartGoodTask extends BaseTask {

	private OnUpdateCartGoodListener listener;
	private String name = "/ESS/SCM/UpdateCartGoods?";
	private Context mContext;
	
	
	public UpdateCartGoodTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnUpdateCartGoodListener listener) {
		this.listener = listener;
	}

	public interface OnUpdateCartGoodListener {
		void onUpdateCartGood(HashMap<String, Object> hashMap);
	}
	
	
	@Override
	protected String doInBackground(Object... params) {
		String json;
		if(MyApplication.isNetworkAvailable(mContext)){
			// The parameters are read by position as Strings: cart ID, self-pickup point, send
			// method, quantity, token and device number.
			String cartID = (String) params[0];
			String selfByPoint = (String) params[1];
			String sendMethod = (String) params[2];
			String quantity = (String) params[3];
			String token = (String) params[4];
			String deviceNo = (String) params[5];
			String url = "https://api.metro-service.example" + name;
			// The values are appended exactly as given. Example: cartID "12" and quantity "3" give
			// "...UpdateCartGoods?CartID=12&...&Quantity=3&...".
			url=url.concat("CartID="+cartID);
			url=url.concat("&SelfByPoint="+selfByPoint);
			url=url.concat("&SendMethod="+sendMethod);
			url=url.concat("&Quantity="+quantity);
			url=url.concat("&Token="+token);
			url=url.concat("&DeviceNo="+deviceNo);
			json = Utils.getSSL(url);
		}else{
			// The offline reply uses the same Code/Message shape that onPostExecute expects from
			// the server.
			JSONObject obj= new JSONObject(); 
			try {
				obj.put("Code", 500);
				obj.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = obj.toString();
		}
		return json;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.optInt("Code");
			hashMap.put("code", code);
			if(code==200){
				// success: only the code is reported
			}else if(code==500){
				String message=obj.getString("Message");
				// The local offline reply only shows a toast. Other code-500 messages reach the
				// listener.
				if(message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					hashMap.put("message", message);
				}
			}else if(code==101){
				String message=obj.getString("Message");
				// Code 101 shows a fixed toast and opens login. It also passes the server's
				// message on.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				hashMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message=obj.getString("Message");
				ToastUtils.showToast(mContext, message);
				hashMap.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This runs whether or not parsing failed, so a listener must have been set before the
		// task finishes.
		listener.onUpdateCartGood(hashMap);
	}
}
