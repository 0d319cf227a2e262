/*
 * Uploads a new head image for the user and reports the server's reply to a listener.
 * doInBackground packs the token, device number and image into a list of name/value maps and hands
 * the list to Utils.getPostImage, or builds a Code 500 reply when offline. onPostExecute parses
 * the returned text into a HashMap and calls the listener set through setListener.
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

public class EditUserHeadImgTask extends BaseTask {
	private OnEditUserHeadImgListener listener;
	private String name = "/UMS/UM/EditUserHeadImg?";
	private Context mContext;
	
	public EditUserHeadImgTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnEditUserHeadImgListener listener) {
		this.listener = listener;
	}

	public interface OnEditUserHeadImgListener {
		public void onEditUserHeadImg(HashMap<String, Object> result);
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String strResult = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			String Token = (String)params[0];
			String DeviceNo = (String)params[1];
			String Img = (String)params[2];
			// Each entry is a map with the keys name and value, added in the order Token,
			// DeviceNo, image. The list keeps that order for Utils.getPostImage.
			List<HashMap<String, Object>> valueList = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> token = new HashMap<String, Object>();
			token.put("name", "Token");
			token.put("value", Token);
			valueList.add(token);
			HashMap<String, Object> DeviceNo2 = new HashMap<String, Object>();
			DeviceNo2.put("name", "DeviceNo");
			DeviceNo2.put("value", DeviceNo);
			valueList.add(DeviceNo2);
			HashMap<String, Object> Img2 = new HashMap<String, Object>();
			// The third parameter is sent under the field name image, not Img.
			Img2.put("name", "image");
			Img2.put("value", Img);
			valueList.add(Img2);
			String url = "https://api.transit-service.example" + name;
			strResult = Utils.getPostImage(url, valueList);
		} else {
			JSONObject jsonObject = new JSONObject();  
	        try {
	        	jsonObject.put("Code", 500);
	        	jsonObject.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}  
	        strResult = jsonObject.toString();  
		}
		return strResult;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("Code");
			map.put("code", code);
			// Success puts only code in the map.
			if (code == 200) {
	        	jsonObject.optJSONObject("Data");
			} else if (code == 500) {
				String message = jsonObject.getString("Message");
				// A no-network 500 reply is shown as a toast and leaves message unset. Any other
				// 500 message is stored without a toast.
				if (message.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", message);
				}
			} else if (code == 101) {
	        	// On 101 the login-expired toast appears, the server message is kept, and
	        	// jumpLogin runs before the listener is called.
	        	String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
	        } else {
				String message = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This call also happens when parsing failed; map is then empty, or holds only code if
		// just the Message lookup threw.
		listener.onEditUserHeadImg(map);
	}
}
