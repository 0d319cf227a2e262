/*
 * WebView that passes each scroll change, after WebView's own handling, to one optional
 * ScrollChangedCallback as onScrollChanged2 with the new and old positions.
 */
package com.pelvovo.smartmetro.customview;

import android.webkit.WebView;

/**
 * @description: 可监听滚动的WebView
 */
public class ObservableWebView extends WebView {
    /**
     * Holds a single callback: setting a new one replaces the old, and setting null turns
     * reporting off.
     */
    private ScrollChangedCallback scrollChangedCallback;
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedCallback != null) {
            scrollChangedCallback.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    public ScrollChangedCallback getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback scrollChangedCallback) {
        this.scrollChangedCallback = scrollChangedCallback;
    }

    /**
     * The only constructor is protected, so instances can come only from subclasses.
     */
    protected ObservableWebView() {
        super(null);
    }

    /**
     * Impletment in the activity/fragment/view that you want to listen to the
     * WebView
     */
    public static interface ScrollChangedCallback {
        public void onScrollChanged2(int l, int t, int oldl, int oldt);
    }
}
