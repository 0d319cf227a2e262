package com.pelvovo.smartmetro.baseactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.util.ToastUtils;

/**
 * Base of the older screens: the signed-in user's token and device id, the "userInfo" prefs and
 * the shared image loader.
 */
public class BaseActivity extends Activity {
	protected Context context;
	protected SharedPreferences shared;
	protected String token, deviceID;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions displayImageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		token = shared.getString("token", "");
		deviceID = MyApplication.deviceID;
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	// Web pages of the app get the user's token and device number.
	public String formatUrl(String url) {
		return url + (url.contains("?") ? "&" : "?") + "token=" + shared.getString("token", "") + "&deviceno=" + deviceID;
	}

	// A link to another host than the page's opens in the browser, without the page's bridge or
	// the user's token; true when it did.
	public boolean openOutside(WebView view, String url) {
		if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) return false;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}

	public boolean isNeedLogin() {
		return shared.getString("token", "").equals("");
	}

	public void StartActivity(Class<?> cls) {
		startActivity(new Intent(context, cls));
	}

	public void StartLogin(Context context) {
		MyApplication.jumpLogin(context);
	}

	public void ShowTip(String message) {
		ToastUtils.showToast(context, message);
	}
}
