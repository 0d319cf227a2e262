/*
 * Measures a RecyclerView so it wraps its items instead of taking the offered height. onMeasure
 * fetches every adapter position from the Recycler, measures it with measureChild and returns it
 * to the pool. It adds up the heights for vertical lists and takes the first item's height for
 * horizontal ones, and an EXACTLY height spec replaces that total. onLayoutChildren only delegates
 * to LinearLayoutManager.
 */
package com.pelvovo.smartmetro.customview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * 线性布局
 *
 */

public class SyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch pair reused for each child: index 0 holds width plus horizontal margins, index 1
     * holds height plus vertical margins.
     */
    private int[] childSize;

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        childSize = new int[2];
        int hSize = 0;
        int hMode = View.MeasureSpec.getMode(heightSpec);
        int hSize2 = 0;
        hSize2 = View.MeasureSpec.getSize(heightSpec);
        Log.d("state:", state.toString());
        // A position whose view cannot be fetched throws IndexOutOfBoundsException and is left out
        // of the total.
        for (int i = 0; i < getItemCount(); i++) {
            try {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                continue;
            }
            // A horizontal row is as tall as its first item; vertical items 40, 50 and 60 px high
            // add up to 150.
            if (getOrientation() == HORIZONTAL) {
                if (i == 0)
                    hSize = childSize[1];
            } else {
                hSize += childSize[1];
            }
        }
        switch (hMode) {
            // EXACTLY replaces the computed height with the spec's size; AT_MOST and UNSPECIFIED
            // keep the summed height.
            case View.MeasureSpec.EXACTLY:
                hSize = hSize2;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

        }

        // the width is taken as the size part of the measure spec
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), hSize);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        // The view is measured and then handed back to the pool, so layout can reuse it.
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Combines the given height spec with the RecyclerView's vertical padding and the
            // item's layout height, the same way ViewGroup builds specs for its children.
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
            child.measure(widthSpec, childHeightSpec);
            dimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(child);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }

    /**
     * Passes a null Context to LinearLayoutManager; protected access limits construction to
     * subclasses and this package.
     */
    protected SyLinearLayoutManager() {
        super(null);
    }
}
