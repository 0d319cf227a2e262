/*
 * Fetches a category tree for one parent id with a GET request and turns it into nested lists of
 * HashMaps for a listener. doInBackground appends the id to the query, or returns a made-up Code
 * 500 reply when offline. For code 200, onPostExecute walks three levels of Items arrays. Each
 * level becomes maps with "id" and "value", and the first two levels also get an "items" list of
 * their children. The finished list goes under "list" next to "code" and any "message".
 * setListener must be called before the result is delivered.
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

public class ShopCategoryDictListTask extends BaseTask
{

	private String name = "/CCS/DM/ShopCategoryDictList?";
	private Context mContext;

	public ShopCategoryDictListTask(Context ctx)
	{
		super(ctx);
		mContext = ctx;
	}

	public void setListener(OnShopCategoryDictListListener listener)
	{

		this.listener = listener;
	}

	private OnShopCategoryDictListListener listener;

	public interface OnShopCategoryDictListListener
	{
		void onShopCategoryDictList(HashMap<String, Object> map_result);
	}

	@Override
	protected String doInBackground(Object... params)
	{
		String result;

		if (MyApplication.isNetworkAvailable(mContext))
		{
			String id = (String) params[0];

			String uri = "https://app.metro.example" + name;
			// params[0] is appended as given. For example, "5" gives "parentid=5" right after the
			// "?" at the end of name.
			uri = uri.concat("parentid=" + id);
			result = Utils.getSSL(uri);
		}
		else
		{
			JSONObject object = new JSONObject();
			try
			{
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			result = object.toString();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		HashMap<String, Object> map = new HashMap<>();
		try
		{
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			// The list is created before the switch, so codes other than 200 still deliver an
			// empty "list".
			List<HashMap<String, Object>> list = new ArrayList<>();
			map.put("code", code);

			switch (code)
			{
				case 200:

					JSONObject dataObject = object.optJSONObject("Data");

					// Three-level category tree: each level has ID, Value and nested Items
					JSONArray array = dataObject.optJSONArray("Items");
					// Example: Items [{ID 1, Value A, Items [{ID 11, Value A1, Items [{ID 111,
					// Value A1a}]}]}] becomes [{id 1, value A, items [{id 11, value A1, items [{id
					// 111, value A1a}]}]}]. List order follows the JSON arrays.
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject oneJSON = array.optJSONObject(i);
						String id = oneJSON.optString("ID");
						String value = oneJSON.optString("Value");
						JSONArray itemsArray = oneJSON.optJSONArray("Items");
						List<HashMap<String, Object>> items = new ArrayList<>();
						// The loops expect an Items array on every first- and second-level entry.
						// Third-level entries are read only for ID and Value.
						for (int j = 0; j < itemsArray.length(); j++)
						{
							JSONObject secJSON = itemsArray.optJSONObject(j);
							String id2 = secJSON.optString("ID");
							String value2 = secJSON.optString("Value");
							JSONArray itemsArray2 = secJSON.optJSONArray("Items");
							List<HashMap<String, Object>> items2 = new ArrayList<>();
							for (int k = 0; k < itemsArray2.length(); k++)
							{
								JSONObject thirdJSON = itemsArray2.optJSONObject(k);
								String id3 = thirdJSON.optString("ID");
								String value3 = thirdJSON.optString("Value");
								HashMap<String, Object> map3 = new HashMap<>();
								map3.put("id", id3);
								map3.put("value", value3);
								items2.add(map3);
							}
							// A child list is complete before its parent map is created, so each
							// "items" entry holds all of its children.
							HashMap<String, Object> map2 = new HashMap<>();
							map2.put("id", id2);
							map2.put("value", value2);
							map2.put("items", items2);
							items.add(map2);
						}
						HashMap<String, Object> oneMap = new HashMap<>();
						oneMap.put("id", id);
						oneMap.put("value", value);
						oneMap.put("items", items);
						list.add(oneMap);
					}

					break;
				case 500:
					String message500 = object.getString("Message");
					if (message500.equals("请检查网络"))
					{
						ToastUtils.showToast(mContext, "请检查网络");
					}
					else
					{
						map.put("message", message500);
					}
					break;
				case 101:
					String message101 = object.getString("Message");
					ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
					map.put("message", message101);
					MyApplication.jumpLogin(mContext);
					break;

				default:
					String message = object.getString("Message");
					ToastUtils.showToast(mContext, message);
					map.put("message", message);
					break;
			}

			// This runs only if no JSONException was thrown earlier. Otherwise the listener gets a
			// map without "list".
			map.put("list", list);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		listener.onShopCategoryDictList(map);

	}

}
