/*
 * Fetches one page of news items for a category and hands them to a listener. doInBackground
 * builds a GET query from four params. When offline it returns a local Code 500 check-network
 * reply. onPostExecute copies the paging fields Count, PageIndex and HasElse and turns each news
 * entry, with its image URL array, into a map. Codes 101 and 250 both send the user to login, and
 * the listener must be set before the task finishes.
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

/**
 * 获取新闻列表
 */
public class GetNewsListTask extends BaseTask {

	private Context mContext;
	private String name = "/CMS/TCM/GetNewsList?";
	private OnNewsListListener listener;

	public void setListener(OnNewsListListener listener) {
		this.listener = listener;
	}

	public interface OnNewsListListener {
		public void onNewsList(HashMap<String, Object> map);
	}

	public GetNewsListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Each param is turned into text with toString, so numbers and strings both work, but
			// all four must be present and non-null. For example, 3, 1, 10, 0 give
			// "...GetNewsList?Tagid=3&Pageindex=1&count=10&istop=0".
			String tagid = params[0].toString();
			String pageindex = params[1].toString();
			String count = params[2].toString();
			String istop = params[3].toString();
			String uri = "https://app.transit-api.example" + name;
			uri = uri.concat("Tagid=" + tagid);
			uri = uri.concat("&Pageindex=" + pageindex);
			uri = uri.concat("&count=" + count);
			uri = uri.concat("&istop=" + istop);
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
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");// 请求结果
			resultMap.put("code", code);
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				int Count = dataObject.optInt("Count");
				int PageIndex = dataObject.optInt("PageIndex");
				Boolean hasElse = dataObject.optBoolean("HasElse");
				// These keys keep the server's capitalisation (HasElse, PageIndex, Count), unlike
				// the lowercase "code", "list" and "message".
				resultMap.put("HasElse", hasElse);
				resultMap.put("PageIndex", PageIndex);
				resultMap.put("Count", Count);
				JSONArray array = dataObject.optJSONArray("NewsList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneObject = array.optJSONObject(i);
					String name = oneObject.optString("Name");// 新闻标题
					String publishtime = oneObject.optString("PublishTime");// 发布时间
					String content = oneObject.optString("Content");// 信息内容
					// category and istop are stored as ints and default to 0 when absent.
					int category = oneObject.optInt("Category");// 类别id
					int istop = oneObject.optInt("IsTop");// 是否置顶
					String url = oneObject.optString("Url");// 信息的链接
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", name);
					map.put("publishtime", publishtime);
					map.put("content", content);
					map.put("category", category);
					map.put("istop", istop);
					map.put("url", url);
					// Unlike the opt calls, getJSONArray throws JSONException when Images is
					// missing. That jumps to the catch and leaves "list" unset for the whole
					// reply.
					JSONArray imgArray = oneObject.getJSONArray("Images");
					// The URLs are copied into a String[] of the same length, so an item with two
					// images yields a two-element array under "images".
					String[] images = new String[imgArray.length()];
					for (int j = 0; j < imgArray.length(); j++) {
						images[j] = imgArray.optString(j);
					}
					map.put("images", images);
					tempList.add(map);
				}
			} else if (code == 500) {// 网络请求错误
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					resultMap.put("message", msg);
				}
			} else if (code == 101 || code == 250) {// 授权失败
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				resultMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				resultMap.put("message", message);
			}
			// "list" is empty for every non-200 code; "HasElse", "PageIndex" and "Count" exist
			// only on success.
			resultMap.put("list", tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onNewsList(resultMap);
	}

}
