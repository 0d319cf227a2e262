/*
 * Loads one page of comments for a product with a GET and reports them to a listener as a map.
 * doInBackground builds the query from the caller's arguments, or fakes a Code 500 reply when the
 * network check fails. onPostExecute branches on Code and returns the reply's LastId under
 * "lastId" for the caller to send back on the next page request. A listener must be set before
 * completion, since it is called without a check.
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

/**
 * 获取商品评论列表
 */
public class GetGoodCommentListByGoodTask extends BaseTask {
	private String name = "/ESS/CM/GetGoodCommentListByGood?";
	private Context mContext;
	private OnGetGoodCommentListByGoodListener listener;

	public GetGoodCommentListByGoodTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnGetGoodCommentListByGoodListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";

		if (MyApplication.isNetworkAvailable(mContext)) {
			// Arguments are read by position in this order: Count (Integer), LastId (Integer),
			// GoodID (String). Other types fail the cast.
			Integer Count = (Integer) params[0];
			Integer LastId = (Integer) params[1];
			String GoodID = (String) params[2];

			String uri = "https://app.metro.example" + name;
			// The order in the query differs from the argument order. For example, GoodID "g1",
			// Count 10 and LastId 0 give
			// "...GetGoodCommentListByGood?GoodID=g1&Count=10&LastId=0".
			uri = uri.concat("GoodID="+GoodID);
			uri = uri.concat("&Count="+Count);
			uri = uri.concat("&LastId=" + LastId);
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
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {

				JSONObject Data = object.optJSONObject("Data");
				// Data and GoodCommentList are used without null checks here, so a 200 reply is
				// expected to carry both.
				int LastId = Data.optInt("LastId");
				map.put("lastId", LastId);
				JSONArray GoodCommentList = Data.optJSONArray("GoodCommentList");

				for (int i = 0; i < GoodCommentList.length(); i++) {
					JSONObject oneJSON = GoodCommentList.optJSONObject(i);
					String ID = oneJSON.optString("ID");
					String Content = oneJSON.optString("Content");
					// Rating is kept as the reply's string form, and optString yields "" when the
					// key is missing.
					String Rating = oneJSON.optString("Rating");
					String SendUser = oneJSON.optString("SendUser");
					String Time = oneJSON.optString("Time");

					HashMap<String, Object> oneMap = new HashMap<String, Object>();

					oneMap.put("id", ID);
					oneMap.put("content", Content);
					oneMap.put("rating", Rating);
					oneMap.put("sendUser", SendUser);
					oneMap.put("time", Time);
					list.add(oneMap);
				}

			} else if (code == 500) {
				String message = object.getString("Message");
				// Only the locally built offline reply matches this text, so it produces a toast
				// and no "message" key.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// Login expiry: the toast shows first, then the user is sent to login.
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// An empty list is still added for non-200 codes, so the listener can read "list"
			// whenever parsing succeeded.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listener.onGetGoodCommentListByGood(map);
	}

	/**
	 * 获取商品评论列表接口
	 * 
	 */
	public interface OnGetGoodCommentListByGoodListener {
		public void onGetGoodCommentListByGood(HashMap<String, Object> map);
	}

}
