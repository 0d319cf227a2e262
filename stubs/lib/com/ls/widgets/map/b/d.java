// Stand-in for LS MapWidget's map settings (obfuscated OfflineMapConfig, under the name the app calls).
package com.ls.widgets.map.b;

public class d {
    public boolean pinchZoom = true, fling = true, zoomButtons = true;
    public int minZoom = 0, maxZoom = -1;

    // pinch zoom enabled
    public void a(boolean enabled) {
        pinchZoom = enabled;
    }

    // fling enabled
    public void b(boolean enabled) {
        fling = enabled;
    }

    // zoom buttons visible (this widget draws none)
    public void c(boolean visible) {
        zoomButtons = visible;
    }

    // lowest zoom level
    public void a(int level) {
        minZoom = level;
    }

    // highest zoom level: the map's own resolution, scale 1
    public void b(int level) {
        maxZoom = level;
    }
}
