/*
 * Looks up delivery points around a coordinate and hands them to an
 * OnGetDeliveryPointListListener. The x and y values and a third value r are appended to the query
 * and fetched with Utils.getSSL. A Code 200 reply becomes a "list" of per-point maps, and other
 * codes produce toasts, a "message" entry or a jump to login.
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

public class GetDeliveryPointListTask extends BaseTask {
	private OnGetDeliveryPointListListener listener;
	private Context mContext;
	private String name = "/ESS/SAM/GetDeliveryPointList?";

	public void setListener(OnGetDeliveryPointListListener listener) {
		this.listener = listener;
	}

	public GetDeliveryPointListTask(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params must be Integer, Integer, String in that order; other types fail the casts.
			Integer x = (Integer) params[0];
			Integer y = (Integer) params[1];
			String r = (String) params[2];
			String uri = "https://api.transit.example" + name;
			// The first pair is added without "&", so x 120, y 30 and r "500" give
			// ".../GetDeliveryPointList?X=120&Y=30&R=500".
			uri = uri.concat("X=" + x);
			uri = uri.concat("&Y=" + y);
			uri = uri.concat("&R=" + r);
			result = Utils.getSSL(uri);
		} else {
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
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", code);
			if (code == 200) {
				JSONObject dataObject = object.optJSONObject("Data");
				dataObject.optInt("LastId");
				JSONArray array = dataObject.optJSONArray("DeliveryPointList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					// Each point's coordinates and distance are kept as the strings the server
					// sent, not parsed to numbers.
					String id = oneJSON.optString("ID");//站点ID
					String name = oneJSON.optString("Name");//站点名称
					String detailAddress = oneJSON.optString("DetailAddress");//站点地址
					String x = oneJSON.optString("X");//X
					String y = oneJSON.optString("Y");//Y
					String coordType = oneJSON.optString("CoordType");//坐标系
					String distance = oneJSON.optString("Distance");//计算距离
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id", id);
					oneMap.put("name", name);
					oneMap.put("detailAddress", detailAddress);
					oneMap.put("x", x);
					oneMap.put("y", y);
					oneMap.put("coordType", coordType);
					oneMap.put("distance", distance);
					list.add(oneMap);
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// This is stored after the branch chain, so non-200 replies still carry an empty list
			// unless a JSONException skipped this step.
			map.put("list", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener is called even after a parse failure, so the map it gets may hold only
		// "code" or nothing at all.
		listener.onGetDeliveryPointList(map);
	}

	public interface OnGetDeliveryPointListListener {
		void onGetDeliveryPointList(HashMap<String, Object> map);
	}
}
