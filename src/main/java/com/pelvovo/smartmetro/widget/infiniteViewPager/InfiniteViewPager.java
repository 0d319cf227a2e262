/*
 * Repeats one posted Runnable that advances the page modulo the adapter's count and then reposts
 * itself after autoScrollTime. startAutoScroll arms it and sets a flag, detaching cancels it, and
 * reattaching re-arms it if that flag is set.
 */
package com.pelvovo.smartmetro.widget.infiniteViewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that, once started, turns to the next page every few seconds, from the last back
 * to the first.
 */
public class InfiniteViewPager extends ViewPager {
	private long autoScrollTime;
	private boolean autoScrolling;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 0) {
				// With 5 pages, item 4 wraps to (4 + 1) % 5 = 0; the count check keeps an empty
				// adapter from dividing by zero, while the chain still reposts.
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
			}
			postDelayed(this, autoScrollTime);
		}
	};

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAutoScrollTime(long millis) {
		autoScrollTime = millis;
	}

	public void startAutoScroll() {
		autoScrolling = true;
		// Removing first keeps a repeated start from running two chains at once.
		removeCallbacks(next);
		postDelayed(next, autoScrollTime);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (autoScrolling) {
			startAutoScroll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
