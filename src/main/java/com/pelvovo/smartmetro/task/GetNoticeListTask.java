/*
 * Fetches a list of notices by POST and passes them to a listener. doInBackground sends fixed
 * Count and LastID values and ignores any params given to the task. When offline it returns a
 * local Code 500 check-network reply. onPostExecute reads the paging data and reduces each notice
 * to id, title, introduction, first image and url. It then handles error codes with toasts or a
 * login jump and always calls the listener, which must be set first.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetNoticeListTask extends BaseTask {

	private Context mContext;
	private OnGetNoticeListListener listener;
	private String name = "/CMS/TCM/GetNoticeList?";

	public void setListener(OnGetNoticeListListener listener) {
		this.listener = listener;
	}

	public interface OnGetNoticeListListener {
		public void onGetNoticeList(HashMap<String, Object> map);
	}

	public GetNoticeListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://app.transit-api.example" + name;
			// 提交到服务器
			result = Utils.getSSLPost(uri, CreateParams("Count", 20, "LastID", 1));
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

			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				// The reply's PageIndex is reported under "pageindex" and HasElse under "haselse",
				// both lowercase.
				int lastId = dataObject.optInt("PageIndex");
				Boolean hasElse = dataObject.optBoolean("HasElse");
				map.put("pageindex", lastId);
				map.put("haselse", hasElse);
				JSONArray array = dataObject.optJSONArray("NewsList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id = oneJSON.optString("Id");// 公告id
					// The server's "Name" is exposed as "title" and its "Content" as
					// "introduction".
					String title = oneJSON.optString("Name");// 公告标题
					String introduction = oneJSON.optString("Content");// 公告简介
					JSONArray jsonArray = oneJSON.optJSONArray("Images");// 公告图片
					// Only the first image is kept; a missing or empty Images array leaves "image"
					// as an empty string.
					String image = "";
					if (jsonArray != null && jsonArray.length() != 0) {
						image = jsonArray.getString(0);
					}
					String url = oneJSON.optString("Url");// 公告地址
					oneJSON.optString("PublishTime");
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("title", title);
					oneMap.put("introduction", introduction);
					oneMap.put("image", image);
					oneMap.put("url", url);
					list.add(oneMap);
				}
			} else if (code == 500) {// 网络请求错误
				String msg = object.getString("Message");
				// The local offline reply is only toasted; any other 500 message is stored for the
				// caller.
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
			// "list" is empty for every non-200 code.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetNoticeList(map);
	}
}
