/*
 * Fetches the merchant category tree from the server and hands it to a listener as nested maps.
 * doInBackground requests the endpoint without query parameters. When the network is unavailable
 * it builds a local reply with Code 500 and the check-network message, so offline and server
 * errors follow one path. onPostExecute parses that reply and shows toasts or redirects to login
 * according to the result code. It always ends by calling the listener, which must be set before
 * the task finishes because it is called without a null check.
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

public class GetMerchantCategoryMoreTask extends BaseTask {

	private Context mContext;
	/**
	 * Path appended to the fixed host; the trailing "?" stays even though no query string is added
	 * here.
	 */
	private String name = "/CCS/DM/GetMerchantCategoryMore?";
	private OnGetMerchantCategoryMoreListener listener;// 监听器

	public void setListener(OnGetMerchantCategoryMoreListener listener) {
		this.listener = listener;
	}

	public interface OnGetMerchantCategoryMoreListener {
		public void onGetMerchantCategoryMore(HashMap<String, Object> hashMap);
	}

	public GetMerchantCategoryMoreTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://app.transit-api.example" + name;
			// 提交到服务器
			result = Utils.getSSL(uri);
		} else {
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				// This exact text is matched in onPostExecute to tell this local offline reply
				// apart from a 500 sent by the server.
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
			// On success each outer item becomes a map with "id", "value" and "list", where "list"
			// holds the inner items' id/value maps, so the listener receives a two-level tree.
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				JSONArray array = dataObject.optJSONArray("Items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject outJSONObject = array.getJSONObject(i);
					String id = outJSONObject.optString("ID");
					String value = outJSONObject.optString("Value");
					List<HashMap<String, Object>> inList = new ArrayList<HashMap<String, Object>>();
					JSONArray arrayIn = outJSONObject.optJSONArray("Items");
					for (int j = 0; j < arrayIn.length(); j++) {
						JSONObject inJSONObject = arrayIn.getJSONObject(j);
						String idIn = inJSONObject.optString("ID");
						String valueIn = inJSONObject.optString("Value");
						HashMap<String, Object> inMap = new HashMap<String, Object>();
						inMap.put("id", idIn);
						inMap.put("value", valueIn);
						inList.add(inMap);
					}
					HashMap<String, Object> outMap = new HashMap<String, Object>();
					outMap.put("id", id);
					outMap.put("value", value);
					outMap.put("list", inList);
					list.add(outMap);
				}
			} else if (code == 500) {// 网络请求错误
				String msg = object.getString("Message");
				// The local offline reply only shows a toast and leaves "message" out of the map;
				// any other 500 message is passed to the caller without a toast.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {// 授权失败
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// After the expiry toast the login screen is opened; the caller still receives
				// code 101 and the server's message.
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// "list" is empty for every non-200 code; if parsing throws, the map reaches the
			// listener without "list" and, when the reply itself is not JSON, without "code" too.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetMerchantCategoryMore(map);
	}
}
