// Stand-in for LS MapWidget's zoom listener (obfuscated MapEventsListener): before/after zoom in, before/after zoom out.
package com.ls.widgets.map.d;

public interface b_2 {
    void a();

    void b();

    void c();

    void d();
}
