/*
 * Shows one redeemable goods item. GetGoodTask fetches it by the id extra, and onGetGood fills in
 * the image, prices, stock, sales, deadline and name, wires the buy button and loads the item's
 * description page in a WebView. The page can call back into the app through a JavaScript object,
 * either to jump to another screen or to open a call dialog. The progress bar is hidden once the
 * reply is handled, whatever the code.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.pelvovo.smartmetro.task.GetGoodTask;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;
import java.util.List;

public class IntegralGoodsDetailActivity extends BaseActivity implements
		GetGoodTask.OnGetGood {

	/**
	 * Set to the newest instance in each onCreate, so other classes in the package can reach this
	 * screen.
	 */
	static Activity integralGoodsDetailActivity;

	private String goodsID;
	private CallDialog callDialog;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_goods_detail);
		integralGoodsDetailActivity = this;
		goodsID = getIntent().getStringExtra("id");
		initView();
		initData();
	}

	private void initData() {
		GetGoodTask taskGetGood = new GetGoodTask(context);
		taskGetGood.setListener(this);
		// Fetches the item by its id; the reply arrives in onGetGood, which fills every view
		// except the header.
		taskGetGood.execute(goodsID, 0d, 0d);
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		((TextView) findViewById(R.id.tv_title_header)).setText("商品详情");
		View imgleft = findViewById(R.id.img_left);
		imgleft.setVisibility(View.VISIBLE);
		imgleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.wv_integralgoodsdetail);
	}

	@Override
	public void onGetGood(HashMap<String, Object> info) {
		if (info.get("code").toString().equals("200")) {
			// Only the first picture is used, both here and as the image extra for the order
			// screen, so the list must hold at least one entry.
			final List<String> pictures = (List<String>) info.get("pictures");

			imageLoader.displayImage(pictures.get(0),
					((ImageView) findViewById(R.id.iv_integralgoodsdetail)),
					displayImageOptions);

			final HashMap<String, Object> one = info;
			// newPrice must be a Double. The cast truncates, so 99.9 becomes 99 points, and that
			// same value is both shown and passed as price.
			final int integral =(int)((Double) info.get("newPrice")).doubleValue();
			((TextView) findViewById(R.id.tv_integralgoodsdetail_score))
					.setText(integral + "");
			// The listener captures this reply's map, so the order screen receives this item's
			// values; the limit extra comes from the limitcount key.
			findViewById(R.id.tv_integralgoodsdetail_buy).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(
									IntegralGoodsDetailActivity.this.context,
									CreateIntegralOrderActivity.class);
							i.putExtra("id", one.get("id").toString());
							i.putExtra("image", pictures.get(0));
							i.putExtra("price", integral);
							i.putExtra("title", one.get("name").toString());
							i.putExtra("surplus",
									((Integer) one.get("surplus")).intValue());
							i.putExtra("currentlimit",
									((Integer) one.get("currentlimit")).intValue());
							i.putExtra("limit",
									((Integer) one.get("limitcount")).intValue());
							startActivity(i);
						}
					});

			TextView tvOldPrice = (TextView) findViewById(R.id.tv_integralgoodsdetail_oldprice);
			// Draws the old price struck through.
			tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			tvOldPrice.setText(info.get("oldPrice").toString());
			int sup = ((Integer) info.get("surplus")).intValue();
			Integer.parseInt(info.get("salesVolume")
					.toString());
			((TextView) findViewById(R.id.tv_integralgoodsdetail_inventory))
					.setText(sup + "");
			((TextView) findViewById(R.id.tv_integralgoodsdetail_sell))
					.setText(info.get("salesVolume").toString());
			((TextView) findViewById(R.id.tv_integralgoodsdetail_deadline))
					.setText(info.get("endTime").toString()
							.equals("1900-01-01 00:00:00") ? "-" : info.get(
							"endTime").toString());
			((TextView) findViewById(R.id.tv_integralgoodsdetail_name))
					.setText(info.get("name").toString());

			WebView wv = (WebView) findViewById(R.id.wv_integralgoodsdetail);
			wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            WebSettings webSettings = wv.getSettings();
            // JavaScript is enabled because the page calls the wmjp object registered below.
            webSettings.setJavaScriptEnabled(true);
            // 支持通过JS打开新窗口
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true); // 设置可以访问文件
            webSettings.setSupportZoom(false);
            // 设置是否可以缩放
            webSettings.setBuiltInZoomControls(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不加载缓存内容

			/* 开启DOM storage API 功能 */
            webSettings.setDomStorageEnabled(true);
            /* 开启 database storage API 功能 */
            webSettings.setDatabaseEnabled(true);
            // 开启 Application Caches 功能  
            wv.getSettings().setAppCacheEnabled(true);
            // The page's JavaScript calls these as wmjp.redirectapp and wmjp.CallMeMayBe; only
            // methods marked @JavascriptInterface are exposed to it.
            wv.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void redirectapp(String whichpage,
						String fromclient) {
					Utils.addJump(context, whichpage, fromclient);
				}

				@JavascriptInterface
				public void CallMeMayBe(String phone) {
					// JavaScript interface calls do not arrive on the UI thread, so the dialog is
					// built and shown through runOnUiThread.
					runOnUiThread(() -> {
						callDialog = new CallDialog(
								context,
								R.style.callDialogTheme,
								phone, "");
						Window window = callDialog.getWindow();
						// The dialog window spans the full width and sits at the bottom of the
						// screen.
						window.getAttributes().width = ViewGroup.LayoutParams.FILL_PARENT;
						window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						callDialog.show();
					});
				}
			},"wmjp");
			// The start URL goes through formatUrl, just like every later link.
			wv.loadUrl(formatUrl(info.get("url").toString()));
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Processing stops here for links that openOutside handles. All other links
					// are rewritten by formatUrl and loaded in this same WebView. Returning true
					// keeps the WebView from loading the original URL itself.
					if (openOutside(view, url)) return true;
					final String newurl = formatUrl(url);
					view.loadUrl(newurl);
					return true;
				}
			});

		} else {
			Toast.makeText(context, "获取商品数据错误", Toast.LENGTH_SHORT).show();
		}
		// Runs after both branches, so the spinner clears on success and on error.
		findViewById(R.id.progressbar).setVisibility(View.GONE);
	}
}
