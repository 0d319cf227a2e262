/*
 * Shows a list of picture URLs as pager pages. Each page gets a fresh image view, loaded through
 * the shared image loader and removed when the pager destroys the page.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The pictures of a goods item, one page each.
 */
public class adp_good_images extends PagerAdapter {
	private final Context context;
	private final List<String> pictures;

	public adp_good_images(Context context, List<String> pictures) {
		this.context = context;
		this.pictures = pictures;
	}

	@Override
	public int getCount() {
		return pictures.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Views are not reused: each instantiation builds a new one, and the returned view is the
		// key that isViewFromObject compares.
		ImageView image = new ImageView(context);
		ImageLoader.getInstance().displayImage(pictures.get(position), image);
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
