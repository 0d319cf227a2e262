/*
 * Fetches one page of lost-article notices and hands them to a listener. doInBackground posts a
 * count and a last id under "count" and "lastid", or returns a code-500 offline body when there is
 * no network. onPostExecute reads Data into a map holding the page index, a hasElse flag and a
 * list of article maps. Each article map carries its image URLs as a String array.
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

public class GetLostArticleListTask extends BaseTask {
	private Context mContext;
	private String name = "/CMS/TCM/GetLostArticleList?";
	private GetLostArticleListListener listener;
	
	public GetLostArticleListTask(Context mContext) {
		super(mContext);
		this.mContext = mContext;
	}
	
	public interface GetLostArticleListListener{
		public void onGetLostList(HashMap<String, Object> map);
	}
	
	public void setListener(GetLostArticleListListener listener){
		this.listener = listener;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String result;
		if(MyApplication.isNetworkAvailable(mContext)){
			// params must be two Integers in this order: the item count, then the last id. Both
			// are posted as given.
			Integer count = (Integer)params[0];
			Integer lastId = (Integer)params[1];
			String uri = "https://api.metro.example" + name;
			result = Utils.getSSLPost(uri, CreateParams("count", count, "lastid", lastId));
		}else{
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
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if(code == 200){
				JSONObject dataObject = object.optJSONObject("Data");
				map.put("pageindex", dataObject.optInt("PageIndex"));
				// The server's HasElse flag is passed through boxed as a Boolean under "hasElse",
				// next to "pageindex".
				Boolean hasElse = dataObject.optBoolean("HasElse");
				map.put("hasElse", hasElse);
				// Items come from the NewsList key, and each "title" holds the server's Name
				// field.
				JSONArray array = dataObject.optJSONArray("NewsList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON =  array.optJSONObject(i);
					String id = oneJSON.optString("Id");
					String title = oneJSON.optString("Name");
					String url = oneJSON.optString("Url");
					String time = oneJSON.optString("PublishTime");
					String content = oneJSON.optString("Content");
					// getJSONArray throws if an item has no Images. That stops the loop, and the
					// map then lacks "list". Otherwise the URLs are copied one by one into a
					// String array of the same length.
					JSONArray imageArray = oneJSON.getJSONArray("Images");
					String[] images = new String[imageArray.length()];
					for (int j = 0; j < imageArray.length(); j++) {
						images[j] = imageArray.getString(j);
					}
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("title", title);
					oneMap.put("images", images);
					oneMap.put("url", url);
					oneMap.put("time", time);
					oneMap.put("content", content);
					list.add(oneMap);
				}
			}else if(code == 500){
				String msg = object.getString("Message");
				// For the offline body only a toast is shown; other 500 texts go under "message".
				if(msg.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", msg);
				}
			}else if(code == 101){
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Put after the branch, so a parsed reply always carries "list", empty for codes other
			// than 200.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called whether or not parsing succeeded, with whatever keys were added.
		listener.onGetLostList(map);
	}

}
