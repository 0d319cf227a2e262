/*
 * Base overlay that owns an initially invisible, wrap-content LinearLayout and places it inside a
 * parent by padding rather than by position. Screen size and density are cached at construction.
 * markerX and markerY stay -1 until a subclass places the container.
 */
package com.pelvovo.smartmetro.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MapOverlay {
    protected LinearLayout container;
    protected ViewGroup parent;
    protected int markerX;
    protected int markerY;
    protected int screenHeight;
    protected int screenWidth;
    protected float density;

    public MapOverlay(Context context, ViewGroup parent) {
        this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.parent = parent;
        this.density = context.getResources().getDisplayMetrics().density;

        container = new LinearLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setVisibility(View.INVISIBLE);
        this.markerY = -1;
        this.markerX = -1;
    }

    /**
     * Returns the measured size, so it only means something after the container has been measured;
     * before that it is 0.
     */
    public int getContentHeight() {
        return this.container.getMeasuredHeight();
    }

    public int getContentWidth() {
        return this.container.getMeasuredWidth();
    }

    public boolean isShowing() {
        return this.container.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears the padding offset and detaches the container, so a later show can add it to the
     * parent again.
     */
    public void hide() {
        this.container.setPadding(0, 0, 0, 0);
        this.container.setVisibility(View.INVISIBLE);
        this.parent.removeView(this.container);
    }

    public void setTouchListener(View.OnTouchListener onTouchListener) {
        if (this.container != null) {
            this.container.setOnTouchListener(onTouchListener);
        }
    }
}
