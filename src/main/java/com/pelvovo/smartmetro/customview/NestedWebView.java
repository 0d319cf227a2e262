/*
 * WebView that takes part in nested scrolling as a child, so a nested-scrolling parent can scroll
 * before and after the page does. onTouchEvent copies each event and offers the vertical drag to
 * the parent first. It then lets the WebView scroll with what is left and hands any remainder back
 * to the parent. nestedOffsetY and lastMotionY carry the correction between events of one gesture,
 * and every NestedScrollingChild method forwards to one NestedScrollingChildHelper.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Finger y of the previous event in this view's coordinates, adjusted for any shift of the
     * view in the window.
     */
    private int lastMotionY;
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Total distance this view has moved in the window during the current gesture. It is added to
     * every event so the WebView sees a steady finger path.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper nestedScrollingHelper;

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created before setNestedScrollingEnabled runs, because that override delegates to the
        // helper.
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // The adjustments are made on a copy, so the caller's event is left unchanged.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(trackedEvent);

        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated offset.
            nestedOffsetY = 0;
        }

        // Read before the offset is applied, so the deltas compare raw positions.
        final int y = (int) trackedEvent.getY();

        trackedEvent.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(trackedEvent);
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastMotionY 500 and y 480 give
                // 20. If the parent consumes 8 and this view moves up 8 in the window (offset -8),
                // 12 remains and lastMotionY becomes 488.
                int deltaY = lastMotionY - y;
                // The third argument receives what the parent consumed and the fourth this view's
                // shift in the window.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    lastMotionY = y - scrollOffset[1];
                    nestedOffsetY += scrollOffset[1];
                }
                final int oldScrollY = getScrollY();
                result = super.onTouchEvent(trackedEvent);
                // The distance the WebView itself scrolled; whatever is left of deltaY is reported
                // to the parent as unconsumed.
                final int scrollDeltaY = getScrollY() - oldScrollY;
                deltaY -= scrollDeltaY;
                if (dispatchNestedScroll(0, scrollDeltaY, 0, deltaY, scrollOffset)) {
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(trackedEvent);
                // Ends the nested scroll only after the WebView has handled the release.
                stopNestedScroll();
                break;
            default:
                result = super.onTouchEvent(trackedEvent);
                break;
        }

        return result;
    }

    /**
     * Each NestedScrollingChild method from here on only forwards to the helper, which tracks the
     * active parent.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
