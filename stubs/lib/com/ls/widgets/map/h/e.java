// Stand-in for LS MapWidget's PivotFactory (obfuscated): the pivot point of a marker Drawable.
package com.ls.widgets.map.h;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

public class e {
    public enum a_2 {PIVOT_CENTER, PIVOT_BOTTOM_CENTER}

    public static Point a(Drawable drawable, a_2 position) {
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        return new Point(w / 2, position == a_2.PIVOT_CENTER ? h / 2 : h);
    }
}
