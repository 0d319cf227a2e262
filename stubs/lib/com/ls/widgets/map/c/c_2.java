// Stand-in for LS MapWidget's object-touch entry (obfuscated ObjectTouchEvent): the touched marker's id.
package com.ls.widgets.map.c;

public class c_2 {
    private final long layerId;
    private final Object objectId;

    public c_2(long layerId, Object objectId) {
        this.layerId = layerId;
        this.objectId = objectId;
    }

    public Object a() {
        return objectId;
    }

    public long b() {
        return layerId;
    }
}
