/*
 * Sends a goods id with the user token and device number to the GetFavorableIntoBag endpoint and
 * reports the outcome to a listener. doInBackground either makes the request through Utils.getSSL
 * or builds a local Code 500 reply when offline. onPostExecute turns the reply into a map holding
 * "code" and, for most failures, "message", using the same 500 and 101 handling as the list tasks.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetFavorableIntoBagTask extends BaseTask {

	private Context mContext;
	private String name = "/ESS/GIM/GetFavorableIntoBag?";
	private OnGetFavorableIntoBagListener listener;

	public GetFavorableIntoBagTask(Context context) {
		super(context);
		this.mContext = context;
	}

	public interface OnGetFavorableIntoBagListener {
		public void onGetFavorableIntoBag(HashMap<String, Object> map);
	}

	public void setListener(OnGetFavorableIntoBagListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Expected params: String goods id, String token, String device number, in that order;
			// the id becomes the GoodsId query value.
			String id = (String) params[0];
			String Token = (String) params[1];
			String DeviceNo = (String) params[2];
			String uri = "https://api.transit.example" + name;
			uri = uri.concat("GoodsId=" + id);
			uri = uri.concat("&Token=" + Token);
			uri = uri.concat("&DeviceNo=" + DeviceNo);
			result = Utils.getSSL(uri);
		} else {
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
				// On success nothing from Data is kept, so the map carries only "code" and callers
				// decide success by checking it against 200.
				object.optJSONObject("Data");
			} else if (code == 500) {
				String msg = object.getString("Message");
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
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This task never puts a "list" key; the listener is called even after a JSONException,
		// with whatever keys were set before it.
		listener.onGetFavorableIntoBag(map);
	}

}
