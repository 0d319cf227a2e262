/*
 * Loads one page of goods for a category and passes them to a listener as a map. doInBackground
 * sends the category, paging values, token and device number to the GetFavorableList endpoint, or
 * builds a local Code 500 reply when there is no network. onPostExecute parses the reply and, on
 * code 200, copies the paging fields from Data and every GoodList entry into plain maps. Error
 * codes get the same toast, message and login handling as the other tasks, and the listener is
 * called at the end even after a parse failure.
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

public class GetFavorableList extends BaseTask {

	private Context mContext;
	private String name = "/ESS/GIM/GetFavorableList?";
	private OnGetFavorableListListener listener;

	public GetFavorableList(Context context) {
		super(context);
		this.mContext = context;
	}

	public interface OnGetFavorableListListener {
		public void onGetFavorableList(HashMap<String, Object> map);
	}

	public void setListener(OnGetFavorableListListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Expected params: String category, Integer count, Integer last id, String token,
			// String device number; count and last id are unboxed, so a null there throws.
			String goodsCategory = (String) params[0];
			int Count = (Integer) params[1];
			int LastId = (Integer) params[2];
			String token = (String) params[3];
			String DeviceNo = (String) params[4];
			String uri = "https://api.transit.example" + name;
			// Category "a", count 10 and last id 0 give
			// ...GetFavorableList?goodsCategory=a&Count=10&LastId=0&Token=...&DeviceNo=....
			uri = uri.concat("goodsCategory=" + goodsCategory);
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
				// LastId, HasElse and LastMerchantId are read from Data only on 200, so failed
				// replies leave these keys out of the map.
				JSONObject dataObject = object.optJSONObject("Data");
				map.put("lastId", dataObject.optInt("LastId"));
				Boolean hasElse = dataObject.optBoolean("HasElse");
				map.put("hasElse", hasElse);
				String lastMerchantId = dataObject.optString("LastMerchantId");
				map.put("lastMerchantId", lastMerchantId);
				JSONArray array = dataObject.optJSONArray("GoodList");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject oneJSON = array.optJSONObject(i);
						String id = oneJSON.optString("ID");
						// Inside this loop the local name hides the field that holds the endpoint
						// path.
						String name = oneJSON.optString("Name");
						String PermID = oneJSON.optString("PermID");
						String BagID = oneJSON.optString("BagID");
						String categoryName = oneJSON.optString("CategoryName");
						String desccription = oneJSON.optString("Desccription");
						String status = oneJSON.optString("Status");
						String newPrice = oneJSON.optString("NewPrice");
						String oldPrice = oneJSON.optString("OldPrice");
						String salesVolume = oneJSON.optString("SalesVolume");
						String inventory = oneJSON.optString("Inventory");
						// Surplus is kept as a String here, whereas GetFavorableByUserTask stores
						// it as an Integer, so code that reads both maps must handle each type.
						String surplus = oneJSON.optString("Surplus");
						String image = oneJSON.optString("Image");
						String shopID = oneJSON.optString("ShopID");
						String ext = oneJSON.optString("Ext");
						String distance = oneJSON.optString("Distance");
						// The keys are lower-camel forms of the JSON names, including "permID" and
						// "bagID", which the flash-buy list does not have.
						HashMap<String, Object> oneMap = new HashMap<String, Object>();
						oneMap.put("id", id);
						oneMap.put("name", name);
						oneMap.put("permID", PermID);
						oneMap.put("bagID", BagID);
						oneMap.put("categoryName", categoryName);
						oneMap.put("desccription", desccription);
						oneMap.put("status", status);
						oneMap.put("newPrice", newPrice);
						oneMap.put("oldPrice", oldPrice);
						oneMap.put("salesVolume", salesVolume);
						oneMap.put("inventory", inventory);
						oneMap.put("surplus", surplus);
						oneMap.put("image", image);
						oneMap.put("shopID", shopID);
						oneMap.put("ext", ext);
						oneMap.put("distance", distance);
						list.add(oneMap);
					}
				}
			} else if (code == 500) {
				// A 500 that matches the offline text only shows a toast; any other 500 message is
				// forwarded without one.
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				// Code 101 shows a fixed login-expired toast, forwards the server's Message and
				// calls MyApplication.jumpLogin.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Every code that parses without error ends with a "list" key, empty unless the code
			// was 200 and GoodList had entries.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetFavorableList(map);
	}

}
