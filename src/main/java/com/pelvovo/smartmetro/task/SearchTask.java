/*
 * Runs a paged keyword search and returns a list of result entries plus paging cursors.
 * doInBackground reads Count, Keywords, LastGoodsId, LastMerchantId, Token and DeviceNo from
 * params in that order and builds the query. With no network it builds a local Code 500 reply.
 * onPostExecute extracts the count, a has-more flag, two last-id cursors and the entries, or
 * handles the error codes with toasts and a login redirect.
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
 * 搜索
 * */
public class SearchTask extends BaseTask {
	
	/**
	 * Receives "code" and "list", plus paging keys on success or "message" on most failures.
	 */
	public interface OnSearchListener {
		
		void onSearch(HashMap<String, Object> map);
		
	}
	
	private OnSearchListener listener;
	
	private Context mContext;
	
	private String name = "/ESS/GIM/Search?";
	
	public SearchTask(Context context) {
		super(context);

		mContext = context;
	}
	
	public void setListener(OnSearchListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		
		String result = null;
		
		if (MyApplication.isNetworkAvailable(mContext)) {
			// Count and the two cursor ids must be passed as Integer objects; the casts rely on
			// that order.
			Integer Count = (Integer)params[0];
			String Keywords = (String)params[1];
			Integer LastGoodsId = (Integer)params[2];
			Integer LastMerchantId = (Integer)params[3];
			String Token = (String)params[4];
			String DeviceNo = (String)params[5];
			String Uri = "https://api.transit.example" + name;
			Uri = Uri.concat("&Count=" + Count);
			// An empty keyword leaves the Keywords pair out of the query entirely instead of
			// sending it blank.
			if (!Keywords.equals("")) {
				// The local variable named Uri hides the android.net.Uri class, so the encoder is
				// reached by its full name; encoding keeps spaces and reserved characters in
				// keywords from breaking the query.
				Uri = Uri.concat("&Keywords=" + android.net.Uri.encode(Keywords));
			}
			// The cursors from the previous page's "lastGoodsId" and "lastMerchantId" go here; the
			// server names them LastId and LastId2 in its reply.
			Uri = Uri.concat("&LastGoodsId=" + LastGoodsId);
			Uri = Uri.concat("&LastMerchantId=" + LastMerchantId);
			Uri = Uri.concat("&Token=" + Token);
			Uri = Uri.concat("&DeviceNo=" + DeviceNo);
			result = Utils.getSSL(Uri);
		} else {
			// Offline: a local 500 reply with the network message, handled like a server error.
			JSONObject jsonObject = new JSONObject();
        	try {
				jsonObject.put("Code", 500);
				jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {

				e.printStackTrace();
			}
        	result = jsonObject.toString();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			int Code = jsonObject.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			map.put("code", Code);
			if (Code == 200) {
				JSONObject dataObject = jsonObject.optJSONObject("Data");
				int Count = dataObject.optInt("Count");
				// optBoolean yields false when HasElse is missing, so a reply without it reads as
				// having no further pages.
				Boolean HasElse = dataObject.optBoolean("HasElse");
				int LastGoodsId = dataObject.optInt("LastId");
				int LastMerchantId = dataObject.optInt("LastId2");
				map.put("count", Count);
				map.put("hasElse", HasElse);
				map.put("lastGoodsId", LastGoodsId);
				map.put("lastMerchantId", LastMerchantId);
				JSONArray array = dataObject.optJSONArray("AppRedirects");
				// Each redirect entry becomes one map; JumpType is stored as "type" and JumpJson
				// as "json", e.g. {Name:"X",JumpType:"2"} gives name "X" and type "2".
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject2 = array.optJSONObject(i);
					String Name = jsonObject2.optString("Name");
					String Desc = jsonObject2.optString("Desc");
					String Ext = jsonObject2.optString("Ext");
					String Photo = jsonObject2.optString("Photo");
					String JumpType = jsonObject2.optString("JumpType");
					String JumpJson = jsonObject2.optString("JumpJson");
					String intro = jsonObject2.optString("intro");
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("name", Name);
					hashMap.put("desc", Desc);
					hashMap.put("ext", Ext);
					hashMap.put("photo", Photo);
					hashMap.put("type", JumpType);
					hashMap.put("json", JumpJson);
					hashMap.put("intro", intro);
					list.add(hashMap);
				}
			} else if (Code == 500) {
                String Message = jsonObject.getString("Message");
                // The offline text gets only a toast; a server 500 with other text is stored
                // instead.
                if (Message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", Message);
                }
            } else if (Code == 101) {
                String Message = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", Message);
                // Code 101 forces a return to login after the expiry toast.
                MyApplication.jumpLogin(mContext);
            } else {
                String Message = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, Message);
                map.put("message", Message);
            }
			// On non-200 codes "list" is present but empty, unless getString threw first.
			map.put("list", list);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		// Called unconditionally, so a parse failure still reaches the listener.
		listener.onSearch(map);
		
	}

}
