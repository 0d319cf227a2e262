/*
 * Sizes each compound drawable from XML dimensions, using one width and height pair per side. The
 * constructor reads eight dimensions from the TextImageView styleable. applyDrawableBounds then
 * sets bounds on the left, top, right and bottom drawables in turn and reinstalls them. When only
 * one of a side's width and height is given, scaleDrawable derives the other from the drawable's
 * intrinsic aspect ratio; when neither is given, the bounds stay empty.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.pelvovo.smartmetro.R;

/**
 * 四面都可以设置图标的
 */

public class TextImageView extends CustomTextView {
    /**
     * Pixel sizes in getCompoundDrawables order (0 left, 1 top, 2 right, 3 bottom); 0 means the
     * size was not given.
     */
    private int drawable0Width,drawable0Height,drawable1Width,drawable1Height,drawable2Width,drawable2Height,drawable3Width,drawable3Height;

    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public void loadAttributes(Context context, AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextImageView);
        drawable0Width = array.getDimensionPixelOffset(3, 0);
        drawable0Height = array.getDimensionPixelOffset(2, 0);
        drawable1Width = array.getDimensionPixelOffset(7, 0);
        drawable1Height = array.getDimensionPixelOffset(6, 0);
        drawable2Width = array.getDimensionPixelOffset(5, 0);
        drawable2Height = array.getDimensionPixelOffset(4, 0);
        drawable3Width = array.getDimensionPixelOffset(1, 0);
        drawable3Height = array.getDimensionPixelOffset(0, 0);
        array.recycle();
        // Runs once from the constructor, so drawables set later keep their own bounds.
        applyDrawableBounds();
    }

    private void applyDrawableBounds() {
        final Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            switch (i) {
                case 0:
                    scaleDrawable(drawables[0], drawable0Width, drawable0Height);
                    break;
                case 1:
                    scaleDrawable(drawables[1], drawable1Width, drawable1Height);
                    break;
                case 2:
                    scaleDrawable(drawables[2], drawable2Width, drawable2Height);
                    break;
                case 3:
                    scaleDrawable(drawables[3], drawable3Width, drawable3Height);
                    break;
            }
        }
        // setCompoundDrawables, unlike the intrinsic-bounds variant, keeps the bounds just set on
        // each drawable.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private void scaleDrawable(Drawable src, int fWidth, int fHeight) {
        int w = getHeight();
        if (src != null) {
            // Ratio of height to width, e.g. an intrinsic 48x24 drawable gives 0.5.
            double scale = src.getIntrinsicHeight() / (double) src.getIntrinsicWidth();
            src.setBounds(0, 0, fWidth, fHeight);
            final Rect r = src.getBounds();
            // With scale 0.5, a given width of 40 and height 0 make bottom 20; a given height of
            // 30 alone makes right 60.
            if (r.right != 0 || r.bottom != 0) {
                if (r.right == 0)
                    r.right = (int) (r.bottom / scale);
                if (r.bottom == 0)
                    r.bottom = (int) (r.right * scale);
                src.setBounds(r);
            }
        }
    }
}
