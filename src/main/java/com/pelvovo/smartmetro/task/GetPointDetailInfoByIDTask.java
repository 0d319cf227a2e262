/*
 * Fetches the detail record for one map point and turns the JSON reply into a HashMap for a
 * listener. doInBackground builds a GET query from ID, Type and an optional Token and DeviceNo.
 * With no network it instead makes a local reply with Code 500 and a fixed message, and
 * onPostExecute parses either one. On Code 200 the point's own fields go into the map along with
 * five lists of flattened entries; other codes lead to a toast, a message key or a jump to login.
 * setListener has to be called before the task finishes, since onPostExecute calls the listener on
 * every path.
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

public class GetPointDetailInfoByIDTask extends BaseTask{
	private Context mContext;
	private OnGetPointDetailInfoByIDListener listener;
	/**
	 * Endpoint path ending in "?", so the first query field is appended straight after it with no
	 * separator.
	 */
	private String name = "/GIS/IPM/GetPointDetailInfoByID?";
	public GetPointDetailInfoByIDTask(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setListener(OnGetPointDetailInfoByIDListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String str;
		if (MyApplication.isNetworkAvailable(mContext)) {
			String Id = (String) params[0];
			String Type = (String) params[1];
			String Token = (String) params[2];
			String DeviceNo = (String) params[3];
			String uri = "https://service.example" + name;
			uri = uri.concat("ID="+Id);
			uri = uri.concat("&Type="+Type);
			// Token and DeviceNo are sent together or not at all. ID 12, Type 3 and an empty token
			// give just ID=12&Type=3, while token abc and device d1 append &Token=abc&DeviceNo=d1.
			if (!Token.equals("")) {
				uri = uri.concat("&Token="+Token);
				uri = uri.concat("&DeviceNo="+DeviceNo);
			}
			str = Utils.getSSL(uri);
		} else {
			// The offline reply is shaped like a server error, so onPostExecute handles it in its
			// Code 500 branch.
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			str = object.toString();
		}
		return str;
	}
	@Override
	protected void onPostExecute(String result) {
		// The listener receives this map on every path; if parsing throws JSONException, it holds
		// only what was put before the throw.
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			// All five lists exist before the branch and are put into the map after it, so on
			// non-200 codes the listener still gets them, empty.
			List<HashMap<String, Object>> shopList = new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> shopGoodList = new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> bikeList = new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> busLineList = new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> jumpList = new ArrayList<HashMap<String,Object>>();
			int code = object.optInt("Code");
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				String id = dataObject.optString("ID");
				String typeid = dataObject.optString("TypeID");
				String name = dataObject.optString("Name");
				String Type = dataObject.optString("Type");
				String X = dataObject.optString("X");
				String Y = dataObject.optString("Y");
				String CoordType = dataObject.optString("CoordType");
				String ShowText = dataObject.optString("ShowText");
				
				String Number = dataObject.optString("Number");
				String AvailableNumber = dataObject.optString("AvailableNumber");
				// Only a value of 1 marks the point as collected; 0, 2 or any other number gives
				// false.
				int IsCollection = dataObject.optInt("IsCollection");
				Boolean isCollection = false;
				if (IsCollection == 1) {
					isCollection = true;
				}
				
				map.put("id", id);
				map.put("name", name);
				map.put("type", Type);
				map.put("x", X);
				map.put("y", Y);
				map.put("coordType", CoordType);
				map.put("showText", ShowText);
				
				map.put("number", Number);
				map.put("availableNumber", AvailableNumber);
				
				map.put("isCollection", isCollection);
				map.put("typeid", typeid);
				// Each array entry becomes its own small map with lower-camel keys, in array
				// order. Shop and bike entries carry id, name and type, goods add an image URL and
				// prices, bus lines add the station IDs string, and redirects carry name, desc,
				// ext, photo, jumpType and jumpJson with no id.
				JSONArray shopArray = dataObject.optJSONArray("ShopList");
				for (int i = 0; i < shopArray.length(); i++) {
					JSONObject oneJSON = shopArray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name1 = oneJSON.optString("Name");
					String type = oneJSON.optString("Type");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name1);
					oneMap.put("type", type);
					
					shopList.add(oneMap);
				}
				JSONArray shopGoodArray = dataObject.optJSONArray("ShopGoodList");
				for (int i = 0; i < shopGoodArray.length(); i++) {
					JSONObject oneJSON = shopGoodArray.optJSONObject(i);
					String id2 = oneJSON.optString("ID");
					String name2 = oneJSON.optString("Name");
					String ImageUrl = oneJSON.optString("ImageUrl");
					String Price = oneJSON.optString("Price");
					String OldPrice = oneJSON.optString("OldPrice");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id2);
					oneMap.put("name", name2);
					
					oneMap.put("imageUrl", ImageUrl);
					oneMap.put("price", Price);
					oneMap.put("oldPrice", OldPrice);
					shopGoodList.add(oneMap);
				}
				JSONArray bikeArray = dataObject.optJSONArray("BikeList");
				for (int i = 0; i < bikeArray.length(); i++) {
					JSONObject oneJSON = bikeArray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name1 = oneJSON.optString("Name");
					String type = oneJSON.optString("Type");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name1);
					oneMap.put("type", type);
					
					bikeList.add(oneMap);
				}
				JSONArray busLineArray = dataObject.optJSONArray("BusLineList");
				for (int i = 0; i < busLineArray.length(); i++) {
					JSONObject oneJSON = busLineArray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String name1 = oneJSON.optString("Name");
					String BusStationIDs = oneJSON.optString("BusStationIDs");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id1);
					oneMap.put("name", name1);
					
					oneMap.put("busStationIDs", BusStationIDs);
					
					busLineList.add(oneMap);
				}
				JSONArray jumpArray = dataObject.optJSONArray("AppRedirects");
				for (int i = 0; i < jumpArray.length(); i++) {
					JSONObject oneJSON = jumpArray.optJSONObject(i);
					String Name = oneJSON.optString("Name");
					String Desc = oneJSON.optString("Desc");
					String Ext = oneJSON.optString("Ext");
					String Photo = oneJSON.optString("Photo");
					String JumpType = oneJSON.optString("JumpType");
					String JumpJson = oneJSON.optString("JumpJson");

					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("name", Name);
					oneMap.put("desc", Desc);
					oneMap.put("ext", Ext);
					oneMap.put("photo", Photo);
					oneMap.put("jumpType", JumpType);
					oneMap.put("jumpJson", JumpJson);

					jumpList.add(oneMap);
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			map.put("shopList", shopList);
			map.put("shopGoodList", shopGoodList);
			map.put("bikeList", bikeList);
			map.put("busLineList", busLineList);
			map.put("jumpList", jumpList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetPointDetailInfoByID(map);
	}
	
	public interface OnGetPointDetailInfoByIDListener {
		public void onGetPointDetailInfoByID(HashMap<String, Object> map);
	}
}
