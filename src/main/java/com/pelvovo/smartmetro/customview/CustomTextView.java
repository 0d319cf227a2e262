/*
 * Text view that reads up to four drawables from its CustomTextView attributes and sets them as
 * compound drawables at their intrinsic sizes.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.pelvovo.smartmetro.R;

public class CustomTextView extends android.support.v7.widget.AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    void initDrawables(Context context, AttributeSet attrs) {
        //load your attrs.xml and do the logic
        if (attrs != null) {
            // Styleable indices as used here are 0 bottom, 1 left, 2 right and 3 top, and an unset
            // attribute leaves that side null. With null attrs nothing here runs and the drawables
            // stay as the superclass set them.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

            Drawable left = null, right = null, bottom = null, top = null;
            // Below Lollipop the resource id is resolved through AppCompatResources, which can
            // also inflate vector drawables there; -1 marks an unset attribute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                left = a.getDrawable(1);
                right = a.getDrawable(2);
                bottom = a.getDrawable(0);
                top = a.getDrawable(3);
            } else {
                final int drawableLeft = a.getResourceId(1, -1);
                final int drawableRight = a.getResourceId(2, -1);
                final int drawableBottom = a.getResourceId(0, -1);
                final int drawableTop = a.getResourceId(3, -1);

                if (drawableLeft != -1)
                    left = AppCompatResources.getDrawable(context, drawableLeft);
                if (drawableRight != -1)
                    right = AppCompatResources.getDrawable(context, drawableRight);
                if (drawableBottom != -1)
                    bottom = AppCompatResources.getDrawable(context, drawableBottom);
                if (drawableTop != -1)
                    top = AppCompatResources.getDrawable(context, drawableTop);
            }
            setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

            // recycle hands the TypedArray back for reuse, so it must not be read after this.
            a.recycle();
        }
    }
}
