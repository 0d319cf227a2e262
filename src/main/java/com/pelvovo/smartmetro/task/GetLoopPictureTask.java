/*
 * Loads the rotating banner pictures for one screen location and hands them to a listener. The
 * location is fixed at construction and becomes the Location query value. doInBackground sends a
 * GET, or returns a code-500 offline body when there is no network. onPostExecute reads
 * Data.LoopList into maps of the photo, category and jump fields and puts them under "list" in the
 * result map given to the listener.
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

public class GetLoopPictureTask extends BaseTask {
	private Context mContext;
	/**
	 * The default of 1 is overwritten by the constructor, the only place type is set.
	 */
	private int type = 1;
	private String name = "/CMS/TCM/GetLoopPicture";
	private OnGetLoopPictureListener listener;
	
	public interface OnGetLoopPictureListener{
		public void onGetLoopPicture(HashMap<String, Object> map);
	}
	public void setListener(OnGetLoopPictureListener listener){
		this.listener = listener;
	}
	
	public GetLoopPictureTask(Context mContext,int Type) {
		super(mContext);
		this.mContext = mContext;
		this.type = Type;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
		if(MyApplication.isNetworkAvailable(mContext)){
			String uri = "https://api.metro.example" + name;
			uri = uri + "?Location=" + type;
			// Only the first page of up to 100 items is requested. With Type 2 the URL ends in
			// GetLoopPicture?Location=2&Count=100&PageIndex=1.
			uri = uri + "&Count=100&PageIndex=1";
			result = Utils.getSSL(uri);
		}else{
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
			int code = object.optInt("Code");
			resultMap.put("code", code);
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String,Object>>();
			if(code == 200){
				JSONObject jdata = object.optJSONObject("Data");
				JSONArray array = jdata.optJSONArray("LoopList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneObject = array.optJSONObject(i);
					String photo = oneObject.optString("Photo");
					int category = oneObject.optInt("Category");
					// JumpJSON is passed on as unparsed text; JumpType and JumpID become ints
					// under the lowercase keys jumptype and jumpid.
					String jumpJSON = oneObject.optString("JumpJSON");
					int jumpType = oneObject.optInt("JumpType");
					int jumpID = oneObject.optInt("JumpID");
					// This per-item map is separate from resultMap, which is the only one passed
					// to the listener.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("photo", photo);
					map.put("category", category);
					map.put("jumpjson", jumpJSON);
					map.put("jumptype", jumpType);
					map.put("jumpid", jumpID);
					tempList.add(map);
				}
			}else if(code == 500){
				String msg = object.getString("Message");
				// The offline text is only toasted, without a "message" key; other 500 texts are
				// stored.
				if(msg.equals("请检查网络")){
					ToastUtils.showToast(mContext, "请检查网络");
				}else{
					resultMap.put("message", msg);
				}
			}else if(code == 101){
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				resultMap.put("message", message);
				MyApplication.jumpLogin(mContext);
			}else{
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				resultMap.put("message", message);
			}
			// Set for every parsed reply, so "list" is empty unless the code was 200.
			resultMap.put("list", tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure, with the partial resultMap.
		listener.onGetLoopPicture(resultMap);
	}
	
}
