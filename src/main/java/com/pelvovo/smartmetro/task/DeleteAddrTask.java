/*
 * Removes a saved address by id on the service and reports the reply code and message to a
 * listener. doInBackground posts the id as a single form parameter, or returns a locally built
 * Code 500 reply when offline. onPostExecute parses that text into a HashMap and always calls the
 * listener, so setListener must be called first.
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

public class DeleteAddrTask extends BaseTask {
	private DeleteAddrListener listener;
	private String name = "/ESS/SAM/RemoveAddr";
	private Context mContext;
	
	public DeleteAddrTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(DeleteAddrListener listener) {
		this.listener = listener;
	}

	public interface DeleteAddrListener {
		public void onDeleteAddr(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String ID = (String)params[0];
			String url = "https://api.transit-service.example" + name;
			// The id goes out as the form field ID, built by CreateParams and passed with the URL
			// to Utils.getSSLPost.
			List<NameValuePair> params2 = CreateParams("ID", ID);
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
			// Success carries no data, so map holds only code 200.
			if (code == 200) {
				
			} else if (code == 500) {
				// For 500 the stored message is always the no-network text, even when the server
				// sent a different one. The toast shows only for the no-network reply.
				String message = jsonObject.getString("Message");
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				map.put("message", "请检查网络");
			} else if (code == 101) {
	        	String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				// Other codes both show the server message as a toast and store it. If Message is
				// absent, the catch leaves map holding only code.
				String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onDeleteAddr(map);
	}
}
