// Stand-in for LS MapWidget's map-touched event (obfuscated MapTouchedEvent): screen and map point, touched objects.
package com.ls.widgets.map.c;

import java.util.List;

public class b_2 {
    private final int screenX, screenY, mapX, mapY;
    private final List<c_2> touched;

    public b_2(int screenX, int screenY, int mapX, int mapY, List<c_2> touched) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.mapX = mapX;
        this.mapY = mapY;
        this.touched = touched;
    }

    public int a() {
        return screenX;
    }

    public int b() {
        return screenY;
    }

    public int c() {
        return mapX;
    }

    public int d() {
        return mapY;
    }

    public List<c_2> e() {
        return touched;
    }
}
