// Stand-in for LS MapWidget's logo holder (the app clears LOGO by reflection); this widget draws no logo.
package com.ls.widgets.map.h;

public class f {
    static Object LOGO;
}
