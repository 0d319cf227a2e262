/*
 * Confirms receipt of an order through a GET request that carries OrderId, Token and DeviceNo in
 * the query string. When offline, doInBackground builds a local Code 500 reply. onPostExecute
 * reports only the code and any message to the listener set through setListener, and sends code
 * 101 to the login flow.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

/**
 *确认收货
 */
public class ReceivePackageTask extends BaseTask {
	
	/**
	 * The trailing "?" lets the first query parameter follow the path directly.
	 */
	private String name="/ESS/OM/ReceivePackage?";
	private Context mContext;
	
	private OnReceivePackageListener listener;
	
	public ReceivePackageTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(OnReceivePackageListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
    		// params must hold three Strings in the order order id, token, device number.
    		String OrderId=(String) params[0];
    		String Token=(String) params[1];
    		String DeviceNo=(String) params[2];
    		
    		String uri="https://app.transit.example"+name;
    		// Example: OrderId "77", Token "t", DeviceNo "d" gives ?OrderId=77&Token=t&DeviceNo=d;
    		// the values are appended without encoding.
    		uri=uri.concat("OrderId="+OrderId);
    		uri=uri.concat("&Token="+Token);
    		uri=uri.concat("&DeviceNo="+DeviceNo);
    		result=Utils.getSSL(uri);
    	}else{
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
			map.put("code", code);
			
			// Success carries no data; the listener sees only code 200.
			if(code==200){
			}else if(code==500){
				String Message=object.getString("Message");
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
				String Message=object.getString("Message");
				ToastUtils.showToast(mContext, Message);
				map.put("message", Message);
			}
		} catch (JSONException e) {  
			e.printStackTrace();  
		}  
		// Called even when the reply could not be parsed.
		listener.onReceivePackage(map);
	}
	
	public interface OnReceivePackageListener{
		public void onReceivePackage(HashMap<String,Object> map);
	}

}
