/*
 * A swipe-to-refresh container that stops claiming a gesture once it turns mostly sideways,
 * leaving it to horizontally scrolling children. On each move it compares the distance from the
 * down point on both axes. When the horizontal distance passes the system touch slop and exceeds
 * the vertical one, the gesture is marked horizontal and interception is refused until an up or
 * cancel resets it.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int touchSlop;


    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private float downX;
    private float downY;
    private boolean horizontalSwipe;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN: {
                downY = ev.getY();
                downX = ev.getX();
                horizontalSwipe = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                horizontalSwipe = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once a gesture is marked horizontal, later moves skip the refresh logic
                // entirely.
                if (horizontalSwipe) return false;
                float y = ev.getY();
                float x = ev.getX();
                float xDiff = Math.abs(x - downX);
                float yDiff = Math.abs(y - downY);
                if (xDiff > touchSlop && xDiff > yDiff) { // touch slop here
                    horizontalSwipe = true;
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
