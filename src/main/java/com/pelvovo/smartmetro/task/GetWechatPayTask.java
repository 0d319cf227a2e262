/*
 * Requests WeChat Pay order parameters for one order by posting its OrderId, then passes the
 * reply's payment fields to an OnGetWechatPayListener. doInBackground posts the id, or returns a
 * fake Code 500 reply when offline. onPostExecute copies the Data fields into a HashMap next to
 * "code". Codes 500 and 101 toast, store the message or open login, and the listener is called
 * once the try block ends.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;

public class GetWechatPayTask extends BaseTask {

	@Override
	protected void onPostExecute(String result) {
		// Built outside the try so it still reaches the listener when parsing fails; it stays
		// empty if the reply is not JSON.
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			JSONObject jsonObject = new JSONObject(result);
			int Code = jsonObject.optInt("Code");
			map.put("code", Code);
			if (Code == 200) {
				JSONObject objJSONObject = jsonObject.optJSONObject("Data");

				// Data fields are stored under the server's own key names; "package" stays
				// "package" in the map even though the local variable is named pack, because
				// package is a Java keyword.
				String Payment = objJSONObject.optString("Payment");
				String appId = objJSONObject.optString("appId");
				String timeStamp = objJSONObject.optString("timeStamp");
				String nonceStr = objJSONObject.optString("nonceStr");
				String pack = objJSONObject.optString("package");
				String paySign = objJSONObject.optString("paySign");
				String signType = objJSONObject.optString("signType");
				String prepayID = objJSONObject.optString("prepayID");

				map.put("Payment", Payment);
				map.put("appId", appId);
				map.put("timeStamp", timeStamp);
				map.put("nonceStr", nonceStr);
				map.put("package", pack);
				map.put("paySign", paySign);
				map.put("signType", signType);
				map.put("prepayID", prepayID);
			} else if (Code == 500) {
				String msg = jsonObject.getString("Message");
				// The offline literal from doInBackground only toasts; any other 500 text is
				// stored under "message".
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (Code == 101) {
				String msg = jsonObject.getString("Message");
				// A fixed toast is shown, the message is kept, and MyApplication.jumpLogin is
				// called.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", msg);
				MyApplication.jumpLogin(mContext);
			} else {
				// Other codes store the message without a toast, so the caller has to show it.
				String msg = jsonObject.getString("Message");
				map.put("message", msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onGetWechatPay(map);
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			// params[0] must be an Integer; it is unboxed to int, so a null here throws.
			int OrderId = (Integer) params[0];

			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append("https://api.transit.example");
			sbUrl.append(name);
			// The URL carries no query string, which is why name has no trailing "?"; the order id
			// travels only in the POST body built by CreateParams.
			String url = sbUrl.toString();
			result = Utils.getSSLPost(url, CreateParams("OrderId", OrderId));
		} else {
			// Offline, the fake Code 500 reply with the offline text takes the place of the server
			// response.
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

	public interface OnGetWechatPayListener {
		void onGetWechatPay(HashMap<String, Object> map);
	}

	private OnGetWechatPayListener listener;

	public void setListener(OnGetWechatPayListener listener) {
		this.listener = listener;
	}

	private Context mContext;

	public GetWechatPayTask(Context context) {
		super(context);
		this.mContext = context;
	}

	private String name = "/PAY/Wxpay/CreateWxOrder";

}
