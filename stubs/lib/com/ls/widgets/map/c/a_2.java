// Stand-in for LS MapWidget's map-scrolled event (obfuscated MapScrolledEvent): the new scroll offsets.
package com.ls.widgets.map.c;

public class a_2 {
    private final int dx, dy;

    public a_2(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public int a() {
        return dx;
    }

    public int b() {
        return dy;
    }
}
