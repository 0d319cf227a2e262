/*
 * Loads one batch of user messages and passes the parsed batch to a listener. doInBackground
 * builds a GET query from five positional params. When offline it substitutes a local Code 500
 * check-network reply. onPostExecute turns a 200 reply into lastId, hasElse and a list of
 * per-message maps, and handles the other codes with toasts or a jump to login. The listener is
 * called without a null check, so it must be set before the task completes.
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

public class GetMessagesTask extends BaseTask {
	private Context mContext;
	private GetMessagesListener listener;
	private String name = "/UMS/UM/GetMessages?";

	public void setListener(GetMessagesListener listener) {
		this.listener = listener;
	}

	public interface GetMessagesListener {
		public void onGetMessages(HashMap<String, Object> result);
	}

	public GetMessagesTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Params must be, in order, status as a String, count as an Integer, lastId as an
			// Integer, then Token and DeviceNo as Strings; any other type fails these casts with
			// ClassCastException, and fewer than five params fail on indexing.
			String status = (String) params[0];
			Integer count = (Integer) params[1];
			Integer lastId = (Integer) params[2];
			String Token = (String) params[3];
			String DeviceNo = (String) params[4];
			String uri = "https://app.transit-api.example" + name;
			// Values are concatenated as given. For example, status "1", count 20 and lastId 0
			// give "...GetMessages?status=1&count=20&lastid=0&Token=...&DeviceNo=...". The query
			// key is lowercase "lastid".
			uri = uri.concat("status=" + status);
			uri = uri.concat("&count=" + count);
			uri = uri.concat("&lastid=" + lastId);
			uri = uri.concat("&Token=" + Token);
			uri = uri.concat("&DeviceNo=" + DeviceNo);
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
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();// 每条消息

			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				// lastId and hasElse are reported even when the batch has no messages; optInt
				// gives 0 and optBoolean false when the key is absent.
				int lastId = dataObject.optInt("LastId");// 这批消息中最后一条id
				map.put("lastId", lastId);
				Boolean hasElse = dataObject.optBoolean("HasElse");
				map.put("hasElse", hasElse);
				JSONArray array = dataObject.optJSONArray("MSGList");
				// A missing MSGList leaves "list" empty instead of raising an error.
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject oneJSON = array.optJSONObject(i);
						String SenderID = oneJSON.optString("SenderID");// 发送人ID
						String SenderName = oneJSON.optString("SenderName");// 发送人姓名
						String Title = oneJSON.optString("Title");// 标题
						String Content = oneJSON.optString("Content");// 信息内容
						String SendTime = oneJSON.optString("SendTime");// 发送时间
						String Status = oneJSON.optString("Status");// 状态
						String Url = oneJSON.optString("Url");// 消息的链接

						// Server keys are renamed to lower-camel keys such as "senderID" and
						// "sendTime"; absent fields become empty strings through optString.
						HashMap<String, Object> oneMap = new HashMap<String, Object>();
						oneMap.put("senderID", SenderID);
						oneMap.put("senderName", SenderName);
						oneMap.put("title", Title);
						oneMap.put("content", Content);
						oneMap.put("sendTime", SendTime);
						oneMap.put("status", Status);
						oneMap.put("url", Url);
						list.add(oneMap);
					}
				}
			} else if (code == 500) {// 网络请求错误
				String msg = object.getString("Message");
				// Only the local offline reply produces this exact text; a server 500 keeps its
				// message in the map and shows no toast.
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
			// On every non-200 code "list" is an empty list, and "lastId" and "hasElse" are
			// absent.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetMessages(map);
	}
}
