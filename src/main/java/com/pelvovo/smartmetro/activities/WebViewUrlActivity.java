/*
 * Shows a web page in an embedded WebView, with the URL from the "url" extra and a header title
 * chosen by the integer "which" extra. onCreate reads the extras and then calls initView. initView
 * sets the title and back button, configures the WebView, exposes a JavaScript bridge named "wmjp"
 * and loads the page through formatUrl. Each link the page follows goes to openOutside first, and
 * any link it does not claim is loaded again in the same WebView after formatUrl.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.WebViewWithProgressBar;

public class WebViewUrlActivity extends BaseActivity {
	private String url, token, deviceID;
	private WebViewWithProgressBar wv_add;
	private TextView tv_title_header;
	private ImageView btn_left, img_right,img_leftarrow;
	private SharedPreferences shared;
	/**
	 * Title selector from the "which" extra, 0 when absent: 0 to 7 pick fixed titles, 99 uses
	 * exTitle, and any other value leaves the header text from the layout.
	 */
	private int which = 0;
	private String exTitle = "";
	private CallDialog callDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_url);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		which = intent.getIntExtra("which", 0);
		// Null when the extra is absent; it is read only when which is 99.
		exTitle = intent.getStringExtra("extitle");

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		initView();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		switch (which) {
		case 0:
			tv_title_header.setText("活动详情");
			break;
		case 1:
			tv_title_header.setText("二维码扫描");
			break;
		case 2:
			tv_title_header.setText("关于我们");
			break;
		case 3:
			tv_title_header.setText("站内商家");
			break;
		case 4:
			tv_title_header.setText("用户协议");
			break;
		case 5:
			tv_title_header.setText("消息详细");
			break;
		case 6:
			tv_title_header.setText("帮助与反馈");
			break;
		case 7:
			tv_title_header.setText("资讯详细");
			break;
		case 99:
			tv_title_header.setText(exTitle);
			break;
		}

		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		wv_add = (WebViewWithProgressBar) findViewById(R.id.wv_add);

		WebSettings webSettings = wv_add.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		
		// Page scripts call these methods as window.wmjp.redirectapp(...) and
		// window.wmjp.CallMeMayBe(...), which needs the JavaScript setting enabled above; the
		// WebView invokes them off the UI thread.
		wv_add.addJavascriptInterface(new Object() {
			/**
			 * 供网页调用，跳转到应用内页面
			 * 
			 * @param type
			 *            跳转类型
			 * @param json
			 *            跳转参数
			 */
			@JavascriptInterface
			public void redirectapp(String type, String json) {
				Utils.addJump(WebViewUrlActivity.this, type, json);
			}

			// 拨打电话
			@JavascriptInterface
			public void CallMeMayBe(String phone) {
				// Bridge calls do not arrive on the UI thread, so creating and showing the dialog
				// is posted to it.
				runOnUiThread(() -> {
					callDialog = new CallDialog(WebViewUrlActivity.this,
							R.style.callDialogTheme, phone, "");
					Window window = callDialog.getWindow();
					WindowManager.LayoutParams wl = window.getAttributes();

					// Widens the call dialog to the screen width and docks it at the bottom before
					// it is shown.
					wl.width = WindowManager.LayoutParams.MATCH_PARENT;
					window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

					callDialog.show();
				});
			}
		}, "wmjp");
		wv_add.loadUrl(formatUrl(url));
		// Both branches return true, so the WebView never navigates by itself: either openOutside
		// takes the URL or it is reloaded here, which applies formatUrl to every page visited as
		// well as to the first.
		wv_add.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 同一网站的链接还是在当前的webview里跳转，其他网站的链接交给浏览器
				if (openOutside(view, url)) return true;
				view.loadUrl(formatUrl(url));
				return true;
			}

		});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
