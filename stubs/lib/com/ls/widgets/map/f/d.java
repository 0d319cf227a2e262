// Stand-in for LS MapWidget's MapObject (obfuscated): a Drawable marker at a map point, drawn around its pivot.
package com.ls.widgets.map.f;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

public class d {
    public final Object id;
    public final Drawable drawable;
    public final Point position;
    public final Point pivot;
    public final boolean touchable;
    public final boolean scalable;

    public d(Object id, Drawable drawable, Point position, Point pivot, boolean touchable, boolean scalable) {
        this.id = id;
        this.drawable = drawable;
        this.position = position;
        this.pivot = pivot;
        this.touchable = touchable;
        this.scalable = scalable;
    }
}
