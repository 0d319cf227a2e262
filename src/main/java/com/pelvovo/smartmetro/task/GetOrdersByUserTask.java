/*
 * Fetches a page of the user's orders and turns the JSON reply into nested maps for a listener.
 * doInBackground takes a status, a count and a last ID and posts them with a fixed BusinessType
 * list. When offline it builds a local Code 500 reply instead. onPostExecute parses that reply and
 * hands one HashMap to the listener given through setListener. The status field is written in
 * doInBackground and read in onPostExecute, so it links the two steps and decides whether split
 * orders are merged. lastId and hasElse are passed back so the caller can supply a last ID on a
 * later call.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetOrdersByUserTask extends BaseTask{

	private String name = "/ESS/OM/GetOrdersByUser?";
	private OnGetOrdersByUserListener listener;
	private Context mContext;
	/**
	 * Stays "" unless doInBackground runs with network available, so an offline reply is always
	 * parsed on the non-merging path.
	 */
	private String status = "";
	private String preID = "";

	public GetOrdersByUserTask(Context context) {
		super(context);
		mContext = context;
	}

	public interface OnGetOrdersByUserListener {
		public void onGetOrdersByUser(HashMap<String, Object> result);
	}

	public void setListener(OnGetOrdersByUserListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
		if (MyApplication.isNetworkAvailable(mContext)) {
			status = (String) params[0];
			Integer count = (Integer) params[1];
			Integer lastId = (Integer) params[2];
			String uri = "https://app.subway.example" + name;
			// The BusinessType list is the same fixed text on every request, whatever status is
			// asked for.
			result = Utils.getSSLPost(uri, CreateParams("status", status, "count", count, "lastid", lastId,
					"BusinessType", "1,2,5,4,8"));
		} else {
			// The offline reply uses the same Code/Message shape as a server reply, so
			// onPostExecute handles it in its code 500 branch with no separate path.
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
			// Filled only for code 200 but put into the map for every code, so error replies carry
			// an empty list.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				int lastId = dataObject.optInt("LastId");
				map.put("lastId", lastId);
				Boolean HasElse = dataObject.optBoolean("HasElse");
				map.put("hasElse", HasElse);
				
				JSONArray array = dataObject.optJSONArray("OrderList");
				// A missing OrderList leaves list empty rather than failing.
				if (array != null) {
					// for status "3", consecutive entries sharing an OrderSumID are merged into one order
					if (status.equals("3")) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject oneJSON = array.optJSONObject(i);
							String id = oneJSON.optString("ID");
							String orderSumID = oneJSON.optString("OrderSumID");
							String onlyOne = oneJSON.optString("OnlyOne");
							String Code = oneJSON.optString("Code");
							int Status = oneJSON.optInt("Status", 0);
							String StatusDisplay = oneJSON.optString("StatusDisplay");
							String BusinessType = oneJSON.optString("BusinessType");
							String TotalCount = oneJSON.optString("TotalCount");
							String TotalPrice = oneJSON.optString("TotalPrice");
							JSONArray goodArray = oneJSON.optJSONArray("GoodsList");
							List<HashMap<String, Object>> goodList = new ArrayList<HashMap<String, Object>>();
							// Each goods entry is copied field by field as text into its own map,
							// the same shape the non-merging branch builds below.
							for (int j = 0; j < goodArray.length(); j++) {
								JSONObject goodJSON = goodArray.optJSONObject(j);
								String id1 = goodJSON.optString("ID");
								String name1 = goodJSON.optString("Name");
								String newPrice1 = goodJSON.optString("NewPrice");
								String oldPrice1 = goodJSON.optString("OldPrice");
								String image1 = goodJSON.optString("Image");
								String quantity1 = goodJSON.optString("Quantity");
								String BusinessType1 = goodJSON.optString("BusinessType");
								String VouchId = goodJSON.optString("VouchId");
								HashMap<String, Object> map1 = new HashMap<String, Object>();
								map1.put("id", id1);
								map1.put("name", name1);
								map1.put("newPrice", newPrice1);
								map1.put("oldPrice", oldPrice1);
								map1.put("image", image1);
								map1.put("quantity", quantity1);
								map1.put("businessType", BusinessType1);
								map1.put("vouchId", VouchId);
								goodList.add(map1);
							}
							// "1" always starts its own entry. "0" is folded into the last entry
							// in list when that entry has the same orderSumID, and otherwise
							// starts a new one. Any other OnlyOne value adds nothing. Example:
							// rows (0, S1, count 2), (0, S1, count 1), (0, S2, count 4) give two
							// entries: S1 with totalCount "3" and S2 with "4".
							if(onlyOne.equals("1")){
								HashMap<String, Object> oneMap = new HashMap<String, Object>();
								oneMap.put("id", id);
								oneMap.put("onlyOne", onlyOne);
								oneMap.put("orderSumID", orderSumID);
								oneMap.put("code", Code);
								oneMap.put("status", Status);
								oneMap.put("statusDisplay", StatusDisplay);
								oneMap.put("businessType", BusinessType);
								oneMap.put("totalCount", TotalCount);
								oneMap.put("totalPrice", TotalPrice);
								oneMap.put("goodList", goodList);
								list.add(oneMap);
							}else if(onlyOne.equals("0")){
								if(list.size()>0){
									HashMap<String, Object> existMap = list.get(list.size()-1);
									String existOrderSumID = (String) existMap.get("orderSumID");
									if(existOrderSumID.equals(orderSumID)){
										// existGoodList is the list object stored in existMap, so
										// addAll updates the stored entry in place.
										List<HashMap<String, Object>> existGoodList = (List<HashMap<String, Object>>) existMap.get("goodList");
										existGoodList.addAll(goodList);
										// Both TotalCount values must be integer text; the sum is
										// stored back as a string so merged and unmerged entries
										// keep the same value type.
										int existCountInt = Integer.parseInt((String)existMap.get("totalCount"));
										int totalCountInt = Integer.parseInt(TotalCount);
										int newCountInt = existCountInt+totalCountInt;
										existMap.put("totalCount", newCountInt+"");
										// Prices are summed as exact decimals and stored back as text.
										// Example: "1.5" + "2.0" give "3.5".
										BigDecimal existPriceF = new BigDecimal(((String)existMap.get("totalPrice")).trim());
										BigDecimal totalPriceF = new BigDecimal(TotalPrice.trim());
										BigDecimal newPriceF = existPriceF.add(totalPriceF);
										existMap.put("totalPrice", newPriceF.toPlainString());
										existMap.put("goodList", existGoodList);
										list.set(list.size()-1, existMap);
									}else{
										HashMap<String, Object> oneMap = new HashMap<String, Object>();
										oneMap.put("id", id);
										oneMap.put("onlyOne", onlyOne);
										oneMap.put("orderSumID", orderSumID);
										oneMap.put("code", Code);
										oneMap.put("status", Status);
										oneMap.put("statusDisplay", StatusDisplay);
										oneMap.put("businessType", BusinessType);
										oneMap.put("totalCount", TotalCount);
										oneMap.put("totalPrice", TotalPrice);
										oneMap.put("goodList", goodList);
										list.add(oneMap);
									}
								}else{
									// With an empty list there is nothing to merge into, so a
									// leading "0" row starts its own entry.
									HashMap<String, Object> oneMap = new HashMap<String, Object>();
									oneMap.put("id", id);
									oneMap.put("onlyOne", onlyOne);
									oneMap.put("orderSumID", orderSumID);
									oneMap.put("code", Code);
									oneMap.put("status", Status);
									oneMap.put("statusDisplay", StatusDisplay);
									oneMap.put("businessType", BusinessType);
									oneMap.put("totalCount", TotalCount);
									oneMap.put("totalPrice", TotalPrice);
									oneMap.put("goodList", goodList);
									list.add(oneMap);
								}
							}
							
						}
					} else {
						// Other statuses keep one entry per row, with no merging, in server order.
						for (int i = 0; i < array.length(); i++) {
							JSONObject oneJSON = array.optJSONObject(i);
							String id = oneJSON.optString("ID");
							String onlyOne = oneJSON.optString("OnlyOne");
							String orderSumID = oneJSON.optString("OrderSumID");
							String Code = oneJSON.optString("Code");
							int Status = oneJSON.optInt("Status", 0);
							String StatusDisplay = oneJSON.optString("StatusDisplay");
							String BusinessType = oneJSON.optString("BusinessType");
							String TotalCount = oneJSON.optString("TotalCount");
							String TotalPrice = oneJSON.optString("TotalPrice");
							JSONArray goodArray = oneJSON.optJSONArray("GoodsList");
							List<HashMap<String, Object>> goodList = new ArrayList<HashMap<String, Object>>();
							for (int j = 0; j < goodArray.length(); j++) {
								JSONObject goodJSON = goodArray.optJSONObject(j);
								String id1 = goodJSON.optString("ID");
								String name1 = goodJSON.optString("Name");
								String newPrice1 = goodJSON.optString("NewPrice");
								String oldPrice1 = goodJSON.optString("OldPrice");
								String image1 = goodJSON.optString("Image");
								String quantity1 = goodJSON.optString("Quantity");
								String BusinessType1 = goodJSON.optString("BusinessType");
								String VouchId = goodJSON.optString("VouchId");
								HashMap<String, Object> map1 = new HashMap<String, Object>();
								map1.put("id", id1);
								map1.put("name", name1);
								map1.put("newPrice", newPrice1);
								map1.put("oldPrice", oldPrice1);
								map1.put("image", image1);
								map1.put("quantity", quantity1);
								map1.put("businessType", BusinessType1);
								map1.put("vouchId", VouchId);
								goodList.add(map1);
							}

							HashMap<String, Object> oneMap = new HashMap<String, Object>();
							oneMap.put("id", id);
							oneMap.put("orderSumID", orderSumID);
							oneMap.put("onlyOne", onlyOne);
							oneMap.put("code", Code);
							oneMap.put("status", Status);
							oneMap.put("statusDisplay", StatusDisplay);
							oneMap.put("businessType", BusinessType);
							oneMap.put("totalCount", TotalCount);
							oneMap.put("totalPrice", TotalPrice);
							oneMap.put("goodList", goodList);
							list.add(oneMap);
						}
					}
				}
			} else if (code == 500) {
				// The offline text is matched exactly. The built-in offline reply only toasts and
				// leaves "message" unset, while a server 500 passes its message on without a
				// toast.
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				// Shows a fixed login-expired text rather than the server message, still passes
				// the server message on, then calls MyApplication.jumpLogin.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				 MyApplication.jumpLogin(mContext);
			}else {
				// Any other code passes the server message on with no toast.
				map.put("message", object.getString("Message"));
			}
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called after the try block, so the listener is reached even when parsing fails.
		listener.onGetOrdersByUser(map);
	}
}
