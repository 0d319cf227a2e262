/*
 * Splash screen that fades in a start-up layout for one second and then opens MainActivity,
 * running several background tasks in the meantime. onCreate starts the version check and the
 * fade, registers a one-shot location receiver, asks for location permission (binding
 * NearestService once it is held), and fetches notification and content JSON into the app cache.
 * When the fade ends, the version fields that checkVersion has filled by then are put on the
 * MainActivity intent, along with the launch Intent's data URI, and this activity finishes. The
 * service binding and the receiver are each released on their first result or in onDestroy,
 * whichever comes first.
 */
package com.pelvovo.smartmetro

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.ActivityCompat
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout

import cn.jpush.android.api.JPushInterface

import com.pelvovo.smartmetro.Service.NearestService
import com.pelvovo.smartmetro.activity.MainActivity
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.parcel.ParcelData
import com.pelvovo.smartmetro.http.HttpRequest

import kotlinx.android.synthetic.main.activity_welcome_app.*

import org.afinal.simplecache.ACache

import org.json.JSONArray
import org.json.JSONObject

/**
 * 描述：闪屏页面的显示
 */
class WelcomeAppActivity : Activity() {

    /**
     * True from bindService until unbindNearestService clears it, so the onComplete listener and
     * onDestroy cannot both unbind.
     */
    private var bound: Boolean = false
    /**
     * Set when both location permissions are held, or always below API 23; it gates
     * bindNearestService.
     */
    private var permissionGranted: Boolean = false
    private lateinit var serviceConnection: ServiceConnection
    private lateinit var nearestService: NearestService
    /**
     * Nulled after the receiver unregisters itself, so onDestroy unregisters it only while it is
     * still registered.
     */
    private var locationReceiver: BroadcastReceiver? = null
    /**
     * Kept so that a second fadeInView call, for example from onActivityResult, cancels the fade
     * that is still running.
     */
    private var fadeAnimation: AlphaAnimation? = null
    /**
     * version through level are filled by checkVersion's callback; insideVersion stays -1 until
     * that succeeds, and onAnimationEnd then sends none of them.
     */
    var version = ""
    var downloadUrl = ""
    var insideVersion = -1
    var memo = ""
    var level = -1

    /**
     * Data URI of the launching Intent, passed on unchanged to MainActivity.
     */
    private var schemeUri: Uri? = null


    companion object {
        /**
         * Caches the response under main_notification for 60 seconds; an empty array is stored as
         * an empty string instead.
         */
        class NotificationCallback : HttpRequest.ResponseCallback {
            override fun onSuccess(data: Any?) {
                // Expects HttpRequest to deliver a JSONArray; any other type throws
                // ClassCastException here.
                val resultJSON = data as JSONArray
                if (resultJSON.length() > 0) {
                    MyApplication.cacheManager.put("main_notification", resultJSON, 1 * 60)
                } else {
                    MyApplication.cacheManager.put("main_notification", "", 1 * 60)
                }
            }

            /**
             * Failures are ignored, so any earlier cache entry stays as it was.
             */
            override fun onFailure(code: Int, info: String?) {

            }
        }

        /**
         * Caches the whole response object under main_content with the same 60-second lifetime.
         */
        class ContentCallback : HttpRequest.ResponseCallback {
            override fun onSuccess(data: Any?) {
                val resultJSON = data as JSONObject
                MyApplication.cacheManager.put("main_content", resultJSON, 1 * 60)
            }

            override fun onFailure(code: Int, info: String?) {

            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_app)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }
        // Hides the status and navigation bars in sticky immersive mode; the LAYOUT flags keep the
        // content from resizing when the bars are swiped back in.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Starts the version request and the 1000 ms fade, so version data reaches MainActivity
        // only if the response arrives within that window.
        initData()

        // 虚拟按键的着色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }

        // 定义ServiceConnection
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, iBinder: IBinder) {
                // Expects NearestService to return a NearestBinder from onBind.
                val binder = iBinder as NearestService.NearestBinder
                nearestService = binder.service
                nearestService.setCompleteListener(object : NearestService.OnCompleteListener {
                    override fun onComplete(data: HashMap<String, Any?>) {
                        // Unbinds after the first result.
                        unbindNearestService()
                    }
                })
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }

