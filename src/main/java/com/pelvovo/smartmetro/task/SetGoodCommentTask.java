/*
 * Sends one comment text as a GET query and passes the server's JSON reply to a listener as a
 * HashMap. doInBackground builds the URL from a fixed host, the path in name and the encoded text.
 * When no network is available it makes a Code 500 reply instead. onPostExecute parses that
 * string, records the code, and then, depending on the code, shows a toast, adds a "message" entry
 * or calls jumpLogin. setListener must be called before the result arrives, because onPostExecute
 * calls the listener without a check.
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

public class SetGoodCommentTask extends BaseTask
{

	private String name = "/ESS/CM/SetGoodComment?";
	private Context mContext;

	public SetGoodCommentTask(Context ctx)
	{
		super(ctx);
		mContext = ctx;
	}

	public void setListener(OnSetGoodCommentListener listener)
	{

		this.listener = listener;
	}

	private OnSetGoodCommentListener listener;

	public interface OnSetGoodCommentListener
	{
		void onSetGoodComment(HashMap<String, Object> map_result);
	}

	@Override
	protected String doInBackground(Object... params)
	{
		String result;

		if (MyApplication.isNetworkAvailable(mContext))
		{
			// params[0] must be a String. Uri.encode turns, for example, "a b&c" into "a%20b%26c",
			// so the text cannot split the query.
			String content = (String) params[0];

			String uri = "https://app.metro.example" + name;
			uri = uri.concat("Content=" + Uri.encode(content));
			result = Utils.getSSL(uri);
		}
		else
		{
			// The offline reply uses the same text that the 500 case compares against, so it goes
			// down the toast-only branch below.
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
				case 200:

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

		listener.onSetGoodComment(map);
	}

}
