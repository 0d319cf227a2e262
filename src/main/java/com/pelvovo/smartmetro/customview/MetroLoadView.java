/*
 * Loading overlay that inflates a layout with two images, plays one loaded animation on each, and
 * tints the layout's pieces with a background colour from XML. startLoading and stopLoading show
 * or hide the inflated layout and start or clear both animations. The constructor already calls
 * startLoading, so the view animates from the moment it is created.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.pelvovo.smartmetro.R;

/**
 * @description: 自定义加载时显示的View
 */
public class MetroLoadView extends ConstraintLayout {

    private ConstraintLayout rootLayout;
    private Context context;
    private Animation animation1;//第一个ImageView动画
    private Animation animation2;//第二个ImageView动画
    private ImageView imgMap1;
    private ImageView imgMap2;
    private View view1;
    private View view2;
    private ImageViewPlus imageViewPlus;
    /**
     * Read from the first attribute of the MetroLoadView styleable; white when the attribute is
     * absent.
     */
    private int backgroundColor;

    public MetroLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
        this.context = context;
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflated without a parent and added as a child only at the end of initView, after the
        // animations have been started.
        rootLayout = (ConstraintLayout) inflate(context, R.layout.layout_metro_loding, null);
        imageViewPlus = rootLayout.findViewById(R.id.imagePlus);
        view1 = rootLayout.findViewById(R.id.view1);
        view2 = rootLayout.findViewById(R.id.view2);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MetroLoadView);
        backgroundColor = array.getColor(0, Color.parseColor("#ffffff"));
        array.recycle();
        // Must run after view1, view2, rootLayout and imageViewPlus are found, because the
        // override below uses all four.
        setBackgroundColor(backgroundColor);
        // One interpolator is shared by both animations, so each runs at a constant rate.
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        imgMap1 = rootLayout.findViewById(R.id.img_map_1);
        animation1 = AnimationUtils.loadAnimation(getContext(), R.anim.animation01);
        animation1.setInterpolator(linearInterpolator);
        imgMap2 = rootLayout.findViewById(R.id.img_map_2);
        animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.animation02);
        animation2.setInterpolator(linearInterpolator);
        startLoading();
        addView(rootLayout);
    }

    /**
     * 开始加载动画
     */
    public void startLoading() {
        rootLayout.setVisibility(VISIBLE);
        imgMap1.startAnimation(animation1);
        imgMap2.startAnimation(animation2);
    }

    /**
     * 结束加载动画
     */
    public void stopLoading() {
        // Hides only the inflated layout; the visibility of this view itself is not changed.
        rootLayout.setVisibility(GONE);
        //清除Animation
        imgMap2.clearAnimation();
        imgMap1.clearAnimation();
    }

    /**
     * Colours the inner views and the image border rather than this view. Because super is not
     * called, the outer ConstraintLayout keeps whatever background it already has.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        view1.setBackgroundColor(color);
        view2.setBackgroundColor(color);
        rootLayout.setBackgroundColor(color);
        imageViewPlus.setBorderColor(color);
    }
}
