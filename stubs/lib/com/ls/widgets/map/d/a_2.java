// Stand-in for LS MapWidget's Layer (obfuscated): an ordered set of markers, keyed by marker id.
package com.ls.widgets.map.d;

import android.view.View;

import com.ls.widgets.map.f.d;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public final long id;
    public final List<d> objects = new ArrayList<>();
    private final View owner;

    public a_2(long id, View owner) {
        this.id = id;
        this.owner = owner;
    }

    // add a marker
    public void a(d object) {
        objects.add(object);
        owner.invalidate();
    }

    // remove the marker with this id
    public void a(Object objectId) {
        for (int i = objects.size() - 1; i >= 0; i--)
            if (objects.get(i).id.equals(objectId)) objects.remove(i);
        owner.invalidate();
    }

    // remove every marker
    public void a() {
        objects.clear();
        owner.invalidate();
    }
}
