/*
 * Reports a finished Alipay payment to the server and passes the server's verdict to a listener.
 * doInBackground posts the payment result JSON taken from params, or builds a Code 500 offline
 * reply when there is no network. onPostExecute turns either reply into a map with "code" and, on
 * errors, "message". It toasts errors and redirects to login on 101, then calls the listener with
 * the map.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 * 支付宝支付完成接口
 *
 */
public class FinishAliPayTask extends BaseTask {
	private Context mContext;
	private String name = "/PAY/Alipay/FinishAliPay?";
	private OnFinishAliPayListener listener;
	
	public FinishAliPayTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface OnFinishAliPayListener {
		public void onFinishAliPay (HashMap<String, Object> map);
	}
	
	public void setListener (OnFinishAliPayListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// All three params are cast to String, so each must be a String or the cast throws
			// ClassCastException.
			String SelectAliPayJson = (String)params[0];
			String token = (String)params[1];
			String DeviceNo = (String)params[2];
			
			String uri = "https://api.transit.example" + name;
			// The payment result JSON is sent in the post parameters under the key "Result", not
			// in the URL.
			result = Utils.getSSLPost(uri, 
					CreateParams("Result", SelectAliPayJson));
		}else {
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
			// A missing "Code" reads as 0 and is handled by the final branch.
			int code = object.optInt("Code");
			map.put("code", code);
			if (code == 200) {
				
			}else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else {
					map.put("message", msg);
				}
				
			}else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// After jumpLogin the map is still returned to the listener with code 101 and the
				// server message.
				MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.listener.onFinishAliPay(map);
	}
}