        // 定位广播的监听
        locationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the app's location action is handled; intents without a non-null ParcelData
                // extra are ignored and keep the receiver registered.
                if ("com.pelvovo.smartmetro.location_broadcast_action" == intent.action) {
                    // 获取信息
                    val locationData = intent.getParcelableExtra<ParcelData>("location")
                    if (locationData != null) {
                        // 保存定位信息
                        val locationMap = locationData.getData()
                        // Stores the location map in ACache for 60 seconds.
                        ACache.get(context).put("location", locationMap, 1 * 60)
                        try {
                            // Unregisters after the first location so later broadcasts are not
                            // handled; the catch covers a receiver that is already unregistered.
                            context.unregisterReceiver(locationReceiver)
                            locationReceiver = null
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.pelvovo.smartmetro.location_broadcast_action")
        // Priority affects only ordered broadcasts, where it puts this receiver early in the
        // delivery order.
        intentFilter.priority = 1000
        registerReceiver(locationReceiver, intentFilter)

        // Must come after serviceConnection is assigned, because a permission that is already held
        // binds at once using it.
        requestLocationPermission()

        // 格式化结果未被使用
        val str = resources.getString(R.dimen.layout_padding_top)
        String.format(str, getStatusBarHeight().toString())

        schemeUri = intent.data

        // The two fetches are independent and only fill the cache; nothing here waits for them.
        HttpRequest(this).setUrl("https://app.transit.example/json/main_notification.json").setCallback(NotificationCallback()).get()
        HttpRequest(this).setUrl("https://app.transit.example/json/main_content.json").setCallback(ContentCallback()).get()
        // 设置RegistrationId
        MyApplication.prefsEditor.putString("RegistrationID", JPushInterface.getRegistrationID(this)).apply()
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
     * found.
     */
    fun getStatusBarHeight(): Int {
        var statusBarHeight = 0
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resId)
        }
        return statusBarHeight
    }

    /**
     * 获取初始化数据
     */
    private fun initData() {
        // Runs before showSplash so the version request is already in flight when the fade timer
        // starts.
        checkVersion()
        showSplash()
    }

    /**
     * 绑定NearestService服务
     */
    private fun bindNearestService() {
        val intent = Intent(this, NearestService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; bound is set at once, before
        // onServiceConnected arrives.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        bound = true
    }

    private fun unbindNearestService() {
        if (!bound) return
        bound = false
        // IllegalArgumentException is caught in case the connection is already unregistered.
        try {
            unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the video container and fades in the start-up layout over 1000 ms; the end of that
     * fade launches MainActivity.
     */
    private fun showSplash() {
        val rl_video = findViewById<RelativeLayout>(R.id.rl_video)
        val rl_start_up = findViewById<RelativeLayout>(R.id.rl_start_up)
        rl_video.visibility = View.GONE

        fadeInView(rl_start_up, 1000)
    }

    override fun onResume() {
        super.onResume()
        // The video is handled only while firstOpen is still empty, which holds until the fade's
        // onAnimationStart writes it.
        if ((MyApplication.userInfoPrefs.getString("firstOpen", "") == "")) {
            if (!videoView.isPlaying) {
                try {
                    videoView.resume()
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        if ((MyApplication.userInfoPrefs.getString("firstOpen", "") == "")) {
            if (videoView.canPause()) {
                videoView.pause()
            }
        }
    }

    /**
     * Releases the binding and the receiver if their first results never came, then stops the
     * video under the same firstOpen condition.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindNearestService()
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver)
        }

        if ((MyApplication.userInfoPrefs.getString("firstOpen", "") == "")) {
            try {
                videoView.visibility = View.GONE
                videoView.stopPlayback()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On request 422 with RESULT_OK and a non-empty saved token, the splash runs again and
        // restarts the fade.
        if (requestCode == 422 && resultCode == Activity.RESULT_OK) {
            val token = MyApplication.userInfoPrefs.getString("token", "")
            if (token != "") {
                showSplash()
            }
        }
    }

    /**
     * 检测当前的版本信息
     */
    fun checkVersion() {
        // Posts device type 7, the device id and the version name; the success callback copies the
        // reply's fields into this activity.
        val url = "https://userapi.transit.example/ucity/push/version"
        HttpRequest(this).setUrl(url)
                .addParam("DeviceType", "7")
                .addParam("DeviceNo", MyApplication.getDeviceId(this))
                .addParam("Version", MyApplication.getVersionName(this).toString())
                .setCallback(object : HttpRequest.ResponseCallback {
                    override fun onSuccess(data: Any?) {
                        val js = data as JSONObject
                        insideVersion = js.getInt("InsideVersion")
                        version = js.getString("Version")
                        memo = js.getString("Memo")
                        downloadUrl = js.getString("DownloadUrl")
                        level = js.getInt("Level")
                    }

                    override fun onFailure(code: Int, info: String?) {
                    }
                }).post()
    }


    /**
     * 定位权限的请求
     */
    private fun requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is missing, both are requested together under request code 1,
            // and binding waits for onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
            } else {
                permissionGranted = true
            }
        } else {
            permissionGranted = true
        }
        if (permissionGranted) {
            bindNearestService()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Binds only when every result is granted; an empty result array, as on a cancelled
        // request, leaves the service unbound.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            permissionGranted = true
            bindNearestService()
        }
    }


    /**
     * 渐显动画效果
     */
    fun fadeInView(v: View?, duration: Int) {
        // A null view or a negative duration returns without animating, and MainActivity is then
        // never started from here.
        if (v == null || duration < 0) {
            return
        }
        if (fadeAnimation != null) {
            fadeAnimation!!.cancel()
        }
        fadeAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeAnimation!!.duration = duration.toLong()
        // fillAfter keeps the layout at full opacity after the fade instead of snapping back to
        // transparent.
        fadeAnimation!!.fillAfter = true
        fadeAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Written with commit so the value is stored before the lifecycle checks on
                // firstOpen next read it.
                MyApplication.prefsEditor.putString("firstOpen", "NofirstOpen").commit()
            }

            override fun onAnimationEnd(animation: Animation) {
                // Only on the first launch ever, clears isFirst and sets the setting tab index to
                // 2.
                if (MyApplication.userInfoPrefs.getBoolean("isFirst", true)) {
                    MyApplication.prefsEditor.putBoolean("isFirst", false).apply()
                    MyApplication.prefsEditor.putInt("settingChooseTabIndex", 2).apply()
                }

                val intent = Intent(this@WelcomeAppActivity, MainActivity::class.java)
                //添加版本号

                if (insideVersion > -1) {
                    // These extras are added only if checkVersion succeeded before the fade ended.
                    intent.putExtra("Version", version)
                    intent.putExtra("DownloadUrl", downloadUrl)
                    intent.putExtra("InsideVersion", insideVersion)
                    intent.putExtra("Memo", memo)
                    intent.putExtra("Level", level)
                }

                // A null schemeUri is still put as a null extra.
                intent.putExtra("schemeUri", schemeUri)
                startActivity(intent)
                // Passing 0 for both animations turns off the transition into MainActivity.
                overridePendingTransition(0, 0)
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        v.startAnimation(fadeAnimation)
    }

}
