/*
 * Reports a finished UnionPay payment to the server and gives the reply to a listener as a map.
 * doInBackground posts the payment JSON from params[0], or creates a Code 500 offline reply when
 * the network is unavailable. onPostExecute parses the reply into "code" and, for failures,
 * "message", toasting and redirecting to login on 101. It then calls the listener, which therefore
 * must be set first.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 銀聯支付完成接口
 *
 */
public class FinishUnionPayTask extends BaseTask {
	private Context mContext;
	private String name = "/PAY/UnionPay/FinishUnionPay?";
	private OnFinishUnionPayListener listener;
	
	public FinishUnionPayTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public interface OnFinishUnionPayListener {
		public void onFinishUnionPay (HashMap<String, Object> map);
	}
	
	public void setListener (OnFinishUnionPayListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params[0] must be the UnionPay result as a String. It is posted under the key
			// "SelectUnionPayJson".
			String SelectUnionPayJson = (String)params[0];
			List<String> exceptionList = new ArrayList<String>();
			
			String uri = "https://api.transit.example" + name;
			result = Utils.getSSLPost(uri, 
					CreateParams("SelectUnionPayJson", SelectUnionPayJson));
			
		}else {
			// The local reply mimics a server error so the same parsing path runs offline.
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
			if (code == 200) {
				
			}else if (code == 500) {
				String msg = object.getString("Message");
				// The offline message is only toasted; a server 500 with any other text is put in
				// the map for the caller.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}else {
					map.put("message", msg);
				}
				
			}else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// The session-expiry toast text is fixed; the server's own message is kept in the
				// map.
				MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.listener.onFinishUnionPay(map);
	}
}
