/*
 * Gets the device position once and asks the route server for the nearest station. onCreate starts
 * the app's shared LocationHelper with its default option, and the listener logs every fix. The
 * first GPS, network or offline fix calls requestNearestStation and sets locationFixed, so later
 * fixes are ignored. The server's Data object goes as a map to the client's OnCompleteListener, is
 * then packed into ParcelData and broadcast within the app, and the service stops itself. A client
 * must bind through NearestBinder and call setCompleteListener before the reply arrives; otherwise
 * the !! throws, the catch swallows it, and no broadcast is sent.
 */
package com.pelvovo.smartmetro.Service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.pelvovo.smartmetro.Util.LocationHelper
import com.pelvovo.smartmetro.Util.Util
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.net.RouteRequestTask
import com.pelvovo.smartmetro.parcel.ParcelData

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class NearestService : Service() {
    /**
     * The helper comes from the application, so this service must undo its listener registration
     * in onDestroy.
     */
    private lateinit var locationService: LocationHelper
    private var completeListener: OnCompleteListener? = null
    /**
     * Set once the first usable fix has started a request; every later fix is then ignored.
     */
    private var locationFixed = false

    interface OnCompleteListener {
        /**
         * Receives the server's "Data" object converted to a map; values may be null.
         */
        fun onComplete(data: HashMap<String, Any?>)
    }

    inner class NearestBinder : Binder() {
        /**
         * Hands the bound client the service instance so it can call setCompleteListener.
         */
        val service: NearestService get() = this@NearestService
    }

    override fun onBind(intent: Intent): IBinder {
        return NearestBinder()
    }

    override fun onCreate() {
        super.onCreate()
        // Listener and option are set before start so the first fix is delivered to this service.
        locationService = (application as MyApplication).appHelper
        locationService.registerListener(locationListener)
        locationService.setOption(locationService.getDefaultOption())
        locationService.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed from the shared helper before the helper is stopped.
        locationService.unregisterListener(locationListener)
        locationService.stop()
    }

    private val locationListener = object : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            // A null location or a server-side error ends this fix with no log and no request.
            location ?: return
            if (location.locType == BDLocation.TypeServerError) return

            // The text built from here on is only written to the log and does not change the flow.
            val sb = StringBuffer(256)
            sb.append("time : ")
            sb.append(location.time)
            sb.append("\nlocType : ")// 定位类型
            sb.append(location.locType)
            sb.append("\nlocType description : ")// *****对应的定位类型说明*****
            sb.append(location.locTypeDescription)
            sb.append("\nlatitude : ")// 纬度
            sb.append(location.latitude)
            sb.append("\nlontitude : ")// 经度
            sb.append(location.longitude)
            sb.append("\nradius : ")// 半径
            sb.append(location.radius)
            sb.append("\nCountryCode : ")// 国家码
            sb.append(location.countryCode)
            sb.append("\nCountry : ")// 国家名称
            sb.append(location.country)
            sb.append("\ncitycode : ")// 城市编码
            sb.append(location.cityCode)
            sb.append("\ncity : ")// 城市
            sb.append(location.city)
            sb.append("\nDistrict : ")// 区
            sb.append(location.district)
            sb.append("\nStreet : ")// 街道
            sb.append(location.street)
            sb.append("\naddr : ")// 地址信息
            sb.append(location.addrStr)
            sb.append("\nUserIndoorState: ")// *****返回用户室内外判断结果*****
            sb.append(location.userIndoorState)
            sb.append("\nDirection(not all devices have value): ")
            sb.append(location.direction)// 方向
            sb.append("\nlocationdescribe: ")
            sb.append(location.locationDescribe)// 位置语义化信息
            sb.append("\nPoi: ")// POI信息
            // POI names are joined with ";" after one another; an empty or null list adds nothing.
            if (location.poiList != null && !location.poiList.isEmpty()) {
                val it = location.poiList.iterator()
                while (it.hasNext()) {
                    val poi = it.next()
                    sb.append(poi.name + ";")
                }
            }
            if (location.locType == BDLocation.TypeGpsLocation) {// GPS定位结果
                sb.append("\nspeed : ")
                sb.append(location.speed)// 速度
                sb.append("\nsatellite : ")
                sb.append(location.satelliteNumber)// 卫星数目
                sb.append("\nheight : ")
                sb.append(location.altitude)// 海拔高度
                sb.append("\ngps status : ")
                sb.append(location.gpsAccuracyStatus)// *****gps质量判断*****
                sb.append("\ndescribe : ")
                sb.append("gps定位成功")
            } else if (location.locType == BDLocation.TypeNetWorkLocation) { // 网络定位结果
                if (location.hasAltitude()) {
                    sb.append("\nheight : ")
                    sb.append(location.altitude)
                }
                sb.append("\noperationers : ")
                sb.append(location.operators)
                sb.append("\ndescribe : ")
                sb.append("网络定位成功")
            } else if (location.locType == BDLocation.TypeOffLineLocation) { // 离线定位结果
                sb.append("\ndescribe : ")
                sb.append("离线定位成功，离线定位结果也是有效的")
            } else if (location.locType == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ")
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因")
            } else if (location.locType == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ")
                sb.append("网络不同导致定位失败，请检查网络是否通畅")
            } else if (location.locType == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ")
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机")
            }
            Log.e("service location result", sb.toString())
            //不能获取定位或已经获取到最近的站点
            if ((!(location.locType == BDLocation.TypeGpsLocation
                            || location.locType == BDLocation.TypeNetWorkLocation
                            || location.locType == BDLocation.TypeOffLineLocation))
                    || locationFixed) {
                return
            }
            requestNearestStation(location.longitude, location.latitude)
            locationFixed = true
        }
    }

    private fun requestNearestStation(lon: Double, lat: Double) {
        // Updates are stopped before the request so no further fixes arrive while it runs.
        locationService.stop()
        val params = HashMap<String, Any>()
        // The server path travels in the same map as the coordinates, under the "url" key.
        params["url"] = "/Api/Stations/Nearest"
        params["Longitude"] = lon
        params["Latitude"] = lat
        RouteRequestTask(object : RouteRequestTask.JsonCallback {
            override fun onResult(obj: JSONObject) {
                try {
                    val userData = Util.toMap(obj.getJSONObject("Data"))
                    // The listener is called before the broadcast is built, so a missing listener
                    // ends the handler before anything is sent.
                    completeListener!!.onComplete(userData)
                    val locationIntent = Intent()
                    val location = ParcelData()
                    for (entry in userData.entries) {
                        // Null values and the text "null" are dropped, so ParcelData holds only
                        // real values.
                        if (entry.value != null && !TextUtils.equals(entry.value.toString(), "null")) {
                            location.data[entry.key] = entry.value
                        }
                    }
                    // The broadcast is limited to this package; LocationBroadcastReceiver reads
                    // its "location" extra.
                    locationIntent.action = "com.pelvovo.smartmetro.location_broadcast_action"
                    locationIntent.putExtra("location", location)
                    locationIntent.setPackage(packageName)
                    sendBroadcast(locationIntent)
                    locationService.stop()
                    // Stopping the service runs onDestroy, which unregisters the location
                    // listener.
                    stopSelf()
                } catch (e: JSONException) {
                    // After either exception the service does not stop itself. Because
                    // locationFixed is already true, later fixes will not make a new request.
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).execute(params)
    }

    fun setCompleteListener(mCompleteListener: OnCompleteListener) {
        // Replaces any earlier listener; only the last one set receives the result.
        completeListener = mCompleteListener
    }
}
