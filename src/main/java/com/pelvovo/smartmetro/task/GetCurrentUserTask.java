/*
 * Fetches the signed-in user's profile and reports it to an OnGetCurrentUserListener as a flat
 * map. The token and device number go into the query string, and the request is posted with an
 * empty parameter set. onPostExecute turns a Code 200 reply into profile keys and handles error
 * codes the same way as the sibling tasks: an offline toast, a login redirect on 101, and a
 * server-message toast otherwise.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetCurrentUserTask extends BaseTask {
	private OnGetCurrentUserListener listener;
	private Context mContext;
	private String name = "/UMS/UM/GetCurrentUser?";

	public void setListener(OnGetCurrentUserListener listener) {
		this.listener = listener;
	}

	public GetCurrentUserTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String token = (String) params[0];
			String DeviceNo = (String) params[1];
			String uri = "https://api.transit.example" + name;
			// The template already ends in "?", so the query starts with "&": token "abc" and
			// device "d1" give ".../GetCurrentUser?&Token=abc&DeviceNo=d1".
			uri = uri.concat("&Token=" + token);
			uri = uri.concat("&DeviceNo=" + DeviceNo);
			// CreateParams() is called with no arguments, so all request data travels in the URI.
			result = Utils.getSSLPost(uri, CreateParams());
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
				// Data is read without a null check, so a 200 reply is expected to include it.
				JSONObject dataObject = object.optJSONObject("Data");
				String Email = dataObject.optString("Email");
				String Gender = dataObject.optString("Gender");
				String HeadUrl = dataObject.optString("HeadUrl");
				String Mobile = dataObject.optString("Mobile");
				String NickName = dataObject.optString("NickName");
				String UserName = dataObject.optString("UserName");
				map.put("email", Email);
				map.put("gender", Gender);
				map.put("headUrl", HeadUrl);
				map.put("mobile", Mobile);
				map.put("nickName", NickName);
				map.put("userName", UserName);
				// IsSignChecked stays a string, while the integral, rate and level fields are read
				// as numbers, with 0 passed as the fallback for the last three.
				map.put("issignchecked", dataObject.optString("IsSignChecked"));
				map.put("integral", dataObject.optInt("Integral"));
				map.put("nextlevelrate",
						dataObject.optDouble("NextLevelRate", 0));
				map.put("totalintegral",
						dataObject.optInt("TotalIntegral", 0));
				map.put("level", dataObject.optInt("Level", 0));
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
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The map passed on has no "list" key on any path; on success the profile fields sit at
		// its top level.
		listener.onGetCurrentUser(map);
	}

	public interface OnGetCurrentUserListener {
		void onGetCurrentUser(HashMap<String, Object> map);
	}

}
