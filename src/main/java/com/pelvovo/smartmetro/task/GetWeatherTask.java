/*
 * Fetches the current weather with a parameterless GET and flattens the Data object into a HashMap
 * for a GetWeatherListener. Offline, doInBackground returns a fake Code 500 reply instead.
 * onPostExecute handles codes 500 and 101 and any other error code, with toasts, a "message" entry
 * or a jump to login. Unlike list tasks, the map has no "list" key; success values sit at the top
 * level next to "code".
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

public class GetWeatherTask extends BaseTask {

	/**
	 * Used for the network check, toasts and the login jump.
	 */
	private Context mContext;
	private GetWeatherListener listener;
	private String name = "/UMS/UM/GetWeather1?";

	public GetWeatherTask(Context context) {
		super(context);
		mContext = context;
	}

	public interface GetWeatherListener {
		void onGetWeather(HashMap<String, Object> map);
	}

	public void setListener(GetWeatherListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(String result) {

		// Created before the try so the listener always gets a map; if the reply fails to parse it
		// is empty.
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			JSONObject jsonObject = new JSONObject(result);
			int Code = jsonObject.optInt("Code");

			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			map.put("code", Code);
			if (Code == 200) {
				JSONObject objJSON = jsonObject.optJSONObject("Data");
				String City = objJSON.optString("City");
				String CityEnglish = objJSON.optString("CityEnglish");
				String DayOrNight = objJSON.optString("DayOrNight");
				String WeatherCode = objJSON.optString("WeatherCode");
				String WeatherName = objJSON.optString("WeatherName");
				String Temperture = objJSON.optString("Temperture");
				String WindInfo = objJSON.optString("WindInfo");

				// The first five keys are lower-camel, but "Temperture" and "WindInfo" keep the
				// server's spelling and case, so callers must use those exact keys.
				map.put("city", City);
				map.put("cityEnglish",CityEnglish);
				map.put("dayOrNight", DayOrNight);
				map.put("weatherCode", WeatherCode);
				map.put("weatherName",WeatherName);
				map.put("Temperture", Temperture);
				map.put("WindInfo", WindInfo);
			} else if (Code == 500) {
				String msg = jsonObject.getString("Message");
				// The literal is the one written by doInBackground when offline, so that case only
				// toasts and sets no "message".
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (Code == 101) {
				String msg = jsonObject.getString("Message");
				// A fixed toast is shown, the message is kept, then MyApplication.jumpLogin runs.
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", msg);
				MyApplication.jumpLogin(mContext);
			} else {
				String msg = jsonObject.getString("Message");
				ToastUtils.showToast(mContext, msg);
				map.put("message", msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after success, error codes and caught JSONExceptions alike, so the listener must
		// be set before the task finishes.
		listener.onGetWeather(map);
	}

	@Override
	protected String doInBackground(Object... params) {

		String result = "";
		if (MyApplication.isNetworkAvailable(mContext)) {
			StringBuffer sbUrl = new StringBuffer();
			sbUrl.append("https://api.transit.example");
			// No parameters are sent; the URL is just host plus name, whose trailing "?" starts an
			// empty query.
			sbUrl.append(name);

			String url = sbUrl.toString();
			result = Utils.getSSL(url);
		} else {
			// Offline, a Code 500 reply with the offline text is returned in place of a network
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

}
