/*
 * Keeps the activity's root content view as tall as the visible window area, so content stays
 * above the soft keyboard. register() must run after the layout is set, because it takes the first
 * child of android.R.id.content, hooks a global layout listener that calls adjustContentHeight on
 * each layout pass, and caches the child's FrameLayout params.
 */
package com.pelvovo.smartmetro.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizeHelper {

    private Activity activity;
    private View contentView;
    private int visibleHeight;
    private FrameLayout.LayoutParams contentParams;

    public static KeyboardResizeHelper install(Activity activity) {
        // Each call returns a new helper; register must still be called separately.
        return new KeyboardResizeHelper(activity);
    }

    public KeyboardResizeHelper(Activity activity) {
        this.activity = activity;
    }

    public void register() {
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    // Resizes the content view when the visible window area changes (e.g. soft keyboard shown or hidden)
    private void adjustContentHeight() {
        int measureVisibleHeight = measureVisibleHeight();
        // visibleHeight starts at 0, so the first layout pass always resizes. After that, only a
        // change in measured height calls requestLayout, which keeps the resulting layout pass
        // from resizing again and again.
        if (measureVisibleHeight != visibleHeight) {
            int screenRootHeight = contentView.getRootView().getHeight();
            int differ = screenRootHeight - measureVisibleHeight;
            if (differ > screenRootHeight / 4) {
                contentParams.height = screenRootHeight - differ;
            } else {
                contentParams.height = measureVisibleHeight;
            }
            contentView.requestLayout();
            visibleHeight = measureVisibleHeight;
        }
    }

    private int measureVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The visible height is the window frame minus system bars and keyboard. For example, top
        // 63 and bottom 1200 give 1137.
        int visibleHeight=r.bottom-r.top;
        return visibleHeight;
    }
}
