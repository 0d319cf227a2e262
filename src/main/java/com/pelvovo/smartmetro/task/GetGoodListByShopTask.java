/*
 * Lists the goods of one shop with a GET and passes them to a listener as a map of "code",
 * "lastId" and "list". doInBackground appends the shop ID to the query, or fakes a Code 500 reply
 * when the network check fails. onPostExecute branches on Code, so success yields item maps and
 * failure yields toasts, a "message" key, or a jump to login. A listener must be set before
 * completion.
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
 * 根据商户拉取商品列表
 */
public class GetGoodListByShopTask extends BaseTask {
	private String name = "/ESS/GIM/GetGoodListByShop?";
	private Context mContext;
	private OnGetGoodListByShopListener listener;

	public GetGoodListByShopTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnGetGoodListByShopListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";

		if (MyApplication.isNetworkAvailable(mContext)) {
			// The single argument is the shop ID as a String.
			String ID = (String) params[0];

			String uri = "https://app.metro.example" + name;
			// For example, ID "s7" gives "...GetGoodListByShop?ID=s7".
			uri = uri.concat("ID="+ID);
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
				// The reply's LastId is handed on as "lastId". It is 0 when absent, through
				// optInt.
				int LastId = Data.optInt("LastId");
				map.put("lastId", LastId);
				JSONArray GoodList = Data.optJSONArray("GoodList");
				
				// GoodList is used without a null check, so a 200 reply is expected to contain it
				// and Data.
				for (int i = 0; i < GoodList.length(); i++) {
					JSONObject oneJSON = GoodList.optJSONObject(i);
					String ID = oneJSON.optString("ID");
					String Name = oneJSON.optString("Name");
					String Status = oneJSON.optString("Status");
					// Price stays a string, with "" when missing.
					String Price = oneJSON.optString("Price");
					String Picture = oneJSON.optString("Picture");

					HashMap<String, Object> oneMap = new HashMap<String, Object>();
				
					oneMap.put("id", ID);
					oneMap.put("name", Name);
					oneMap.put("status", Status);
					oneMap.put("price", Price);
					oneMap.put("picture", Picture);
					list.add(oneMap);
				}

			} else if (code == 500) {
				String message = object.getString("Message");
				if (message.equals("请检查网络")) {
					// The offline reply built in doInBackground carries this exact text, so it
					// gets a toast and no "message" key.
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// Expired-login case: the server message is kept for the listener, and login is
				// opened.
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Added for every Code once parsing succeeds, and empty unless a 200 reply listed
			// goods.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listener.onGetGoodListByShop(map);
	}

	/**
	 * 根据商户拉取商品列表接口
	 * 
	 */
	public interface OnGetGoodListByShopListener {
		public void onGetGoodListByShop(HashMap<String, Object> map);
	}

}
