/*
 * Fetches one page of the user's goods comments and turns the JSON reply into a HashMap for a
 * listener. doInBackground either builds a GET URL from count, last id, token and device number,
 * or, with no network, builds a fake Code 500 reply with no request made. onPostExecute parses
 * that string and fills the map with "code", paging values and a "list" of comment maps. For error
 * codes it shows toasts or opens login. The listener set through setListener is called after the
 * try block, so it must be set before the task completes.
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

public class GetUserCommentListTask extends BaseTask {

	@Override
	protected void onPostExecute(String result) {
		// Created outside the try so the listener still receives it when parsing throws; if the
		// reply is not valid JSON the map stays empty, without even a "code" key.
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			JSONObject jsonObject = new JSONObject(result);
			// Drives the branches below: 200 is success, 500 a network or server error, 101 an
			// expired login, and any other value shows the server message.
			int Code = jsonObject.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", Code);
			if (Code == 200) {
				JSONObject objJSONObject = jsonObject.optJSONObject("Data");
				int LastId = objJSONObject.optInt("LastId");
				// Stored as "lastId" and "hasElse" unchanged; the request side sends a LastId
				// parameter of the same name.
				map.put("lastId", LastId);
				Boolean HasElse = objJSONObject.optBoolean("HasElse");
				map.put("hasElse", HasElse);
				JSONArray commentArray = objJSONObject.optJSONArray("GoodCommentList");
				// The null check lets a Data object without GoodCommentList produce an empty list
				// instead of an exception.
				for (int i = 0; commentArray != null && i < commentArray.length(); i++) {
					JSONObject oneJSON = commentArray.optJSONObject(i);

					String ID = oneJSON.optString("ID");
					String Content = oneJSON.optString("Content");
					String Rating = oneJSON.optString("Rating");
					String SendUser = oneJSON.optString("SendUser");
					String Time = oneJSON.optString("Time");
					String Picture = oneJSON.optString("Picture");
					String GoodID = oneJSON.optString("GoodID");
					String BusinessType = oneJSON.optString("BusinessType");
					String GoodsName = oneJSON.optString("GoodsName");

					// Each comment is copied field by field under lower-camel keys, e.g. SendUser
					// becomes "sendUser" and GoodsName becomes "goodsName"; list order follows the
					// array.
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", ID);
					oneMap.put("content", Content);
					oneMap.put("rating", Rating);
					oneMap.put("sendUser", SendUser);
					oneMap.put("time", Time);
					oneMap.put("picture", Picture);
					oneMap.put("goodID", GoodID);
					oneMap.put("businessType", BusinessType);
					oneMap.put("goodsName", GoodsName);
					list.add(oneMap);
				}
			} else if (Code == 500) {
				String msg = jsonObject.getString("Message");
				// This literal is the one doInBackground writes when offline, so the local
				// no-network case only toasts and leaves "message" unset, while a server-side 500
				// keeps its text for the caller.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (Code == 101) {
				String msg = jsonObject.getString("Message");
				// A fixed toast is shown, the server message is kept, and MyApplication.jumpLogin
				// is called with this task's context.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", msg);
				MyApplication.jumpLogin(mContext);
			} else {
				String msg = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, msg);
				map.put("message", msg);
			}
			// "list" is set for every code, so error replies carry an empty list; it is missing
			// only when a JSONException aborts the try.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetUserCommentList(map);
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// The params order is fixed: Count and LastId as Integer, then Token and DeviceNo as
			// String; any other type fails the cast.
			Integer Count = (Integer) params[0];
			Integer LastId = (Integer) params[1];
			String Token = (String) params[2];
			String DeviceNo = (String) params[3];
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append("https://api.transit.example");
			// name ends in "?", so the pairs follow directly, giving e.g.
			// ...GetUserCommentList?Count=10&LastId=0&Token=t&DeviceNo=d.
			sbUrl.append(name);

			sbUrl.append("Count=" + Count);
			sbUrl.append("&LastId=" + LastId);
			sbUrl.append("&Token=" + Token);
			sbUrl.append("&DeviceNo=" + DeviceNo);

			String url = sbUrl.toString();
			result = Utils.getSSL(url);
		} else {
			// Offline, a synthetic reply with Code 500 and the offline text is returned, so
			// onPostExecute handles it through its normal 500 branch.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("Code", 500);
				jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = jsonObject.toString();
		}
		return result;
	}

	public interface GetUserCommentListListener {
		void onGetUserCommentList(HashMap<String, Object> map);
	}

	private GetUserCommentListListener listener;

	public void setListener(GetUserCommentListListener listener) {
		this.listener = listener;
	}

	/**
	 * Kept for the network check, toasts and the login jump.
	 */
	private Context mContext;

	public GetUserCommentListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	private String name = "/ESS/CM/GetUserCommentList?";

}
