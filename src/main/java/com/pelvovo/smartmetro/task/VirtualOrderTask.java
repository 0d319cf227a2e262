/*
 * Places an order by posting one order-goods string and turns the server's reply into nested maps
 * for an OnVirtualOrderListener. doInBackground sends the request, or builds a local Code 500
 * reply when offline. On code 200, onPostExecute copies the order header, each sub-order and each
 * sub-order's goods into HashMaps and lists. Other codes give code plus message, with toasts and a
 * login jump on 101. The listener is then called with the map.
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

public class VirtualOrderTask extends BaseTask {

	private OnVirtualOrderListener listener;
	/**
	 * Unlike the query-string tasks, this path has no '?', because the data travels in the POST
	 * body.
	 */
	private String name = "/ESS/OM/VirtualOrder";
	private Context mContext;
	
	
	public VirtualOrderTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnVirtualOrderListener listener) {
		this.listener = listener;
	}

	public interface OnVirtualOrderListener {
		void onVirtualOrder(HashMap<String, Object> hashMap);
	}
	
	
	@Override
	protected String doInBackground(Object... params) {
		String json;
		if(MyApplication.isNetworkAvailable(mContext)){
			new ArrayList<>();
			String OrderGoodsItem = (String) params[0];
			String url = "https://api.metro-service.example" + name;
			// The single caller argument becomes the OrderGoodsItem field of the body built by
			// CreateParams.
			json = Utils.getSSLPost(url, CreateParams("OrderGoodsItem", OrderGoodsItem));
		}else{
			// Offline, the reply is built in the server's Code/Message shape so that parsing needs
			// no special case.
			JSONObject obj= new JSONObject(); 
			try {
				obj.put("Code", 500);
				obj.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = obj.toString();
		}
		return json;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.optInt("Code");
			hashMap.put("code", code);
			if(code==200){
				// Every field is read with optString, so prices, counts and times reach the
				// listener as Strings, not numbers.
				JSONObject data = obj.optJSONObject("Data");
				String UserID = data.optString("UserID");
				String ID = data.optString("ID");
				String CreateTime = data.optString("CreateTime");
				String SplitNum = data.optString("SplitNum");
				String TotalPrice = data.optString("TotalPrice");
				List<HashMap<String, Object>> subOrders = new ArrayList<>();
				JSONArray array = data.optJSONArray("SubOrders");
				// Each SubOrders entry becomes one map in subOrders. Example: two sub-orders, the
				// first with three GoodList items, give subList size 2 and a first goodList of
				// size 3.
				for(int i=0; i<array.length();i++){
					JSONObject obj2=array.optJSONObject(i);
					String UserID2 = obj2.optString("UserID");
					String orderID = obj2.optString("OrderID");
					String orderCode = obj2.optString("OrderCode");
					String status = obj2.optString("Status");
					String totalPrice2 = obj2.optString("TotalPrice");
					String discountPrice = obj2.optString("DiscountPrice");
					String lastPrice = obj2.optString("LastPrice");
					String sendMethod = obj2.optString("SendMethod");
					String userAddID = obj2.optString("UserAddID");
					String payMethod = obj2.optString("PayMethod");
					String createTime = obj2.optString("CreateTime");
					String payTime = obj2.optString("PayTime");
					String shipTime = obj2.optString("ShipTime");
					String receiptTime = obj2.optString("ReceiptTime");
					String bySelfPOI = obj2.optString("BySelfPOI");
					String bySelfName = obj2.optString("BySelfName");
					String postage = obj2.optString("Postage");
					JSONArray goodList = obj2.optJSONArray("GoodList");
					List<HashMap<String, Object>> goods = new ArrayList<>();
					// Each goods entry becomes a map with id, name, price, count and picture. The
					// local name here hides the endpoint field only inside this loop.
					for(int j=0; j<goodList.length();j++){
						JSONObject obj3=goodList.optJSONObject(j);
						String id = obj3.optString("ID");
						String name = obj3.optString("Name");
						String price = obj3.optString("Price");
						String count = obj3.optString("Count");
						String picture = obj3.optString("Picture");
						HashMap<String, Object> good = new HashMap<>();
						good.put("id", id);
						good.put("name", name);
						good.put("price", price);
						good.put("count", count);
						good.put("picture", picture);
						goods.add(good);
					}
					HashMap<String, Object> sub = new HashMap<String, Object>();
					sub.put("userID", UserID2);
					sub.put("orderID", orderID);
					sub.put("orderCode", orderCode);
					sub.put("status", status);
					// The sub-order total is stored under "totalPrice1", which keeps it apart from
					// the order-level "totalPrice" key.
					sub.put("totalPrice1", totalPrice2);
					sub.put("discountPrice", discountPrice);
					sub.put("lastPrice", lastPrice);
					sub.put("sendMethod", sendMethod);
					sub.put("userAddID", userAddID);
					sub.put("payMethod", payMethod);
					sub.put("createTime", createTime);
					sub.put("payTime", payTime);
					sub.put("shipTime", shipTime);
					sub.put("receiptTime", receiptTime);
					sub.put("goodList", goods);
					sub.put("bySelfPOI", bySelfPOI);
					sub.put("bySelfName", bySelfName);
					sub.put("postage", postage);
					subOrders.add(sub);
				}
				hashMap.put("userID", UserID);
				hashMap.put("id", ID);
				hashMap.put("createTime", CreateTime);
				hashMap.put("splitNum", SplitNum);
				hashMap.put("totalPrice", TotalPrice);
				hashMap.put("subList", subOrders);
				// The whole Data object is also passed on as raw JSON text under "json", next to
				// the parsed fields.
				hashMap.put("json", data.toString());
			}else if(code==500){
				String message=obj.getString("Message");
				// The local offline reply only shows a toast and leaves message out of the map.
				if(message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					hashMap.put("message", message);
				}
			}else if(code==101){
				String message=obj.getString("Message");
				// Code 101 shows a fixed toast, keeps the server message and sends the user to
				// login.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				hashMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message=obj.getString("Message");
				ToastUtils.showToast(mContext, message);
				hashMap.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener is called on every path, including after a JSONException. In that case the
		// map may hold only the keys stored before the exception.
		listener.onVirtualOrder(hashMap);
	}
}
