/*
 * Builds one image view per banner map and loads its "photo" URL through the shared image loader.
 * A tap passes the banner's "jumptype" and "jumpjson" to Utils.addJump.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Banner pages: each shows its "photo"; a tap follows its jump (Utils.addJump).
 */
public class adp_banner_home extends PagerAdapter {
	private final Context context;
	private final List<HashMap<String, Object>> datas;

	public adp_banner_home(Context context, List<HashMap<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// All three keys must be present, because toString on a missing value throws; for the jump
		// keys this happens only when tapped.
		final HashMap<String, Object> item = datas.get(position);
		ImageView image = new ImageView(context);
		// FIT_XY stretches the picture to fill the page, ignoring its aspect ratio.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoader.getInstance().displayImage(item.get("photo").toString(), image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.addJump(context, item.get("jumptype").toString(), item.get("jumpjson").toString());
			}
		});
		container.addView(image);
		// The image is the page key, so destroyItem removes exactly the view created here.
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
