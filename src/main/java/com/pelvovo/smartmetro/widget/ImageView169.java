/*
 * Measures as a normal ImageView, then replaces the height with width × 9 / 16 using integer
 * division, so a 1080-pixel-wide view is 607 pixels tall.
 */
package com.pelvovo.smartmetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height is 9/16 of its width.
 */
public class ImageView169 extends ImageView {

	public ImageView169(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * 9 / 16);
	}
}
