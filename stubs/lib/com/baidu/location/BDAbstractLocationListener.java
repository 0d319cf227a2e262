// Stand-in for the Baidu location SDK (location device): the location callback as a class.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
}
