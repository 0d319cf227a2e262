/*
 * Product detail screen: it loads one product by the id in the Intent through GetGoodTask. In the
 * onGetGood callback it fills an image carousel, prices, deadline, name and a web description
 * shown in a WebView. The buy button either sends the user to login or starts an order screen with
 * the product's data as extras. The WebView exposes a JavaScript bridge named wmjp so the page can
 * ask the app to jump to another screen or to show a call dialog, and the progress bar is hidden
 * once the callback runs, whether or not the load succeeded.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.adp_good_images;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.pelvovo.smartmetro.function.login.LoginActivity;
import com.pelvovo.smartmetro.task.GetGoodTask;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.infiniteViewPager.InfiniteViewPager;
import com.pelvovo.smartmetro.widget.infiniteViewPager.indicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;

/**
 * 商品详情
 * 
 */
public class GoodDetailActivity extends BaseActivity implements GetGoodTask.OnGetGood {
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static Activity goodDetailActivity;

	private InfiniteViewPager infiniteViewPager;
	private CirclePageIndicator circlePageIndicator;
	private WebView webView;
	private TextView tvName, tvNewPrice, tvOldPrice, tvBuy, tvDeadLine;
	private TextView tvInventory, tvSellVolume;
	private String goodsID;
	private int which;// 从哪个界面打开的
	private CallDialog callDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_good_detail);
		goodDetailActivity = this;

		// Views are bound before the task starts, since the callback writes into them.
		initView();
		initData();
	}

	/***
	 * 获取商品数据
	 */
	private void initData() {
		Intent intent = getIntent();
		goodsID = intent.getStringExtra("id");
		which = intent.getIntExtra("which", 0);

		GetGoodTask task = new GetGoodTask(context);
		task.setListener(this);
		// The product id is the first task parameter, followed by two 0.0 values.
		task.execute(goodsID, 0.0, 0.0);
	}

	/***
	 * 初始化UI
	 */
	private void initView() {
		View v = (View) findViewById(R.id.img_left);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.tv_title_header)).setText("商品详情");

		infiniteViewPager = (InfiniteViewPager) findViewById(R.id.ipv_gooddetail_viewer);
		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.ipv_gooddetail_indicator);
		webView = (WebView) findViewById(R.id.wv_gooddetail);

		tvNewPrice = (TextView) findViewById(R.id.tv_gooddetail_score);
		tvBuy = (TextView) findViewById(R.id.tv_gooddetail_buy);
		tvOldPrice = (TextView) findViewById(R.id.tv_gooddetail_oldprice);
		tvDeadLine = (TextView) findViewById(R.id.tv_gooddetail_deadline);
		tvName = (TextView) findViewById(R.id.tv_gooddetail_name);
	}

	@Override
	public void onGetGood(HashMap<String, Object> good) {
		// The code is compared as text via toString, so the check holds whether the task stores
		// 200 as a number or as a string.
		if (good.get("code").toString().equals("200")) {
			final List<String> pictures = (List<String>) good.get("pictures");

			infiniteViewPager.setAdapter(new adp_good_images(
					context, pictures));
			circlePageIndicator.setViewPager(infiniteViewPager);

			tvNewPrice.setText(good.get("newPrice").toString());
			tvBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Login is checked at click time, not when the screen loads.
					if (GoodDetailActivity.this.isNeedLogin()) {
						StartActivity(LoginActivity.class);
					} else {
						Intent intent=new Intent(context,CreateIntegralOrderActivity.class);
						
						// Business types "1" and "4" switch to the single-order screen; every
						// other type keeps the integral-order screen. Both branches pass the same
						// price extra.
						if(good.get("businessType").toString().equals("4")|good.get("businessType").toString().equals("1")){
							intent=new Intent(context,CreateSingleOrderActivity.class);
							intent.putExtra("price",((Double)good.get("newPrice")).doubleValue());
						}else{
							intent.putExtra("price",((Double)good.get("newPrice")).doubleValue());
						}
						intent.putExtra("SendType",((Integer)good.get("SendType")).intValue());
						// Both image extras use the first picture, so the product needs at least
						// one picture.
						intent.putExtra("displaypicture", pictures.get(0).toString());
						intent.putExtra("id", good.get("id").toString());
						intent.putExtra("image", pictures.get(0));
						intent.putExtra("title", good.get("name").toString());
						intent.putExtra("surplus", ((Integer)good.get("surplus")).intValue());
						intent.putExtra("currentlimit", ((Integer)good.get("currentlimit")).intValue());
						intent.putExtra("limitcount", ((Integer)good.get("limitcount")).intValue());
						
						startActivity(intent);
					}
				}
			});
			// Draws the old price struck through.
			tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			tvOldPrice.setText(good.get("oldPrice").toString());

			int inventory = (Integer) good.get("surplus");
			int sellVolume = Integer.parseInt(good.get("salesVolume")
					.toString());
			// An end time of 1900-01-01 00:00:00 is shown as a dash instead of the date.
			tvDeadLine
					.setText(good.get("endTime").toString()
							.equals("1900-01-01 00:00:00") ? "-" : good.get(
							"endTime").toString());
			tvName.setText(good.get("name").toString());

			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存，只从网络获取数据
			webSettings.setDomStorageEnabled(true);// 支持DOM Storage
			webSettings.setDatabaseEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
			// Page JavaScript can call this object as wmjp.redirectapp and wmjp.CallMeMayBe; only
			// methods annotated with @JavascriptInterface are reachable from the page.
			webView.addJavascriptInterface(new Object() {

				@JavascriptInterface
				public void redirectapp(String type, String json) {
					Utils.addJump(context, type, json);
				}

				@JavascriptInterface
				public void CallMeMayBe(String phone) {
					// Bridge calls arrive on a WebView background thread, so the dialog is built
					// and shown on the UI thread.
					runOnUiThread(() -> {
						callDialog = new CallDialog(context, R.style.callDialogTheme,
								phone, "");
						Window dialogWindow = callDialog.getWindow();
						WindowManager.LayoutParams p = dialogWindow
								.getAttributes();
						// The dialog spans the full width and sits at the bottom, centred
						// horizontally.
						p.width = WindowManager.LayoutParams.FILL_PARENT;
						dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						callDialog.show();
					});
				}
			}, "wmjp");
			// The first URL and each later in-page navigation both pass through formatUrl before
			// loading.
			webView.loadUrl(formatUrl(good.get("url").toString()));
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (openOutside(view, url)) return true; // 其他网站的网页交给系统浏览器
					view.loadUrl(formatUrl(url)); // 根据传入的参数再去加载新的网页
					return true; // 表示当前WebView可以处理打开新网页的请求，不用借助系统浏览器
				}
			});
		} else {
			Toast.makeText(context, "获取商品数据错误", Toast.LENGTH_SHORT).show();
		}
		// Runs on both the success and the error path, so the spinner never stays up after the
		// callback.
		findViewById(R.id.progressbar).setVisibility(View.GONE);
	}
}
