/*
 * Submits a points-mall exchange as a POST and reports only the outcome code and any message.
 * doInBackground reads four string arguments and posts them along with a fixed Postage of 0; when
 * offline it substitutes a local Code 500 reply. onPostExecute turns the reply into code plus an
 * optional message for the listener, which must be set through setListener beforehand.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *积分商城积分兑换
 */
public class IntegralExchangeTask extends BaseTask {
	
	private String name="/ESS/OM/IntegralExchange?";
	private Context mContext;
	
	private OnIntegralExchangeListener listener;
	
	public IntegralExchangeTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(OnIntegralExchangeListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
			// params must hold at least four Strings in the order GoodsID, Quantity, BySelfPOI,
			// AddressID; a shorter array or a non-String value throws before any request is made.
			String GoodsID=(String) params[0];
			String Quantity=(String) params[1];
			String BySelfPOI=(String) params[2];
			String AddressID=(String) params[3];
    		
    		String uri="https://app.transit.example"+name;
    		// CreateParams takes alternating names and values; Postage is passed as the int 0, not
    		// as a String.
    		result=Utils.getSSLPost(uri, CreateParams("GoodsID",GoodsID,"Quantity",Quantity,"BySelfPOI",BySelfPOI,"AddressID",AddressID,
					"Postage",0));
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
			List<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
			
			map.put("code", code);
			// A successful exchange carries no data, so the listener receives only code 200.
			if(code==200){
			}else if(code==500){
				String Message=object.getString("Message");
				// The local offline message is only toasted; any other 500 message is stored for
				// the caller.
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
				map.put("message", Message);
			}
		} catch (JSONException e) {  
			e.printStackTrace();  
		}  
		// Called even after a JSONException; map then lacks code if the reply could not be parsed
		// at all.
		listener.onIntegralExchange(map);
	}
	
	public interface OnIntegralExchangeListener{
		public void onIntegralExchange(HashMap<String,Object> map);
	}

}
