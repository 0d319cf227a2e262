/*
 * Hosts a web ticketing page in a WebView and bridges it to native navigation and payment. The
 * intent's "url", "which" and "extitle" extras decide which local HTML page the header button
 * opens and what the title shows. Links tapped inside the page are never loaded in place: their
 * query string is parsed into JSON and passed to Utils.addJump, and any "jumpurl" parameter is
 * decoded into a static field. Page scripts then call the "android" bridge to start WeChat or
 * Alipay payment, and those calls copy that jumpurl into MyApplication as the destination after
 * payment. The bridge can also store an order code or snooze the purchase tip that onPageFinished
 * shows through isShowTip.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.WebViewWithProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ItvmTicketActivity extends BaseActivity{
	private ImageView img_leftarrow;
	private ImageView img_right;
	private TextView tv_title_header;
	private WebViewWithProgressBar wv_add;
	private ImageView btn_left;
	private String token;
	private String deviceID;
	private SharedPreferences shared;
	private String url;
	// 用来标记当前页面的类型
	private int which = 0;
	private String exTitle = "";
	private boolean isNeedRefresh;
	private CallDialog callDialog = null;
	/**
	 * Static, so it is shared by every instance; each intercepted link overwrites it and the
	 * payment bridge methods read it.
	 */
	private static String jumpurl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itvm_ticket);
		// 接收数据
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		which = intent.getIntExtra("which", 0);
		exTitle = intent.getStringExtra("extitle");
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		Log.e("sty", url);
		initView();

	}

	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("");
		isNeedRefresh = false;
		final TextView button = (TextView) findViewById(R.id.header_right_button);
		final LinearLayout layout_right = (LinearLayout)findViewById(R.id.layout_right);
		// which 0 makes the header button open the order list, 1 and 2 make it open single-ticket
		// purchase, and 99 shows exTitle as the title; any other value wires no header action.
		switch (which) {
		case 0:
			button.setText("购票记录");
			button.setVisibility(View.VISIBLE);
			layout_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						JSONObject obj = new JSONObject();
						// Builds a file URL under the app's data directory plus SmartMetro/assets;
						// thirdoid carries the stored "uid", or nothing after '=' when none is
						// saved.
						String Path = Environment.getDataDirectory().getPath();
						Path = Path + "/data/" + getPackageName()
								+ "/SmartMetro/assets/";
						obj.put("url", "file://" + Path
								+ "htmlTicket/OrderList.html?thirdoid="+shared.getString("uid", ""));
						// Passes which 1, the value this switch's case 1 handles, where the header
						// button leads back to single-ticket purchase.
						obj.put("which", 1);
						String json = obj.toString();
						Utils.addJump(ItvmTicketActivity.this, "10", json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case 1:
			button.setText("单程票购买");
			button.setVisibility(View.VISIBLE);	
			layout_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						JSONObject obj = new JSONObject();
						String Path = Environment.getDataDirectory().getPath();
						Path = Path + "/data/" + getPackageName()
								+ "/SmartMetro/assets/";
						obj.put("url", "file://" + Path
								+ "htmlTicket/SingleTicket.html?id=1&thirdoid="+shared.getString("uid", ""));
						// Passes which 0, the value case 0 handles, where the header button offers
						// the order list.
						obj.put("which", 0);
						String json = obj.toString();
						Utils.addJump(ItvmTicketActivity.this, "10", json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case 2:
			button.setText("单程票购买");
			button.setVisibility(View.VISIBLE);
			layout_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						JSONObject obj = new JSONObject();
						String Path = Environment.getDataDirectory().getPath();
						Path = Path + "/data/" + getPackageName()
								+ "/SmartMetro/assets/";
						obj.put("url", "file://" + Path
								+ "htmlTicket/SingleTicket.html?id=1&thirdoid="+shared.getString("uid", ""));
						obj.put("which", 0);
						String json = obj.toString();
						Utils.addJump(ItvmTicketActivity.this, "10", json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case 99:
			tv_title_header.setText(exTitle);
			break;
		}
		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItvmTicketActivity.this.finish();
			}
		});

		wv_add = (WebViewWithProgressBar) findViewById(R.id.wv_add);
		WebSettings webSettings = wv_add.getSettings();
		webSettings.setJavaScriptEnabled(true);// 设置使用够执行JS脚本
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置允许JS弹窗
		webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
		webSettings.setSupportZoom(false);// 不支持缩放
		webSettings.setBuiltInZoomControls(false);// 设置内置的缩放控件。
															// 若为false，则该WebView不可缩放
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭webview中缓存
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setUseWideViewPort(true);
		// Page scripts reach the Jsinteraction methods as window.android.
		wv_add.addJavascriptInterface(new Jsinteraction(), "android");
		wv_add.loadUrl(formatUrl(url));
		wv_add.setWebViewClient(new WebViewClient() {
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The header text comes from the loaded page's title via onReceivedTitle, so this
				// matches only a page whose document title is 单程票购买.
				if(tv_title_header.getText().toString().equals("单程票购买")){
					if(isShowTip()){
						// Calls the page's own ShowTip() script function.
						wv_add.loadUrl("javascript:ShowTip()");
					}
					
				}
				super.onPageFinished(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Splits the query into key/value pairs, e.g. "Pay.html?which=2&jumpurl=a%2Fb"
				// gives which "2" and jumpurl "a%2Fb". A pair with no '=' or with more than one
				// '=' (such as "k=a=b") is stored with an empty value.
				String[] urlParts = url.split("\\?");
				String query = urlParts.length > 1 ? urlParts[1] : "";
				String[] params = query.split("&");
				JSONObject jsonObject = new JSONObject();// json格式
				for (String item : params) {
					try {
						jsonObject.put(
								item.split("=")[0],
								item.split("=").length == 2 ? item.split("=")[1]
										: "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String tab_type = jsonObject.optString("which");
				
				// Replaced on every intercepted link, so payment calls use the jumpurl of the most
				// recent link.
				jumpurl = jsonObject.optString("jumpurl");
				
				if(jumpurl!=null){
					try {
						// Undoes percent-encoding as UTF-8, e.g. "a%2Fb" becomes "a/b".
						jumpurl = URLDecoder.decode(jumpurl,"utf-8");
						Log.e("jumpurl", jumpurl);
					} catch (UnsupportedEncodingException e) {
						
						e.printStackTrace();
					}
				}		
				
				try {
					JSONObject obj = new JSONObject();
					obj.put("url", url);
					obj.put("which", tab_type);
					String json = obj.toString();
					// Hands the whole link URL and its "which" value to the jump handler.
					// Returning true keeps this WebView from navigating itself.
					Utils.addJump(ItvmTicketActivity.this, "10", json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}

		});
		wv_add.setWebChromeClient(new WebViewWithProgressBar.WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Also feeds the title check in onPageFinished.
				tv_title_header.setText(title);
			}
		});
	}
	
		/**
		 * "noShowTip" holds "0" until noShowTip() stores a yyyyMMddHHmmss timestamp. The tip shows
		 * when no timestamp is stored or when at least 7 whole days have passed since it.
		 */
		private boolean isShowTip(){
				String noshowtip = shared.getString("noShowTip", "0");
				boolean show = false;
				if(noshowtip.equals("0")){
					return true;
				}else{
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					Log.e("TAG", simpleDateFormat.format(new Date()));
					String cur_time = simpleDateFormat.format(new Date());
					Date date1 = null;
							try {
								date1 = simpleDateFormat.parse(noshowtip);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
					Date date2 = null;
							try {
								date2 = simpleDateFormat.parse(cur_time);
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
					GregorianCalendar cal1 = new GregorianCalendar();
					GregorianCalendar cal2 = new GregorianCalendar();
					cal1.setTime(date1);
					cal2.setTime(date2);
					// The division is done on long values before widening to double, so the
					// difference is truncated to whole days. For example, 6 days 23 hours
					// (603,600,000 ms) gives 6, and the tip stays hidden.
					double Day = (cal2.getTimeInMillis()-cal1.getTimeInMillis())/(1000 * 60 * 60 * 24);
					Log.e("time", noshowtip+"     "+cur_time);
					Log.e("时间差", ""+Day);
					if(Day>=7){
						show = true;
					}
				}
					
					return show;
		}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// isNeedRefresh is false on the first resume after onCreate, so only later resumes reload,
		// and only when which is 1 or 4.
		if (which == 1 || which == 4) {
			if (isNeedRefresh) {// 页面重载
				wv_add.loadUrl(formatUrl(url));
			}
		}
		isNeedRefresh = true;

	}

	private class Jsinteraction {
		@JavascriptInterface
		public void goToWeChatPay(String PrepayId) {
			// Saves the last link's jumpurl in a static on MyApplication so the post-payment flow
			// can read it.
			MyApplication.WXsuccess_Goto = jumpurl;//记录微信支付成功后的跳转地址
			// Expects "key=value" and sends the part after the first '=', e.g. "prepay_id=abc"
			// sends "abc". The string must contain '='.
			String[] parts = PrepayId.split("=");
			String prepayid = parts[1];
			Intent intent = new Intent(ItvmTicketActivity.this,
					WeChatPayFromHtmlActivity.class);
			intent.putExtra("PrepayId", prepayid);
			startActivityForResult(intent, 0);
		}

		@JavascriptInterface
		public void goToAlipay(String notify_url, String orderID,
				String subject, String body, String price) {
			MyApplication.AliPaysuccess_Goto = jumpurl;//记录支付宝支付成功后的跳转地址
			Intent intent = new Intent(ItvmTicketActivity.this,
					AlipayFromHtmlActivity.class);
			intent.putExtra("notify_url", notify_url);
			intent.putExtra("orderID", orderID);
			intent.putExtra("subject", subject);
			intent.putExtra("body", body);
			// Converts the page's price from hundredths to a decimal string, e.g. "1250" becomes
			// "12.5" and "200" becomes "2.0". The price must parse as a number.
			double yuan = Double.valueOf(price) / 100.00;
			String pri = String.valueOf(yuan);
			intent.putExtra("price", pri);
			startActivityForResult(intent, 0);
		}

		@JavascriptInterface
		public void addOrderCode(String orderCode) {
			// commit() writes synchronously before returning.
			shared.edit().putString("orderCode", orderCode).commit();
		}
		
		@JavascriptInterface
		public void noShowTip() {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String cur_time = simpleDateFormat.format(new Date());
			// Stores the current time in the format isShowTip parses, which starts its 7-day
			// snooze.
			shared.edit().putString("noShowTip", cur_time).commit();
			
		}
		

	}

	

	

}
