/*
 * Container that claims touch gestures for its children. While a gesture is in progress it tells
 * the surrounding NestedScrollView not to intercept and locks the TravelFragment, and it releases
 * both on up or cancel. It never intercepts itself, so its children still receive every event.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.pelvovo.smartmetro.fragment.TravelFragment;

/**
 * @description: 触摸地图时禁止外层ScrollView拦截事件，并通知fragment
 */
public class MyMapLayout extends RelativeLayout {
    public MyMapLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Both collaborators are optional; the calls to either one are skipped while it is null.
     */
    private NestedScrollView scrollView;
    private TravelFragment travelFragment;

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Passing any Fragment that is not a TravelFragment makes this cast throw ClassCastException.
     */
    public void setFragment(Fragment fragment) {
        this.travelFragment = (TravelFragment) fragment;
    }

    /**
     * Any action other than up or cancel locks the fragment and stops the scroll view from
     * intercepting; up or cancel releases both.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (travelFragment != null)
                travelFragment.setLockTouch(false);
            if (scrollView != null)
                scrollView.requestDisallowInterceptTouchEvent(false);
        } else {
            if (travelFragment != null)
                travelFragment.setLockTouch(true);
            if (scrollView != null)
                scrollView.requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }
}
