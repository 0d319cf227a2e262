package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Sends the address fields as a GET query and reports the result code, plus any message, to the
 * listener.
 */
public class UpdateAddrTask extends BaseTask {

	private OnUpdateAddrListener listener;
	private String name = "/ESS/SAM/UpdateAddr?";
	private Context mContext;
	
	
	public UpdateAddrTask(Context context) {
		super(context);
		mContext = context;
	}

	public void setListener(OnUpdateAddrListener listener) {
		this.listener = listener;
	}

	public interface OnUpdateAddrListener {
		void onUpdateAddr(HashMap<String, Object> hashMap);
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	
	@Override
	protected String doInBackground(Object... params) {
		String json;
		if(MyApplication.isNetworkAvailable(mContext)){
			// Callers pass eleven String params in exactly the order read below.
			String id = (String) params[0];
			String province = (String) params[1];
			String city = (String) params[2];
			String area = (String) params[3];
			String street = (String) params[4];
			String postcode = (String) params[5];
			String detailAddress = (String) params[6];
			String revName = (String) params[7];
			String mobile = (String) params[8];
			String telephone = (String) params[9];
			String isDefault = (String) params[10];
			String url = "https://api.metro-service.example" + name;
			// The path already ends in "?", so the first pair has no "&": ID "7" gives
			// ".../UpdateAddr?ID=7&Province=...".
			url=url.concat("ID="+enc(id));
			url=url.concat("&Province="+enc(province));
			url=url.concat("&City="+enc(city));
			url=url.concat("&Area="+enc(area));
			url=url.concat("&Street="+enc(street));
			url=url.concat("&Postcode="+enc(postcode));
			url=url.concat("&DetailAddress="+enc(detailAddress));
			url=url.concat("&RevName="+enc(revName));
			url=url.concat("&Mobile="+enc(mobile));
			url=url.concat("&Telephone="+enc(telephone));
			url=url.concat("&IsDefault="+enc(isDefault));
			json = Utils.getSSL(url);
		}else{
			JSONObject obj= new JSONObject(); 
			try {
				obj.put("Code", 500);
				// Must match the literal checked in onPostExecute so the offline reply is toasted,
				// not returned.
				obj.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = obj.toString();
		}
		return json;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(result);
			int code = obj.optInt("Code");
			hashMap.put("code", code);
			if(code==200){
				// success: only the code is reported
			}else if(code==500){
				String message=obj.getString("Message");
				if(message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					hashMap.put("message", message);
				}
			}else if(code==101){
				// Code 101 shows a fixed toast, keeps the server message in the map, then goes to
				// login.
				String message=obj.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				hashMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message=obj.getString("Message");
				// Other codes are already toasted here; the listener also receives the message.
				ToastUtils.showToast(mContext, message);
				hashMap.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs even after a JSONException, so the map may lack keys; the listener must be set
		// beforehand.
		listener.onUpdateAddr(hashMap);
	}
}
