// Stand-in for the Baidu location SDK (location device): a point of interest near a fix (none are reported).
package com.baidu.location;

public class Poi {

    private final String name;

    public Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
