/*
 * Loads one page of the user's favorable items and delivers them to a listener as a map.
 * doInBackground sends status, paging values, token and device number to the GetFavorableByUser
 * endpoint, or builds a local Code 500 reply when there is no network. onPostExecute parses the
 * reply; on code 200 it copies the paging fields and every FavorableList entry, including its Ids
 * array, into plain maps. Codes 500 and 101 and any other code get the same toast, message and
 * login handling as the sibling tasks, and the listener is called at the end even if parsing
 * threw.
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

public class GetFavorableByUserTask extends BaseTask {

	private Context mContext;
	private String name = "/ESS/GIM/GetFavorableByUser?";
	private OnGetFavorableByUserListener listener;

	public GetFavorableByUserTask(Context context) {
		super(context);
		this.mContext = context;
	}

	public interface OnGetFavorableByUserListener {
		public void onGetFavorableByUser(HashMap<String, Object> map);
	}

	public void setListener(OnGetFavorableByUserListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Expected params: String status, Integer count, Integer last id, String token, String
			// device number; count and last id are unboxed into int, so a null there throws.
			String Status = (String) params[0];
			int Count = (Integer) params[1];
			int LastId = (Integer) params[2];
			String token = (String) params[3];
			String DeviceNo = (String) params[4];
			String uri = "https://api.transit.example" + name;
			// Status goes right after '?', so status "1", count 10 and last id 0 give
			// ...GetFavorableByUser?Status=1&Count=10&LastId=0&Token=...&DeviceNo=....
			uri = uri.concat("Status=" + Status);
			uri = uri.concat("&Count=" + Count);
			uri = uri.concat("&LastId=" + LastId);
			uri = uri.concat("&Token=" + token);
			uri = uri.concat("&DeviceNo=" + DeviceNo);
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
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				// The paging fields come from Data and are put only on code 200, so for other
				// codes the map holds no "lastId", "hasElse" or "lastMerchantId".
				JSONObject dataObject = object.optJSONObject("Data");
				map.put("lastId", dataObject.optInt("LastId"));
				String LastMerchantId = dataObject.optString("LastMerchantId");
				map.put("lastMerchantId", LastMerchantId);
				Boolean HasElse = dataObject.optBoolean("HasElse");
				map.put("hasElse", HasElse);
				JSONArray array = dataObject.optJSONArray("FavorableList");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject oneJSON = array.optJSONObject(i);
						// Ids is copied into a List<String>; when the entry has no Ids array, the
						// item still gets an empty list rather than no "ids" key.
						JSONArray idsArray = oneJSON.optJSONArray("Ids");
						List<String> ids = new ArrayList<String>();
						if (idsArray != null) {
							for (int j = 0; j < idsArray.length(); j++) {
								String id = idsArray.optString(j);
								ids.add(id);
							}
						}
						String id = oneJSON.optString("ID");
						String PermID = oneJSON.optString("PermID");
						String BagID = oneJSON.optString("BagID");
						String Name = oneJSON.optString("Name");
						String CategoryName = oneJSON.optString("CategoryName");
						String Desccription = oneJSON.optString("Desccription");
						String Status = oneJSON.optString("Status");
						String NewPrice = oneJSON.optString("NewPrice");
						String OldPrice = oneJSON.optString("OldPrice");
						String SalesVolume = oneJSON.optString("SalesVolume");
						String Inventory = oneJSON.optString("Inventory");
						// Surplus and Count are stored as Integer while every other item field is
						// a String, so readers of the map must cast them to match.
						int Surplus = oneJSON.optInt("Surplus");
						String Image = oneJSON.optString("Image");
						String ShopID = oneJSON.optString("ShopID");
						String BeginTime = oneJSON.optString("BeginTime");
						String EndTime = oneJSON.optString("EndTime");
						String Ext = oneJSON.optString("Ext");
						String Distance = oneJSON.optString("Distance");
						int Count = oneJSON.optInt("Count");
						// Item keys are lower-camel forms of the JSON names; "desccription" keeps
						// the spelling of the JSON key it is read from.
						HashMap<String, Object> oneMap = new HashMap<String, Object>();
						oneMap.put("id", id);
						oneMap.put("ids", ids);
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
						oneMap.put("count", Count);
						list.add(oneMap);
					}
				}
			} else if (code == 500) {
				// A 500 whose Message equals the text built offline only shows a toast; any other
				// 500 message goes into the map without one.
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				// Code 101 shows a fixed login-expired toast, still forwards the server's Message,
				// and calls MyApplication.jumpLogin.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else {
				// Any other non-200 code shows the server's Message as a toast and forwards it as
				// well.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetFavorableByUser(map);
	}

}
