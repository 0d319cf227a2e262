/*
 * Forwards every vertical scroll offset to one listener, and calls a second listener whenever the
 * bottom of the view reaches the bottom of its content. Each setter replaces its listener, and
 * passing null turns that report off.
 */
package com.pelvovo.smartmetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll position and reaching the bottom of its content.
 */
public class FloatScrollView extends ScrollView {
	private OnScrollListener onScrollListener;
	private OnScrollEndListener onScrollEndListener;

	public FloatScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void setOnScrollEndListener(OnScrollEndListener listener) {
		onScrollEndListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScroll(t);
		}
		// The view is at the bottom when scrollY plus its height reaches the first child's height,
		// e.g. 1200 + 800 >= 2000. The listener fires again on each further change there, not just
		// once.
		if (onScrollEndListener != null && t + getHeight() >= getChildAt(0).getHeight()) {
			onScrollEndListener.onScrollEnd();
		}
	}

	public interface OnScrollListener {
		void onScroll(int scrollY);
	}

	public interface OnScrollEndListener {
		void onScrollEnd();
	}
}
