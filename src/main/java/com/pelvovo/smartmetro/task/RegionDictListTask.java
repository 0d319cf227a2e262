/*
 * Fetches a two-level region dictionary and hands it to a listener as nested maps. doInBackground
 * either calls the server or, with no network, builds a local Code 500 reply; onPostExecute
 * receives that string and parses it. Parsing keys off the integer Code: 200 builds the region
 * list, 500, 101 and other codes show toasts and record the message. setListener must be called
 * before the task finishes, because onPostExecute calls the listener with no check.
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
 * 获取地区字典列表
 * */
public class RegionDictListTask extends BaseTask {
	
    /**
     * Callback for the parsed result; the map holds "code" and "list", plus "message" on most
     * failures.
     */
    public interface OnRegionDictListListener {
        
        void onRegionDictList(HashMap<String, Object> map);
        
    }
    
    private OnRegionDictListListener listener;
    
    private Context mContext;
    
    /**
     * The path ends in "?" so that query pairs can be appended directly; this request adds none.
     */
    private String name = "/CCS/DM/RegionDictList?";
    
    public RegionDictListTask(Context context) {
        super(context);
        
        mContext = context;
    }
    
    public void setListener(OnRegionDictListListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Object... params) {

        String result = null;
        
        // With no network the request is skipped and a local reply is built instead, so the caller
        // always goes through the same parsing path.
        if (MyApplication.isNetworkAvailable(mContext)) {
        	String Uri = "https://api.transit.example" + name;
        	result = Utils.getSSL(Uri);
        } else {
        	// This mirrors a server error body, with Code 500 and a fixed message, which
        	// onPostExecute recognises to show only a network toast.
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
            // optInt yields 0 when Code is absent, so such a reply falls into the final else
            // branch.
            int Code = jsonObject.optInt("Code");
            List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
            map.put("code", Code);
            if (Code == 200) {
            	JSONObject dataObject = jsonObject.optJSONObject("Data");
            	JSONArray jsonArray = dataObject.optJSONArray("Items");
				// Example: Items [{ID:"1",Value:"A",Items:[{ID:"11",Value:"B"}]}] becomes list
				// [{id:"1",value:"A",items:[{id:"11",value:"B"}]}].
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = jsonArray.optJSONObject(i);
					String ID = jsonObject2.optString("ID");
					String Value = jsonObject2.optString("Value");
					List<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
					JSONArray array = jsonObject2.optJSONArray("Items");
					for (int j = 0; j < array.length(); j++) {
						JSONObject object = array.optJSONObject(j);
						String id = object.optString("ID");
						String value = object.optString("Value");
						HashMap<String, Object> map2 = new HashMap<String, Object>();
						map2.put("id", id);
						map2.put("value", value);
						items.add(map2);
					}
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("id", ID);
					hashMap.put("value", Value);
					hashMap.put("items", items);
					list.add(hashMap);
				}
            } else if (Code == 500) {
                String Message = jsonObject.getString("Message");
                // Only the locally built offline message is toasted without being stored; a server
                // 500 with any other text is passed on as "message" with no toast.
                if (Message.equals("请检查网络")) {
                    ToastUtils.showToast(mContext, "请检查网络");
                } else {
                    map.put("message", Message);
                }
            } else if (Code == 101) {
                String Message = jsonObject.getString("Message");
                // Code 101 toasts a session-expired notice and opens login, and still passes the
                // server message on.
                ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
                map.put("message", Message);
                MyApplication.jumpLogin(mContext);
            } else {
                String Message = jsonObject.getString("Message");
                ToastUtils.showToast(mContext, Message);
                map.put("message", Message);
            }
            
            // On non-200 codes the list stays empty; if getString throws first, "list" is never
            // added and the map holds only "code".
            map.put("list", list);
            
        } catch (JSONException e) {

            e.printStackTrace();
        }
        
        // The callback runs even after a JSONException, so the map it receives may be partial.
        listener.onRegionDictList(map);
        
    }

}
