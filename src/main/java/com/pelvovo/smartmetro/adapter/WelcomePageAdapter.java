/*
 * Pages a fixed list of prebuilt views. A page's view is added to the pager when the page is
 * created and removed when it is destroyed.
 */
package com.pelvovo.smartmetro.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The guide pages shown on first start, one view each.
 */
public class WelcomePageAdapter extends PagerAdapter {
	private final List<View> views;

	public WelcomePageAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the view itself, as instantiateItem returns it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
}
