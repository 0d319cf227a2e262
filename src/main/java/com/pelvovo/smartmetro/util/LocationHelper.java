/*
 * Wraps one Baidu LocationClient per instance. The constructor creates the client with a cached
 * default option set, listeners are attached and detached through the client, and start and stop
 * turn location updates on and off. setOption swaps in the caller's options but first stops a
 * running client and does not restart it, so start must be called again afterwards. start and stop
 * synchronize on a lock held by each instance and check isStarted, so repeated calls do nothing.
 */
package com.pelvovo.smartmetro.Util;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

    private LocationClient locationClient = null;
    private LocationClientOption customOption;
    private LocationClientOption defaultOption;

    /* lock for singleton operations */
    private Object lock = new Object();

    /**
     * @param context 用于创建LocationClient的Context
     */
    public LocationHelper(Context context) {
        synchronized (lock) {
            if (null == locationClient) {
                locationClient = new LocationClient(context);
                // getDefaultOption builds the options on its first call and caches them, so later
                // callers get this same object.
                locationClient.setLocOption(getDefaultOption());
            }
        }
    }

    /**
     * 注册监听函数
     *
     * @param listener 监听函数
     */
    public boolean registerListener(BDAbstractLocationListener listener) {
        // Returns true only when a non-null listener was handed to the client; a null listener is
        // ignored and false is returned.
        boolean isSuccess = false;
        if(listener != null){
            locationClient.registerLocationListener(listener);
            isSuccess = true;
        }
        return isSuccess;
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        // Null listeners are ignored, as in registerListener.
        if (listener != null) {
            locationClient.unRegisterLocationListener(listener);
        }
    }

    /**
     * @param option 可设置自定义Option
     * @return 始终返回false
     */
    public boolean setOption(LocationClientOption option) {
        boolean isSuccess = false;
        if (option != null) {
            // Options are applied to a stopped client, and a client that was running stays stopped
            // until start() is called.
            if (locationClient.isStarted())
                locationClient.stop();
            customOption = option;
            locationClient.setLocOption(customOption);
        }
        return isSuccess;
    }

    public LocationClientOption getDefaultOption() {
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
            defaultOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            defaultOption.setCoorType("bd09ll");
            // Asks for a new fix every 3000 ms while the client is started.
            defaultOption.setScanSpan(3000);
            defaultOption.setIsNeedAddress(true);
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setNeedDeviceDirect(false);
            defaultOption.setLocationNotify(false);
            defaultOption.setIgnoreKillProcess(true);
            defaultOption.setIsNeedLocationDescribe(true);
            defaultOption.setIsNeedLocationPoiList(true);
            defaultOption.SetIgnoreCacheException(false);
            defaultOption.setOpenGps(true);
            defaultOption.setIsNeedAltitude(false);
        }
        return defaultOption;
    }

    public void start() {
        synchronized (lock) {
            if (locationClient != null && !locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }
        }
    }
}
