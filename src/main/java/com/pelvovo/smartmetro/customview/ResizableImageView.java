/*
 * Sizes the view from its drawable's aspect ratio rather than its layout height.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView as wide as its parent allows, with the height that keeps the image's aspect ratio.
 */
public class ResizableImageView extends ImageView {
    public ResizableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // Without a drawable or a known intrinsic width, normal ImageView measuring applies, which
        // also keeps the division below from dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 600 and a 400×200 drawable give height 600*200/400 = 300; integer
        // division drops any remainder.
        setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    }
}
