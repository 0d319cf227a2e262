package com.pelvovo.smartmetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * A WebView with a thin bar over its top edge showing the page's load progress.
 */
public class WebViewWithProgressBar extends WebView {
	private ProgressBar progressBar;

	public WebViewWithProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * getResources().getDisplayMetrics().density), 0, 0));
		addView(progressBar);
		setWebChromeClient(new WebChromeClient());
	}

	// Moves the bar of the view it serves, and hides it once the page has loaded.
	public static class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			ProgressBar bar = ((WebViewWithProgressBar) view).progressBar;
			bar.setProgress(newProgress);
			bar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
			super.onProgressChanged(view, newProgress);
		}
	}
}
