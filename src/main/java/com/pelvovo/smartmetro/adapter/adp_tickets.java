/*
 * Lists ticket goods from maps with "name", "newPrice", "image" and "id" entries. Each row is
 * built in code, with a picture on the left and the name over the price on the right. A tap opens
 * the goods detail screen with the item's id.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovo.smartmetro.activities.GoodDetailActivity;

import java.util.HashMap;
import java.util.List;

/**
 * Ticket goods rows (picture, name, price); a row opens the goods page, where it is bought.
 */
public class adp_tickets extends BaseAdapter {
	private final Context context;
	private final List<HashMap<String, Object>> datas;

	public adp_tickets(Context context, List<HashMap<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is built on every call and convertView is not used, so nothing from an earlier
		// item can show in the row.
		final HashMap<String, Object> item = getItem(position);
		LinearLayout row = new LinearLayout(context);
		row.setPadding(20, 20, 20, 20);
		ImageView image = new ImageView(context);
		row.addView(image, new LinearLayout.LayoutParams(200, 150));
		TextView text = new TextView(context);
		text.setPadding(20, 0, 0, 0);
		// String concatenation turns a missing name or price into the text "null" rather than
		// failing.
		text.setText(item.get("name") + "\n¥" + item.get("newPrice"));
		row.addView(text);
		ImageLoader.getInstance().displayImage(item.get("image").toString(), image);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "id" must be present when the row is tapped, and its string form is the extra
				// that GoodDetailActivity receives.
				context.startActivity(new Intent(context, GoodDetailActivity.class).putExtra("id", item.get("id").toString()));
			}
		});
		return row;
	}
}
