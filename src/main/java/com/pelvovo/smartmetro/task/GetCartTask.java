/*
 * Turns a cart JSON array, passed as the first execute parameter, into a list of maps with one map
 * per item, and hands that list to a GetCartListener. doInBackground does the parsing and
 * onPostExecute calls the listener, so setListener must be called before the task completes. No
 * network request is made; the caller supplies the raw text.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetCartTask extends AsyncTask<Object, Integer, List<HashMap<String, Object>>> {
	/**
	 * onPostExecute reads this without a null check, so it must be set before the task finishes.
	 */
	private GetCartListener listener;
	private Context mContext;
	
	public void setListener(GetCartListener listener) {
		this.listener = listener;
	}
	
	public GetCartTask(Context mContext) {
		this.mContext = mContext;
	}
	
	@Override
	protected List<HashMap<String, Object>> doInBackground(Object... params) {
		// params[0] must be a String holding a JSON array; any other type fails the cast.
		String result = (String)params[0];
		List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String,Object>>();
		// If parsing fails partway, the catch below lets the method return the maps built so far,
		// so the listener can get a partial or empty list instead of an error.
		try {
			JSONArray cartArray = new JSONArray(result);
			for (int i = 0; i < cartArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject goodObject = cartArray.optJSONObject(i);
				String id = goodObject.optString("ID");								//ID
				String name = goodObject.optString("Name");							//Name
				String categoryName = goodObject.optString("CategoryName");			//CategoryName
				String description = goodObject.optString("Description");			//Description
				String businessType = goodObject.optString("BusinessType");			//BusinessType
				String status = goodObject.optString("Status");						//Status
				String newPrice = goodObject.optString("NewPrice");					//NewPrice
				String oldPrice = goodObject.optString("OldPrice");					//OldPrice
				String salesVolume = goodObject.optString("SalesVolume");			//SalesVolume
				goodObject.optString("json");
				JSONArray pictures = goodObject.optJSONArray("Picture");			//Picture
				List<String> picList = new ArrayList<String>();
				// The loop reads pictures.length() directly, so each cart entry is expected to
				// carry a Picture array; its entries are copied into picList in order.
				for (int j = 0; j < pictures.length(); j++) {
					String picture = pictures.optString(j);
					picList.add(picture);
				}
				String canRetreat = goodObject.optString("CanRetreat");				//CanRetreat
				String url = goodObject.optString("Url");			                //Url
				// SendType and trans_way are read as ints and stored as Integer values, while the
				// other fields stay strings.
				int sendType = goodObject.optInt("SendType");			            //SendType
				String beginTime = goodObject.optString("BeginTime");			    //BeginTime
				String shopID = goodObject.optString("shopID");			            //shopID
				int trans_way = goodObject.optInt("trans_way");			            //trans_way
				String pickID = goodObject.optString("pickID");			            //pickID
                String pickName = goodObject.optString("pickName");                 //pickName
				String number = goodObject.optString("number");						//number
				map.put("id", id);
				map.put("name", name);
				map.put("categoryName", categoryName);
				map.put("description", description);
				map.put("businessType", businessType);
				map.put("status", status);
				map.put("newPrice", newPrice);
				map.put("oldPrice", oldPrice);
				map.put("salesVolume", salesVolume);
				map.put("picList", picList);
				map.put("canRetreat", canRetreat);
				map.put("url", url);
				map.put("sendType", sendType);
				map.put("beginTime", beginTime);
				map.put("name", name);
				map.put("shopID", shopID);
				map.put("trans_way", trans_way);
				map.put("pickID", pickID);
				map.put("pickName", pickName);
				map.put("number", number);
				// Every entry starts with isCheck set to false, and json keeps the whole source
				// object as a string beside the extracted fields.
				map.put("isCheck", false);
				map.put("json", goodObject.toString());
				dataList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	@Override
	protected void onPostExecute(List<HashMap<String, Object>> list) {
		listener.onGetCart(list);
	}



	/**
	 * Receives the parsed list once the task has completed.
	 */
	public interface GetCartListener {
		void onGetCart(List<HashMap<String, Object>> list);
	}
}
