/*
 * Lets the user drag an activity's whole content to the right and close it. attachToActivity moves
 * the decor's content into this layout. onInterceptTouchEvent takes over a gesture once it moves
 * more sideways than up or down, and onTouchEvent then scrolls the content with the finger.
 * Because content moves right through negative scrollX, scrolling is clamped to 0 or below. On
 * release a Scroller animates back to 0 or out to -width. computeScroll finishes the activity once
 * the content has fully left, and a shadow is drawn along the content's left edge.
 */
package com.pelvovo.smartmetro.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.pelvovo.smartmetro.R;

public class SlidingLayout extends FrameLayout {

    private Activity activity;

    private Scroller scroller;

    /**
     * Shared by both touch methods: interception seeds them, so dragging in onTouchEvent continues
     * from the point where the gesture was taken over.
     */
    private int lastTouchX;
    private int lastTouchY;

    private boolean isDragging = false;

    private int dragDownX;

    private Drawable shadowDrawable;
    private int shadowWidth;

    private int interceptDownX;
    private int interceptLastX;
    private int interceptLastY;

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayout(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        shadowDrawable = getResources().getDrawable(R.drawable.left_shadow);
        // Density is cast to int before the multiply, so a density of 2.75 gives 2 * 16 = 32 px
        // rather than 44.
        shadowWidth = (int) getResources().getDisplayMetrics().density * 16;
    }

    /**
     * 将该View添加到Activity所有View对象的最外层
     *
     * @param activity
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // Must run after the activity's content view exists. The decor's first child is moved
        // inside this layout and this layout is added to the decor, so everything on screen
        // scrolls together.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int interceptDiffX = eventX - interceptLastX;
                int interceptDiffY = eventY - interceptLastY;
                // A move is taken over in either horizontal direction; leftward drags are later
                // clamped at scrollX 0 by onTouchEvent.
                result = Math.abs(interceptDiffX) > Math.abs(interceptDiffY);
                if (result) {
                    lastTouchX = eventX;
                    lastTouchY = eventY;
                }
                interceptLastX = eventX;
                interceptLastY = eventY;
                break;
            case MotionEvent.ACTION_DOWN:
                interceptDownX = eventX;
                interceptLastX = eventX;
                interceptLastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
                interceptLastX = interceptLastY = interceptDownX = 0;
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragDownX = eventX;
                lastTouchX = eventX;
                lastTouchY = eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                int diffX = eventX - lastTouchX;
                int diffY = eventY - lastTouchY;

                // Once a gesture counts as dragging it stays so until UP or CANCEL, even if later
                // moves are mostly vertical.
                if (!isDragging && Math.abs(diffX) > Math.abs(diffY)) {
                    isDragging = true;
                }
                if (isDragging) {
                    // A finger moving from x 100 to 130 gives offsetX -30, so scrollBy(-30) shifts
                    // the content 30 px right; any move that would push scrollX to 0 or above
                    // snaps it to 0 instead.
                    int offsetX = lastTouchX - (int) event.getX();
                    if (getScrollX() + offsetX >= 0) {
                        scrollTo(0, 0);
                    } else {
                        scrollBy(offsetX, 0);
                    }
                }
                lastTouchX = eventX;
                lastTouchY = eventY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                lastTouchX = lastTouchY = dragDownX = 0;
                // With width 1080 the threshold is 540: at scrollX -300 the content slides back to
                // 0, and at -600 it slides off to -1080.
                if (-getScrollX() < getWidth() / 2) {
                    settleOpen();
                } else {
                    settleClosed();
                }
                break;
        }
        // Returning true for every event, DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * 将侧滑页面回复初始位置
     */
    private void settleOpen() {
        int dx = 0;
        int startX = getScrollX();
        int startY = 0;

        // From scrollX -300 this gives dx 300, ending the 300 ms animation at 0.
        dx = -getScrollX();

        int duration = 300;
        scroller.startScroll(startX, startY, dx, 0, duration);

        invalidate();
    }

    private void settleClosed() {
        int dx = 0;
        int startX = getScrollX();
        int startY = 0;

        // From scrollX -600 with width 1080, dx is 600 - 1080 = -480, ending at -1080 so the
        // content is fully off to the right.
        dx = -getScrollX() - getWidth();
        int duration = 300;
        scroller.startScroll(startX, startY, dx, 0, duration);

        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each animation frame copies the Scroller's x and asks for another draw. After the last
        // frame, the activity is finished only if the content ended a full width to the right.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        } else {
            if (-getScrollX() >= getWidth()) {
                activity.finish();
            }
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawShadow(canvas);
    }

    /**
     * 绘制左侧阴影
     *
     * @param canvas
     */
    private void drawShadow(Canvas canvas) {
        shadowDrawable.setBounds(0, 0, shadowWidth, getHeight());
        canvas.save();
        // Shifting left by the shadow width draws it just outside the content's left edge, where
        // it shows only while the content is scrolled right.
        canvas.translate(-shadowWidth, 0);
        shadowDrawable.draw(canvas);
        canvas.restore();
    }
}
