/*
 * Loads one business district's details plus a page of its news items and reports them to a
 * listener as a nested map. The constructor fixes the district ID, page index and page size.
 * doInBackground sends those as request parameters, or builds a Code 500 JSON object when
 * MyApplication reports no network. onPostExecute parses the text, copies district fields and the
 * Items array on Code 200, and otherwise toasts or records the message before calling the
 * listener.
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

public class GetBusinessDistrictNewsTask extends BaseTask {

	private Context mContext;
	private OnGetBusinessDistrictNewsListener listener;
	private int count = 10;
	private int page = 1;
	private int type = 0;
	private String name = "/ESS/BCMS/GetBusinessDistrictNews";
	
	/**
	 * Type is sent as BusinessDistrictID, Page as PageIndex and Count as Count; the field defaults
	 * are always overwritten here.
	 */
	public GetBusinessDistrictNewsTask(Context context,int Type,int Page,int Count) {
		super(context);
		mContext = context;
		type = Type;
		count = Count;
		page = Page;
	}
	
	public void setListener(OnGetBusinessDistrictNewsListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String uri = "https://api.transit.example" + name;
			// CreateParams receives alternating name/value pairs; e.g. new
			// GetBusinessDistrictNewsTask(ctx, 3, 2, 10) sends Count=10, PageIndex=2,
			// BusinessDistrictID=3.
			result = Utils.getSSLPost(uri, CreateParams("Count",count,"PageIndex",page,"BusinessDistrictID",type));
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
	protected void onPostExecute(String result) {
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			resultMap.put("code", code);
			// Created before branching and stored under list afterwards, so every parse that does
			// not throw yields a list key, empty unless Code is 200.
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
			if (code == 200) {
				JSONObject jdata = object.optJSONObject("Data");
				// District fields are renamed to short keys (ShoppingGuide becomes ibuy,
				// TrafficGuide becomes traffic, Description becomes descript) that callers must
				// use instead of the server names.
				resultMap.put("id", jdata.optInt("BusinessDistrictID"));
				resultMap.put("name", jdata.optString("BusinessDistrictName"));
				resultMap.put("descript", jdata.optString("Description"));
				resultMap.put("image", jdata.optString("HeadImage"));
				resultMap.put("count", jdata.optInt("Count"));
				resultMap.put("ibuy", jdata.optString("ShoppingGuide"));
				resultMap.put("intro", jdata.optString("Introduction"));
				resultMap.put("traffic", jdata.optString("TrafficGuide"));
				JSONArray array = jdata.optJSONArray("Items");
				for(int i = 0; i < array.length(); i++) {
					JSONObject oneObject = array.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", oneObject.optString("Name"));
					map.put("time", oneObject.optString("PublishTime"));
					map.put("tag", oneObject.optInt("Tag"));
					map.put("content", oneObject.optString("Content"));
					map.put("url", oneObject.optString("Url"));
					JSONArray images = oneObject.optJSONArray("Images");
					// Images becomes a String array of the same length, index for index; an item
					// with two images yields a two-element array under images.
					String [] _images = new String[images.length()];
					for (int j = 0; j < images.length(); j++) {
						_images[j] = images.optString(j);
					}
					map.put("images", _images);
					tempList.add(map);
				}
				
			}else if (code == 500) {
				String msg = object.getString("Message");
				// Equal to the offline text from doInBackground: only a toast is shown and no
				// message key is stored.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				}
				else {
					resultMap.put("message", msg);
				}
			}
			else if (code == 101) {
				// The toast shows fixed text rather than the server message, while the server
				// message is still stored before MyApplication.jumpLogin is called.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				resultMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}
			else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				resultMap.put("message", message);
			}
			resultMap.put("list", tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called after the try block, so a JSONException still reaches the listener with whatever
		// keys were set before it.
		listener.onGetBusinessDistrictNews(resultMap);
	}
	
	public interface OnGetBusinessDistrictNewsListener {
		public void onGetBusinessDistrictNews(HashMap<String,Object> resultMap);	
	}
}
