// Stand-in for LS MapWidget (offline map view, obfuscated; map tiles are absent): layers of Drawable markers that pan, zoom and report taps.
package com.ls.widgets.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ls.widgets.map.c.a_2;
import com.ls.widgets.map.c.b_2;
import com.ls.widgets.map.c.c_2;
import com.ls.widgets.map.f.d;

import java.util.ArrayList;
import java.util.List;

public class MapWidget extends View {
    private final int initialZoom;
    private int zoom;
    private final com.ls.widgets.map.b.d config = new com.ls.widgets.map.b.d();
    private final List<com.ls.widgets.map.d.a_2> layers = new ArrayList<>();
    private final List<com.ls.widgets.map.d.b_2> eventsListeners = new ArrayList<>();
    private OnMapScrolledListener scrolledListener;
    private OnMapTouchListener touchListener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private float pinch = 1;

    public interface OnMapScrolledListener {
        void onScrolled(MapWidget widget, a_2 event);
    }

    public interface OnMapTouchListener {
        void onTouch(MapWidget widget, b_2 event);
    }

    /**
     * rootFolder is ignored and no tiles are drawn; the library loads its map tiles from that
     * folder.
     */
    public MapWidget(Context context, String rootFolder, int zoom) {
        super(context);
        this.initialZoom = this.zoom = zoom;
        // There is no onFling handler and config.fling is never read, so the map stops when the
        // finger lifts, where the library flings it when fling is enabled.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                moveTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tapped((int) e.getX(), (int) e.getY());
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!config.pinchZoom) return false;
                pinch *= detector.getScaleFactor();
                if (pinch >= 2 || pinch <= 0.5f) {
                    zoomBy(pinch >= 2 ? 1 : -1, detector.getFocusX(), detector.getFocusY());
                    pinch = 1;
                }
                return true;
            }
        });
    }

    public com.ls.widgets.map.b.d getConfig() {
        return config;
    }

    // back to the first zoom level with the map's origin at the top left
    public void c() {
        zoom = initialZoom;
        moveTo(0, 0);
    }

    // create a layer
    public com.ls.widgets.map.d.a_2 a(long id) {
        com.ls.widgets.map.d.a_2 layer = new com.ls.widgets.map.d.a_2(id, this);
        layers.add(layer);
        return layer;
    }

    // the layer at this index
    public com.ls.widgets.map.d.a_2 a(int index) {
        return layers.get(index);
    }

    // the layer with this id
    public com.ls.widgets.map.d.a_2 b(long id) {
        for (com.ls.widgets.map.d.a_2 layer : layers)
            if (layer.id == id) return layer;
        return null;
    }

    public void a(com.ls.widgets.map.d.b_2 listener) {
        eventsListeners.add(listener);
    }

    public void setOnMapScrolledListener(OnMapScrolledListener listener) {
        scrolledListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    // jump so that the map point is in the middle of the view
    public void b(int x, int y) {
        moveTo((int) (x * getScale() - getWidth() / 2f), (int) (y * getScale() - getHeight() / 2f));
    }

    // scroll so that the map point is in the middle of the view
    public void c(int x, int y) {
        b(x, y);
    }

    // each zoom level below the highest halves the map
    public float getScale() {
        int max = config.maxZoom >= 0 ? config.maxZoom : initialZoom;
        return (float) Math.pow(2, zoom - max);
    }

    private void moveTo(int x, int y) {
        scrollTo(x, y);
        if (scrolledListener != null) scrolledListener.onScrolled(this, new a_2(x, y));
    }

    private void zoomBy(int step, float focusX, float focusY) {
        int max = config.maxZoom >= 0 ? config.maxZoom : initialZoom;
        int next = Math.max(config.minZoom, Math.min(max, zoom + step));
        if (next == zoom) return;
        for (com.ls.widgets.map.d.b_2 l : eventsListeners) if (step > 0) l.a(); else l.c();
        float old = getScale();
        zoom = next;
        float ratio = getScale() / old;
        moveTo((int) ((getScrollX() + focusX) * ratio - focusX), (int) ((getScrollY() + focusY) * ratio - focusY));
        for (com.ls.widgets.map.d.b_2 l : eventsListeners) if (step > 0) l.b(); else l.d();
    }

    private Rect bounds(d object) {
        float s = object.scalable ? getScale() : 1;
        int w = (int) (object.drawable.getIntrinsicWidth() * s), h = (int) (object.drawable.getIntrinsicHeight() * s);
        int left = (int) (object.position.x * getScale() - object.pivot.x * s);
        int top = (int) (object.position.y * getScale() - object.pivot.y * s);
        return new Rect(left, top, left + w, top + h);
    }

    private void tapped(int screenX, int screenY) {
        int x = screenX + getScrollX(), y = screenY + getScrollY();
        List<c_2> touched = new ArrayList<>();
        for (com.ls.widgets.map.d.a_2 layer : layers)
            for (d object : layer.objects)
                if (object.touchable && bounds(object).contains(x, y)) touched.add(new c_2(layer.id, object.id));
        if (touchListener != null)
            touchListener.onTouch(this, new b_2(screenX, screenY, (int) (x / getScale()), (int) (y / getScale()), touched));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (com.ls.widgets.map.d.a_2 layer : layers)
            for (d object : layer.objects) {
                object.drawable.setBounds(bounds(object));
                object.drawable.draw(canvas);
            }
    }
}
