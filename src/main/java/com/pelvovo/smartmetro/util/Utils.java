/*
 * Holds static helpers: blocking HTTP GET, form POST and multipart upload calls that return the
 * response body as a string, plus dp/px conversion, time and distance formatters, and a dispatcher
 * that opens an activity chosen by a type code and a JSON tag. Each network helper builds its own
 * client and shuts its connection manager down when done. On the exceptions it catches, it returns
 * a JSON string with Code 500 and a fixed network message instead of throwing. Non-200 responses
 * are not treated as errors; their bodies are returned as they are.
 */
package com.pelvovo.smartmetro.util;

import android.content.Context;
import android.content.Intent;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.GoodDetailActivity;
import com.pelvovo.smartmetro.activities.IntegralGoodsDetailActivity;
import com.pelvovo.smartmetro.activities.ItvmTicketActivity;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.function.location.PublicTransportation;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;

public class Utils {
	private final static String DATABASE_FILENAME_CITY = "city.db";

	public static String getSSL(String URL) {

		// The same browser-compatible verifier goes on the socket factory and also becomes the
		// process-wide default further down.
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		// Only the scheme matching the URL prefix is registered, so the connection manager can
		// open only that scheme; a plain http URL without an explicit port is sent to port 90.
		if (URL.toLowerCase().startsWith("https://"))
			registry.register(new Scheme("https", socketFactory, 443));
		else
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 90));

		// This first client only supplies default parameters; the real client is built on a
		// SingleClientConnManager bound to the registry above, so it holds one connection at a
		// time.
		DefaultHttpClient client = new DefaultHttpClient();
		SingleClientConnManager mgr = new SingleClientConnManager(
				client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr,
				client.getParams());

		// This replaces the default verifier for every HttpsURLConnection opened later in the
		// process, not just this request.
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		String returns;

		// Only spaces are escaped, because HttpGet parses the string as a URI and rejects raw
		// spaces; "a b" becomes "a%20b".
		String s = URL.replaceAll(" ", "%20");

		HttpGet httpGet = new HttpGet(s);

		HttpResponse response;

		try {
			response = httpClient.execute(httpGet);
			// The body is read the same way whatever the status code, so callers must look at its
			// content to tell a server error from success.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				returns = EntityUtils.toString(entity);
			} else {
				HttpEntity entity = response.getEntity();
				returns = EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			// Any exception while executing or reading ends here, so the caller gets the Code 500
			// JSON string rather than an exception.
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			returns = object.toString();
		}
		// Shutting down closes the single managed connection; the client is not used after this.
		httpClient.getConnectionManager().shutdown();
		return returns;
	}

	/**
	 * Uses the same client setup as getSSL but posts params as a form body; the URL is used as
	 * given, with no space escaping.
	 */
	public static String getSSLPost(String URL, List<NameValuePair> params) {

		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		if (URL.toLowerCase().startsWith("https://"))
			registry.register(new Scheme("https", socketFactory, 443));
		else
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 90));

		DefaultHttpClient client = new DefaultHttpClient();
		SingleClientConnManager mgr = new SingleClientConnManager(
				client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr,
				client.getParams());

		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		String returns;

		HttpPost httpPost = new HttpPost(URL);
		HttpResponse response;

		try {
			// The form is encoded inside the try, so an encoding failure also yields the Code 500
			// JSON.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				returns = EntityUtils.toString(entity);
			} else {
				HttpEntity entity = response.getEntity();
				returns = EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			returns = object.toString();
		}
		httpClient.getConnectionManager().shutdown();
		return returns;
	}

	/**
	 * Uses a default client with its stock scheme registry and verifier. Like getSSL, it returns
	 * the body for any status and returns the Code 500 JSON when an exception is caught.
	 */
	public static String getHttp(String URL) {

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL);
		HttpResponse response;
		String returns;
		try {
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				returns = EntityUtils.toString(entity);

			} else {
				HttpEntity entity = response.getEntity();
				returns = EntityUtils.toString(entity);

			}
		} catch (Exception e) {

			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			returns = object.toString();
		}
		client.getConnectionManager().shutdown();
		return returns;
	}

	/**
	 * Each map supplies a part name under "name" and a value under "value"; parts whose name
	 * contains "image" send the file at the path in value, and all others send value as UTF-8
	 * text.
	 */
	public static String getPostImage(String url, List<HashMap<String, Object>> valueList) {
		// 实例化HTTP方法
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		HttpPost httppost = new HttpPost(url);
		MultipartEntity mpEntity = new MultipartEntity();

		for (int i = 0; i < valueList.size(); i++) {
			HashMap<String, Object> map = valueList.get(i);
			// String.valueOf turns a missing key into the text "null", so such an entry becomes a
			// part with that name or value instead of failing.
			String name = String.valueOf(map.get("name"));
			String value = String.valueOf(map.get("value"));
			// This is a substring test, so names such as "avatar_image" or "images" are both sent
			// as files.
			if (name.contains("image")) {
				File file = new File(value);
				ContentBody cbFile = new FileBody(file);
				mpEntity.addPart(name, cbFile);
			} else {
				try {
					ContentBody value_body = new StringBody(value, Charset.forName("UTF-8"));
					mpEntity.addPart(name, value_body);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					JSONObject object = new JSONObject();
					try {
						object.put("Code", 500);
						object.put("Message", "请检查网络");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					return object.toString();
				}
			}

		}
		httppost.setEntity(mpEntity);
		HttpResponse response = null;
		// Each catch below shuts the connection manager down itself, because returning early skips
		// the shutdown at the end.
		try {
			response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return object.toString();
		} catch (IOException e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return object.toString();
		}
		HttpEntity resEntity = response.getEntity();
		String s;
		try {
			// UTF-8 is used only when the response entity declares no charset of its own.
			s = EntityUtils.toString(resEntity, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			JSONObject object = new JSONObject();
			try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return object.toString();
		}
		httpclient.getConnectionManager().shutdown();
		return s;
	}

	/**
	 * Adding 0.5 before truncating rounds positive results to nearest: 3 dp at density 2.75 is
	 * 8.25, which gives 8.
	 */
	public static int dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * px――>dip
	 */
	public static int px2dp(Context context, float px) {
		// Divides by density and then rounds the same way: 100 px at density 3 is 33.33, which
		// gives 33.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	/**
	 * Reparses a full yyyy-MM-dd HH:mm:ss timestamp and keeps only MM-dd; text that fails to parse
	 * prints a stack trace and returns null.
	 */
	public static String toTimeMD(String time) {
		String str = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat endFor = new SimpleDateFormat("MM-dd");

		Date date;
		try {
			date = formatter.parse(time);
			str = endFor.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Works like toTimeMD but keeps only HH:mm, with the same null result on a parse failure.
	 */
	public static String toTimeHM(String time) {
		String str = null;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat endFor = new SimpleDateFormat("HH:mm");

		Date date;
		try {
			date = formatter.parse(time);
			str = endFor.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * The value held in second is whole minutes after the hours are taken out, and leftover
	 * seconds are dropped: 3725 gives 1 hour 2 minutes in the hours form, and 125 gives 2 in the
	 * minutes-only form.
	 */
	public static String calTime(int duration) {
		String str = null;
		// 计算时
		int hour = duration / 3600;
		// 计算分
		int second = (duration - hour * 3600) / 60;
		if (hour != 0) {
			str = hour + "时" + second + "分";
		} else {
			str = second + "分钟";
		}
		return str;
	}

	/**
	 * Truncates to whole hundreds of metres, giving one decimal: 2345 gives 2.3 and 999 gives 0.9;
	 * the remainder is under 1000, so the tenths value is always a single digit.
	 */
	public static String calMToKM(int distance) {

		// 计算公里
		int kilometer = distance / 1000;
		// 计算百米
		int meter = (distance - kilometer * 1000) / 100;

		return kilometer + "." + meter + "公里";
	}

	/**
	 * Parses tag as JSON and starts the activity for the given xtype, passing values read from the
	 * tag as extras. Codes 1 and 5 open the same goods screen, while 11 and any unlisted code
	 * start nothing. A tag that fails to parse only prints a stack trace.
	 */
	public static void addJump(Context mContext, String xtype, String tag) {

		if (xtype.equals("1")) {
			try {
				JSONObject jsonObject = new JSONObject(tag);
				String id = jsonObject.optString("id");
				Intent intent = new Intent(mContext, GoodDetailActivity.class);
				intent.putExtra("id", id);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (xtype.equals("5")) {
			try {
				JSONObject jsonObject = new JSONObject(tag);
				String id = jsonObject.optString("id");
				Intent intent = new Intent(mContext, GoodDetailActivity.class);
				intent.putExtra("id", id);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (xtype.equals("6")) {
			try {
				JSONObject jsonObject = new JSONObject(tag);
				String id = jsonObject.optString("id");
				Intent intent = new Intent(mContext, IntegralGoodsDetailActivity.class);
				intent.putExtra("id", id);
				// The integral goods screen gets which set to 1, while the web view for code 9
				// gets which set to 0.
				intent.putExtra("which", 1);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (xtype.equals("8")) {
			try {
				JSONObject jsonObject = new JSONObject(tag);
				// Coordinates are read under uppercase X and Y but passed on under lowercase x and
				// y.
				double x = jsonObject.optDouble("X");
				double y = jsonObject.optDouble("Y");
				Intent Navi_intent = new Intent(mContext, PublicTransportation.class);
				Navi_intent.putExtra("y", y);
				Navi_intent.putExtra("x", x);
				mContext.startActivity(Navi_intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (xtype.equals("9")) {
			try {
				JSONObject jsonObject = new JSONObject(tag);
				// For code 9 the URL is read from the "id" key, whereas code 10 reads it from
				// "url".
				String url = jsonObject.optString("id");
				Intent intent = new Intent(mContext, WebViewUrlActivity.class);
				intent.putExtra("which", 0);
				intent.putExtra("url", url);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (xtype.equals("10")) {// 设备
			try {
				JSONObject jsonObject = new JSONObject(tag);
				String url = jsonObject.optString("url");
				// For code 10, which comes from the tag itself instead of a fixed value.
				int which = jsonObject.optInt("which");
				Intent intent = new Intent(mContext, ItvmTicketActivity.class);
				intent.putExtra("which", which);
				intent.putExtra("url", url);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (xtype.equals("11")) {

		}
	}

	/**
	 * Both version getters ignore the context and return static fields of MyApplication.
	 */
	public static String getVersion(Context mContext) {
		return MyApplication.version;
	}

	public static Integer getBuildVersion(Context mContext) {
		return MyApplication.versionCode;
	}

	/**
	 * Line codes must match exactly, so "1,2" works but "2,1" or "1, 2" do not; any other code
	 * returns 0, which is not a drawable id, so callers must check it before use.
	 */
	public static Integer getMapStationImageByLineNos(String linenos) {
		Integer linename = 0;
		if (linenos.equals("1")) {
			linename = R.drawable.line_num_1;
		} else if (linenos.equals("2")) {
			linename = R.drawable.line_num_2;
		} else if (linenos.equals("1,2")) {
			linename = R.drawable.ico_exchange_12;
		}
		return linename;
	}
}
