/*
 * Fetches a page of recommended items from the GuessFavourite endpoint and hands the caller a flat
 * map of plain values. doInBackground either sends a GET with no parameters or, when offline,
 * builds a local reply with Code 500 and a fixed Message, so onPostExecute always parses the same
 * JSON shape. onPostExecute turns the reply into string-keyed entries and passes them to the
 * listener. setListener must be called before the task finishes, because the listener is invoked
 * without a null check.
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
 *消息推荐
 */
public class GuessFavouriteTask extends BaseTask {
	
	/**
	 * Path joined to the host; it keeps a trailing "?" although no query string is appended for
	 * this request.
	 */
	private String name="/ESS/GIM/GuessFavourite?";
	private Context mContext;
	
	private OnGuessFavouriteListener listener;
	
	public GuessFavouriteTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(OnGuessFavouriteListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
    		// The task's params are never read, so any arguments passed to it have no effect on
    		// the request.
    		String uri="https://app.transit.example"+name;
    		result=Utils.getSSL(uri);
    	}else{
			// The offline reply copies a server error so the Code 500 branch of onPostExecute
			// handles it; a JSONException from put is only printed.
			JSONObject object=new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		result=object.toString();
    	}
        return result;
    } 
    
	
	@Override
	protected void onPostExecute(String result) {
		HashMap<String,Object> map=new HashMap<String,Object>();
		try {  
			JSONObject object=new JSONObject(result);
			int code=object.optInt("Code");
			List<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
			
			// code is stored first so the listener still sees it if a later read throws.
			map.put("code", code);
			if(code==200){
				JSONObject dataObject=object.optJSONObject("Data");
				int LastId=dataObject.optInt("LastId");
				Boolean HasElse=dataObject.optBoolean("HasElse");
				
				map.put("lastId", LastId);
				map.put("hasElse", HasElse);
				
				// Example: the reply
				// {"Code":200,"Data":{"LastId":12,"HasElse":true,"AppRedirects":[{"Name":"A"}]}}
				// yields code 200, lastId 12, hasElse true and a list holding one map whose name
				// is "A". If AppRedirects is missing, the list stays empty.
				JSONArray array=dataObject.optJSONArray("AppRedirects");
				if(array!=null){
					for(int i=0;i<array.length();i++){
						JSONObject oneJSON=array.optJSONObject(i);
						String Name=oneJSON.optString("Name");
						String Desc=oneJSON.optString("Desc");
						String Ext=oneJSON.optString("Ext");
						String Photo=oneJSON.optString("Photo");
						String intro=oneJSON.optString("intro");
						// The server keys JumpType and JumpJson reach the caller as redirectType
						// and redirectDeal.
						String RedirectType=oneJSON.optString("JumpType");
						String RedirectDeal=oneJSON.optString("JumpJson");
						
						HashMap<String,Object> oneMap=new HashMap<String,Object>();
						oneMap.put("name", Name);
						oneMap.put("desc", Desc);
						oneMap.put("ext", Ext);
						oneMap.put("photo", Photo);
						oneMap.put("intro", intro);
						oneMap.put("redirectType", RedirectType);
						oneMap.put("redirectDeal", RedirectDeal);
						
						list.add(oneMap);
					}
				}
			}else if(code==500){
				String Message=object.getString("Message");
				// For the locally built offline message, only a toast is shown and no "message"
				// key is stored, so the caller can tell this case apart by code alone.
				if(Message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					map.put("message", Message);
				}
			}else if(code==101){
				String Message=object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", Message);
				MyApplication.jumpLogin(mContext);
			}else{
				// Any other code both shows the server message as a toast and stores it.
				String Message=object.getString("Message");
				ToastUtils.showToast(mContext, Message);
				map.put("message", Message);
			}
			// list is stored only if no exception was thrown earlier, so it is empty for codes
			// other than 200 and absent after a JSONException.
			map.put("list", list);
		} catch (JSONException e) {  
			e.printStackTrace();  
		}  
		// Runs even when parsing failed, in which case map may be empty or hold only code.
		listener.onGuessFavourite(map);
	}
	
	/**
	 * Callback that receives the result map on completion.
	 */
	public interface OnGuessFavouriteListener{
		public void onGuessFavourite(HashMap<String,Object> map);
	}

}
