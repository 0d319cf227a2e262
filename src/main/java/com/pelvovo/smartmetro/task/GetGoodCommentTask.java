/*
 * Fetches a single product comment by ID with a GET and reports it to a listener as a flat map.
 * There is no list here: on a 200 reply, the comment's fields sit beside "code" at the top level.
 * Otherwise the same Code branches as the sibling tasks apply, including a locally faked 500 reply
 * when offline.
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
 * 获取商品评论
 */
public class GetGoodCommentTask extends BaseTask {
	private String name = "/ESS/CM/GetGoodComment?";
	private Context mContext;
	private OnGetGoodComment listener;

	public GetGoodCommentTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnGetGoodComment listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";

		if (MyApplication.isNetworkAvailable(mContext)) {
			// The only argument is the comment ID as a String.
			String ID = (String) params[0];

			String uri = "https://app.metro.example" + name;

			// For example, ID "42" gives "...GetGoodComment?ID=42".
			uri = uri.concat("ID=" + ID);
			result = Utils.getSSL(uri);

		} else {// 网络不可用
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

				// Data is dereferenced without a null check, so a 200 reply is expected to include
				// it.
				JSONObject Data = object.optJSONObject("Data");
				String ID = Data.optString("ID");
				String Content = Data.optString("Content");
				String SendUser = Data.optString("SendUser");
				String Time = Data.optString("Time");

				// These keys share the map with "code", and "message" is never set on success.
				map.put("id", ID);
				map.put("content", Content);
				map.put("sendUser", SendUser);
				map.put("time", Time);

			} else if (code == 500) {
				String message = object.getString("Message");
				// Matching this exact text means the reply was built locally by doInBackground, so
				// only a toast is shown.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Also called after a JSONException, in which case the map may be empty or hold only
		// "code".
		listener.onGetGoodComment(map);
	}

	/**
	 * 获取商品评论接口
	 * 
	 */
	public interface OnGetGoodComment {
		public void onGetGoodComment(HashMap<String, Object> map);
	}

}
