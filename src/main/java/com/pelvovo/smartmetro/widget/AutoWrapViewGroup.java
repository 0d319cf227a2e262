package com.pelvovo.smartmetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when one no longer fits.
 */
public class AutoWrapViewGroup extends ViewGroup {

	public AutoWrapViewGroup(Context context) {
		super(context);
	}

	public AutoWrapViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(width, layoutRows(width, false));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutRows(r - l, true);
	}

	// Places the children in rows within the width (when place is set); returns the total height.
	private int layoutRows(int width, boolean place) {
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x > 0 && x + w > width) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			if (place) {
				child.layout(x, y, x + w, y + h);
			}
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight;
	}
}
