/*
 * Reads one page of the user's cart and delivers the goods and paging data to a listener.
 * doInBackground builds a query from four String execute arguments, or returns a synthesized Code
 * 500 JSON text when MyApplication reports no network. onPostExecute parses the response; on Code
 * 200 it turns each GoodsList entry into a map of strings plus a selection flag and stores the
 * paging fields, and otherwise toasts or records the message. The listener registered through
 * setListener is always called at the end.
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

public class GetCart extends BaseTask {

	private OnGetCartListener listener;
	/**
	 * Ends in a question mark so PageIndex can be appended as the first query pair.
	 */
	private String name = "/ESS/SCM/GetCart?";
	private Context mContext;
	
	public GetCart(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetCartListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		if (MyApplication.isNetworkAvailable(mContext)) {

			// Four Strings are expected in order page index, page size, token, device number,
			// becoming PageIndex, Count, Token and DeviceNo; a non-String argument fails the cast.
			String pageIndex = (String) params[0];
			String count = (String) params[1];
			String token = (String) params[2];
			String deviceNo = (String) params[3];
			String uri = "https://api.transit.example" + name;
			uri = uri.concat("PageIndex="+pageIndex);
			uri = uri.concat("&Count="+count);
			uri = uri.concat("&Token="+token);
			uri = uri.concat("&DeviceNo="+deviceNo);
			result = Utils.getSSL(uri);
		}
		else {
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
	protected void onPostExecute(String result){
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> goodList = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				
				JSONObject dataObject = object.optJSONObject("Data");
				
				// Paging values Count, HasElse and CurrentPageIndex are read as strings and stored
				// under count, hasElse and currentPageIndex.
				String count = dataObject.optString("Count");
				String hasElse = dataObject.optString("HasElse");
				String currentPageIndex = dataObject.optString("CurrentPageIndex");
				
				JSONArray goodArray = dataObject.optJSONArray("GoodsList");
				for(int i = 0; i < goodArray.length(); i++) {
					JSONObject oneGood = goodArray.optJSONObject(i);
					String id = oneGood.optString("Id");
					String userID = oneGood.optString("UserID");
					String goodsID = oneGood.optString("GoodsID");
					String goodsName = oneGood.optString("GoodsName");
					String price = oneGood.optString("Price");
					String quantity = oneGood.optString("Quantity");
					String sendMethod = oneGood.optString("SendMethod");
					String bySelfPoint = oneGood.optString("BySelfPoint");
					String picture = oneGood.optString("Picture");
					// Every item starts with isCheck as Boolean false; this parser never sets it
					// true, so any selection state comes from callers changing the map.
					Boolean isCheck = false;
					HashMap<String, Object> goodMap = new HashMap<String, Object>();
					goodMap.put("id", id);
					goodMap.put("userID", userID);
					goodMap.put("goodsID", goodsID);
					goodMap.put("goodsName", goodsName);
					goodMap.put("price", price);
					goodMap.put("quantity", quantity);
					goodMap.put("sendMethod", sendMethod);
					goodMap.put("bySelfPoint", bySelfPoint);
					goodMap.put("picture", picture);
					goodMap.put("isCheck", isCheck);
					goodList.add(goodMap);
				}
				map.put("count", count);
				map.put("hasElse", hasElse);
				map.put("currentPageIndex", currentPageIndex);
				// goodsList, like the paging keys, is stored only on Code 200; for other codes the
				// map has no goodsList key, unlike the other tasks here, which always add list.
				map.put("goodsList", goodList);
			}
			else if (code == 500) {
				String msg = object.getString("Message");
				// The offline text from doInBackground produces only a toast; the map then holds
				// just code.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				else {
					map.put("message", msg);
				}
			}
			else if (code == 101) {
				// Fixed toast text is shown instead of the server message, which is still stored
				// before MyApplication.jumpLogin is called.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}
			else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called after the try block, so a JSONException hands the listener whatever keys were
		// stored before it.
		listener.onGetCart(map);
	}
	
	public interface OnGetCartListener {
		public void onGetCart(HashMap<String,Object> map);
	}
}
