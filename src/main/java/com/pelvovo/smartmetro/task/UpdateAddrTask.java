/*
 * Saves a delivery address by sending eleven positional string parameters as a GET query and
 * reports the outcome to an OnUpdateAddrListener. doInBackground builds the URL from the
 * parameters. When there is no network, it builds a local Code 500 reply instead. onPostExecute
 * turns the reply into a map holding code and, on errors, message. It shows toasts and sends the
 * user to login on code 101 before it calls the listener.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;
import android.net.Uri;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class UpdateAddrTask extends BaseTask {

	private OnUpdateAddrListener listener;
	/**
	 * The path ends in '?', so the first query pair is appended with no separator.
	 */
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
	
	
	@Override
	protected String doInBackground(Object... params) {
		String json;
		if(MyApplication.isNetworkAvailable(mContext)){
			// The caller must pass all eleven values in this order (ID, province, city, area,
			// street, postcode, detail, receiver name, mobile, telephone, default flag) as
			// Strings.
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
			// Each value goes through Uri.encode before it is joined. Example: ID "7" and Province
			// "A B" give "...UpdateAddr?ID=7&Province=A%20B&...".
			url=url.concat("ID="+Uri.encode(id));
			url=url.concat("&Province="+Uri.encode(province));
			url=url.concat("&City="+Uri.encode(city));
			url=url.concat("&Area="+Uri.encode(area));
			url=url.concat("&Street="+Uri.encode(street));
			url=url.concat("&Postcode="+Uri.encode(postcode));
			url=url.concat("&DetailAddress="+Uri.encode(detailAddress));
			url=url.concat("&RevName="+Uri.encode(revName));
			url=url.concat("&Mobile="+Uri.encode(mobile));
			url=url.concat("&Telephone="+Uri.encode(telephone));
			url=url.concat("&IsDefault="+Uri.encode(isDefault));
			json = Utils.getSSL(url);
		}else{
			// Offline, a reply in the server's shape is built so that onPostExecute parses it like
			// a real one.
			JSONObject obj= new JSONObject(); 
			try {
				obj.put("Code", 500);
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
				// The local offline reply only shows a toast. Any other code-500 message is passed
				// on to the listener instead.
				if(message.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					hashMap.put("message", message);
				}
			}else if(code==101){
				String message=obj.getString("Message");
				// On code 101, the user sees a fixed toast and is sent to login, while the
				// listener still gets the server's message.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				hashMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message=obj.getString("Message");
				ToastUtils.showToast(mContext, message);
				hashMap.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This is reached even when parsing throws. The map then holds only the keys stored before
		// the exception.
		listener.onUpdateAddr(hashMap);
	}
}
