/*
 * Queries the state of a WeChat Pay order by its numeric id. doInBackground posts OrderId, or
 * builds a local Code 500 reply when offline. onPostExecute returns the reply's result_code and
 * device_info on success, and otherwise code and message, to the listener set through setListener,
 * sending code 101 to the login flow.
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
 *查询微信支付订单
 */
public class QueryWxOrderTask extends BaseTask {
	
	private String name="/PAY/Wxpay/QueryWxOrder";
	private Context mContext;
	
	private OnQueryWxOrderListener listener;
	
	public QueryWxOrderTask(Context mContext) {
		super(mContext);
		this.mContext=mContext;
	}
	
	public void setListener(OnQueryWxOrderListener listener){
		this.listener=listener;
	}
	
    @Override  
    protected String doInBackground(Object... params) {  
    	String result = null;
    	boolean flag=MyApplication.isNetworkAvailable(mContext);
    	if(flag){
    		// params[0] must be an Integer; the cast is unboxed to int, so null or any other type
    		// throws before a request is made.
    		int OrderId=(Integer) params[0];

    		String uri="https://app.transit.example"+name;
    		// OrderId is passed to CreateParams as an int.
    		result=Utils.getSSLPost(uri, CreateParams("OrderId",OrderId));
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
			
			// result_code and device_info are passed on as strings under the same key names.
			if(code==200){
				JSONObject dataObject=object.optJSONObject("Data");
				String result_code=dataObject.optString("result_code");
				String device_info=dataObject.optString("device_info");
				
				map.put("result_code", result_code);
				map.put("device_info", device_info);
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
		// Reached after every parse attempt; on failure map may lack every key.
		listener.OnQueryWxOrder(map);
	}
	
	public interface OnQueryWxOrderListener{
		public void OnQueryWxOrder(HashMap<String,Object> map);
	}

}
