/*
 * Requests a page of goods with a POST that carries Count and LastId, and returns them to a
 * listener as a map. When the network check fails, doInBackground fakes a Code 500 reply instead.
 * On success, onPostExecute also returns "hasElse" and "lastMerchantId" for paging, plus one map
 * per item with prices, stock counts, times and distance. A listener must be set before
 * completion, because it is called unconditionally.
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
 * 获取商品列表任务
 * 
 */
public class GetGoodListTask extends BaseTask {
	/**
	 * The path has no trailing question mark because the parameters go in the POST body, not the
	 * query.
	 */
	private String name = "/ESS/GIM/GetTicketList";
	private Context mContext;
	private OnGetGoodListListener listener;

	public GetGoodListTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnGetGoodListListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";

		if (MyApplication.isNetworkAvailable(mContext)) {
			// The first two arguments are unboxed to int, so both must be non-null Integers, in
			// the order Count then LastId.
			int Count = (Integer) params[0];
			int LastId = (Integer) params[1];

			String uri = "https://app.metro.example" + name;
			// CreateParams receives alternating names and values.
			result = Utils.getSSLPost(uri, CreateParams("Count", Count, "LastId", LastId));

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
				// optBoolean gives false when HasElse is missing.
				Boolean HasElse =Data.optBoolean("HasElse"); 
				map.put("hasElse", HasElse);
				// Read from Data. optString gives "" when absent.
				String LastMerchantId = Data.optString("LastMerchantId");
				map.put("lastMerchantId", LastMerchantId);
				
				JSONArray GoodList = Data.optJSONArray("GoodList");
				// GoodList is null-checked, so a 200 reply without it gives an empty list. Data
				// itself is not checked.
				if(GoodList!=null){
				for (int i = 0; i < GoodList.length(); i++) {
					JSONObject oneJSON = GoodList.optJSONObject(i);
					String ID = oneJSON.optString("ID");
					String PermID = oneJSON.optString("PermID");
					String BagID = oneJSON.optString("BagID");
					String Name = oneJSON.optString("Name");
					String CategoryName = oneJSON.optString("CategoryName");
					// The key is read as "Desccription" and stored as "desccription", so readers
					// of the map must use that exact spelling.
					String Desccription = oneJSON.optString("Desccription");
					String Status = oneJSON.optString("Status");
					String NewPrice = oneJSON.optString("NewPrice");
					
					String OldPrice = oneJSON.optString("OldPrice");
					// The sales, inventory and surplus counts read as 0 when missing or
					// non-numeric.
					int SalesVolume = oneJSON.optInt("SalesVolume");
					int Inventory = oneJSON.optInt("Inventory");
					int Surplus = oneJSON.optInt("Surplus");
					String Image = oneJSON.optString("Image");
					String ShopID = oneJSON.optString("ShopID");
					String BeginTime = oneJSON.optString("BeginTime");
					String EndTime = oneJSON.optString("EndTime");
					String Ext = oneJSON.optString("Ext");
					// Distance is passed on as the reply's string, with no numeric parsing.
					String Distance =oneJSON.optString("Distance");

					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", ID);
					oneMap.put("permID", PermID);
					oneMap.put("bagID", BagID);
					oneMap.put("name", Name);
					oneMap.put("categoryName", CategoryName);
					oneMap.put("desccription", Desccription);
					oneMap.put("status", Status);
					oneMap.put("newPrice", NewPrice);
					oneMap.put("oldPrice", OldPrice);
					oneMap.put("salesVolume", SalesVolume);
					oneMap.put("inventory", Inventory);
					oneMap.put("surplus", Surplus);
					oneMap.put("image", Image);
					oneMap.put("shopID", ShopID);
					oneMap.put("beginTime", BeginTime);
					oneMap.put("endTime", EndTime);
					oneMap.put("ext", Ext);
					oneMap.put("distance", Distance);
					list.add(oneMap);
				}}

			} else if (code == 500) {
				String message = object.getString("Message");
				// Only the offline reply built in doInBackground matches this text, so it produces
				// a toast and no "message" key.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				// Code 101 shows the expired-login toast, keeps the server message and opens
				// login.
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// "list" is present for every Code when parsing succeeds, and empty unless a 200 reply
			// had goods. A JSONException leaves it out, and the listener is still called below.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listener.onGetGoodList(map);
	}

	/**
	 * 获取商品列表接口
	 * 
	 */
	public interface OnGetGoodListListener {
		public void onGetGoodList(HashMap<String, Object> map);
	}

}
