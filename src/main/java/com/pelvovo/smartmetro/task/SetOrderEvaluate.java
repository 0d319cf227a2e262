/*
 * Sends an order identifier and an evaluation text as a POST, and reports the parsed reply to a
 * listener as a HashMap. doInBackground passes the two fields through CreateParams to
 * Utils.getSSLPost, or builds a Code 500 reply when no network is available. onPostExecute maps
 * the code and, for codes other than 200, the message, shows toasts where needed and calls
 * jumpLogin for code 101. setListener must be called before the task completes.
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

public class SetOrderEvaluate extends BaseTask
{

	/**
	 * There is no "?" here because the fields travel through getSSLPost as parameters rather than
	 * in the query string.
	 */
	private String name = "/ESS/CM/SetOrderEvaluate";
	private Context mContext;

	public SetOrderEvaluate(Context ctx)
	{
		super(ctx);
		mContext = ctx;
	}

	public void setListener(OnSetOrderEvaluateListener listener)
	{

		this.listener = listener;
	}

	private OnSetOrderEvaluateListener listener;

	public interface OnSetOrderEvaluateListener
	{
		void onSetOrderEvaluate(HashMap<String, Object> map_result);
	}

	@Override
	protected String doInBackground(Object... params)
	{
		String result;

		if (MyApplication.isNetworkAvailable(mContext))
		{
			new ArrayList<>();
			String OrderID = (String) params[0];
			String EvaluateJson = (String) params[1];

			String uri = "https://app.metro.example" + name;
			// CreateParams receives alternating names and values: "OrderID" with params[0] and
			// "EvaluateJson" with params[1]. Both must be Strings.
			result = Utils.getSSLPost(uri,
					CreateParams("OrderID", OrderID,
							"EvaluateJson", EvaluateJson));
		}
		else
		{
			JSONObject object = new JSONObject();
			try
			{
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			result = object.toString();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		HashMap<String, Object> map = new HashMap<>();
		try
		{
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			map.put("code", code);

			switch (code)
			{
				// On success the listener receives only "code". Nothing read from Data is put into
				// the map.
				case 200:

					JSONObject dataObject = object.optJSONObject("Data");

					break;
				case 500:
					String message500 = object.getString("Message");
					if (message500.equals("请检查网络"))
					{
						ToastUtils.showToast(mContext, "请检查网络");
					}
					else
					{
						map.put("message", message500);
					}
					break;
				case 101:
					// Code 101 shows a fixed expiry toast, keeps the server message in the map and
					// then hands the context to jumpLogin.
					String message101 = object.getString("Message");
					ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
					map.put("message", message101);
					MyApplication.jumpLogin(mContext);
					break;

				default:
					String message = object.getString("Message");
					ToastUtils.showToast(mContext, message);
					map.put("message", message);
					break;
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		listener.onSetOrderEvaluate(map);
	}

}
