/*
 * Fetches one notice by ID and passes its fields to a listener in a flat map. doInBackground
 * appends the ID to the query. When offline it builds a local Code 500 check-network reply.
 * onPostExecute copies Data's fields on success; unlike the list tasks, the map never gets a
 * "list" key. Error codes lead to toasts, and code 101 also leads to login. The listener must be
 * set before the task finishes.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetNoticeTask extends BaseTask {

	private Context mContext;
	private String name = "/CMS/TCM/GetNotice?";
	private OnGetNoticeListener listener;

	public void setListener(OnGetNoticeListener listener) {
		this.listener = listener;
	}

	public interface OnGetNoticeListener {
		public void onGetNotice(HashMap<String, Object> map);
	}

	public GetNoticeTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params[0] must be a String, or the cast fails. For example, "42" gives
			// "...GetNotice?ID=42".
			String Id = (String) params[0];
			String uri = "https://app.transit-api.example" + name;
			uri = uri.concat("ID=" + Id);
			// 提交到服务器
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
		// 数据处理好后交给调用者
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");// 请求结果
			map.put("code", code);

			if (code == 200) {
				// Each field read below becomes an empty string when absent from Data, so on
				// success the caller sees all eight keys plus "code".
				JSONObject dataObject = object.optJSONObject("Data");
				String id = dataObject.optString("ID");// 公告id
				String title = dataObject.optString("Title");// 公告标题
				String introduction = dataObject.optString("Introduction");// 公告简介
				String image = dataObject.optString("Image");// 公告图片
				String url = dataObject.optString("Url");// 公告地址
				String content = dataObject.optString("Content");// 公告内容
				String sendUser = dataObject.optString("SendUser");// 公告发送人
				String time = dataObject.optString("Time");// 公告发送时间
				map.put("id", id);
				map.put("title", title);
				map.put("introduction", introduction);
				map.put("image", image);
				map.put("url", url);
				map.put("content", content);
				map.put("sendUser", sendUser);
				map.put("time", time);
			} else if (code == 500) {// 网络请求错误
				String msg = object.getString("Message");
				// The local offline reply is only toasted; a server 500 keeps its message in the
				// map.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {// 授权失败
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
		listener.onGetNotice(map);
	}
}
