/*
 * Linear layout manager that gives the RecyclerView the full width of its spec and the height of
 * the item at position 0, measured with the same specs.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * @description: 以第一个item的高度测量RecyclerView
 */
public class MyLayoutManage extends LinearLayoutManager {

    public MyLayoutManage(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // Measures only when the recycler already holds scrap views; the first item is fetched and
        // measured again on each pass.
        if (recycler.getScrapList().size() > 0) {
            View scrap = recycler.getViewForPosition(0);
            if (scrap != null) {
                measureChild(scrap, widthSpec, heightSpec);
                int measuredHeight = scrap.getMeasuredHeight();
                setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), measuredHeight);
            }
        }
    }
}
