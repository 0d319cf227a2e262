/*
 * Watches for new gate entry and exit records and tells the user about each one once. Records
 * arrive by two paths: onStartCommand takes one pushed in the intent extras, and a Timer started
 * in onCreate polls the trade-record API every 5 seconds for the newest item. Both paths skip any
 * record whose "GateRecord<guid>" key already exists in the "TradeRecordList" preferences, and
 * both accept only records that NotificationHelper judges to be within ten minutes. An accepted
 * record is either broadcast to the main activity or posted as a notification. A cancel broadcast
 * schedules a delayed stopSelf through a Handler, and any new start command clears that pending
 * stop.
 */
package com.pelvovo.smartmetro.Service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils

import com.pelvovo.smartmetro.Util.DateUtil
import com.pelvovo.smartmetro.Util.NotificationHelper
import com.pelvovo.smartmetro.application.MyApplication
import com.pelvovo.smartmetro.http.HttpRequest

import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

class GateRecordService : Service() {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var notificationManager: NotificationManager
    /**
     * Incremented before each notification, so the first one gets id 1 and every later one gets a
     * new id instead of replacing an earlier notification.
     */
    private var notificationId = 0

    private var scheduleTimer: Timer? = null //定期查询最新的闸机记录
    private var timer: Timer? = null

    /**
     * Registered in onCreate and unregistered in onDestroy; it turns a cancel broadcast into a
     * delayed stop.
     */
    private var cancelReceiver: BroadcastReceiver? = null
    /**
     * handler and stopRunnable form one pending-stop pair: scheduleStop sets both and
     * cancelScheduledStop clears both.
     */
    private var handler: Handler? = null
    private var stopRunnable: Runnable? = null

    /**
     * Carries no methods, so binding gives a client no handle on the service.
     */
    inner class GateRecordBinder : Binder()

    override fun onBind(intent: Intent): IBinder {
        return GateRecordBinder()
    }

    @SuppressLint("WrongConstant")
    override fun onCreate() {
        super.onCreate()
        sharedPreferences = getSharedPreferences("TradeRecordList", MODE_PRIVATE)
        editor = sharedPreferences.edit()
        startPolling() //开始轮询
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so the channel "01" is created only
            // there, with maximum importance, green lights and a badge.
            val channel = NotificationChannel("01", "GATERECORD", NotificationManager.IMPORTANCE_MAX)
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }

        val intentFiliter = IntentFilter()
        intentFiliter.addAction("com.pelvovo.smartmetro.gate_record.cancel")
        cancelReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // When the sender gives no "delay", the stop waits 1000*60*2 = 120000 ms, which is
                // two minutes.
                val delay = intent.getIntExtra("delay", 1000 * 60 * 2)
                scheduleStop(delay.toLong())
            }
        }
        // From API 33 the receiver is registered as not exported, so only this app and the system
        // can reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            baseContext.registerReceiver(cancelReceiver, intentFiliter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            baseContext.registerReceiver(cancelReceiver, intentFiliter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling and any pending stop are cancelled before the receiver is released, and the
        // field is nulled so unregistering happens only once.
        cancelTimers()
        val receiver = cancelReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            cancelReceiver = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start command cancels any shutdown that a cancel broadcast has scheduled, so the
        // service keeps running for the new record.
        cancelScheduledStop()
        if (intent != null) {
            // Every path returns the base class result. A record is used only if a token is set
            // and guid, station and TimeAcross are non-empty. type must be 7 or 8; a missing type
            // defaults to -1 and fails the check.
            if (TextUtils.isEmpty(MyApplication.token)) return super.onStartCommand(intent, flags, startId)
            val guid = intent.getStringExtra("guid") //guid
            val station = intent.getStringExtra("station")
            val type = intent.getIntExtra("type", -1)
            val timeAcross = intent.getStringExtra("TimeAcross")
            if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(station) || type > 8 || type < 7 || TextUtils.isEmpty(timeAcross)) {
                return super.onStartCommand(intent, flags, startId)
            }
            // The duplicate check runs before the age check, so a record already stored is dropped
            // even when it is recent.
            if (NotificationHelper.hasGateRecord(guid, sharedPreferences)) return super.onStartCommand(intent, flags, startId)
            else if (!NotificationHelper.isWithinTenMinutes(timeAcross)) return super.onStartCommand(intent, flags, startId)
            else {
                // The marker is written before the user is told, so the poller's hasRecord check
                // will later skip this same guid.
                editor.putString("GateRecord$guid", "1").commit()
                // While the main activity is shown, the record goes to it as a broadcast limited
                // to this package, with type 7 titled as entry and any other type as exit.
                // Otherwise a notification is posted and the service stops, which also ends
                // polling through onDestroy.
                if (MyApplication.onMainActivity) {
                    val intent = Intent()
                    intent.action = "com.pelvovo.smartmetro.gate.record.new_message"
                    intent.putExtra("station", station)
                    intent.putExtra("title", if (type == 7) "成功进站" else "成功出站")
                    intent.putExtra("type", type)
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                } else {
                    // The notification shows the current time of day, not the record's own
                    // TimeAcross.
                    val time = DateUtil.getCurrentTimeToday()
                    showNotification(station, time, type)
                    stopSelf()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startPolling() {
        // The null check stops a second call from starting a second timer. The first query runs at
        // once (delay 0) and then every 5000 ms on the Timer's own thread.
        if (scheduleTimer == null) {
            scheduleTimer = Timer()
            scheduleTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    queryTradeRecords()
                }
            }, 0, 5000)
        }
    }

    private fun cancelTimers() {
        // Every field is nulled after it is cancelled, so a repeated call has no further effect.
        scheduleTimer?.cancel()
        scheduleTimer = null
        timer?.cancel()
        timer = null
        cancelScheduledStop()
    }

    private fun scheduleStop(delay: Long) {
        // Any earlier pending stop is replaced, so only the latest delay counts.
        cancelScheduledStop()
        // Handler() attaches to the calling thread's looper. Here the caller is the receiver's
        // onReceive, which runs on the main thread.
        handler = Handler()
        stopRunnable = object : Runnable {
            override fun run() {
                timer?.run {
                    cancel()
                    timer = null
                }
                cancelTimers()
                stopSelf()
            }
        }
        handler!!.postDelayed(stopRunnable, delay)
    }

    /**
     * The callback is removed before both references are dropped; without that the old runnable
     * could still fire stopSelf.
     */
    private fun cancelScheduledStop() {
        handler?.let {
            it.removeCallbacks(stopRunnable)
            handler = null
        }
        stopRunnable?.let {
            stopRunnable = null
        }
    }

    private fun queryTradeRecords() {
        // Runs on the Timer thread. With no token the service shuts down fully; with no bound card
        // this tick is skipped but polling goes on.
        if (TextUtils.isEmpty(MyApplication.token)) {
            cancelTimers()
            stopSelf()
            return
        }
        if (!MyApplication.isBindCard()) {
            return
        }
        // Index 1 and Count 1 ask for just the newest record, so each tick examines only that
        // single item.
        HttpRequest(this).url("https://qrapi.itvm.ditiego.net/itps/api/qr/trade/record")
                .param("ITPS_TOKEN", MyApplication.token)
                .param("Index", 1)
                .param("Count", 1)
                .callback(object : HttpRequest.ResponseCallback {
                    override fun onSuccess(data: Any?) {
                        try {
                            val jsonObject = data as JSONObject
                            val jsonArray = jsonObject.getJSONArray("Items")
                            if (jsonArray.length() > 0) {
                                val item = jsonArray.getJSONObject(0)
                                // A record already marked by either path ends this tick with no
                                // broadcast and no notification.
                                if (hasRecord(item)) return
                                if (NotificationHelper.isWithinTenMinutes(item.getString("TimeAcross"))) {
                                    val type = item.getInt("Type")
                                    editor.putString("GateRecord" + item.getString("GuidAcross"), "1").commit()
                                    // The station code is mapped to a name; an empty result is
                                    // shown as "未知" on both branches.
                                    var stationName = MyApplication.getStationName(item.getString("Station"))
                                    if (MyApplication.onMainActivity) {
                                        val intent = Intent()
                                        intent.action = "com.pelvovo.smartmetro.gate.record.new_message"
                                        intent.putExtra("station", if (TextUtils.isEmpty(stationName)) "未知" else stationName)
                                        intent.putExtra("title", if (type == 7) "成功进站" else "成功出站")
                                        intent.putExtra("type", type)
                                        intent.setPackage(packageName)
                                        sendBroadcast(intent)
                                    } else {
                                        if (TextUtils.isEmpty(stationName)) stationName = "未知"
                                        // Keeps everything after the first ten characters of
                                        // TimeAcross. For a "yyyy-MM-dd HH:mm:ss" value this is
                                        // the time part, with its leading space.
                                        val time = item.getString("TimeAcross").substring(10)
                                        showNotification(stationName, time, type)
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            // A missing key or array ends up here and skips the record; the next
                            // tick asks again.
                            e.printStackTrace()
                        }
                    }

                    // Failures are ignored; the next poll 5 seconds later simply retries.
                    override fun onFailure(code: Int, message: String?) {

                    }
                }).execute()
    }

    private fun hasRecord(item: JSONObject): Boolean {
        // Uses the same "GateRecord" + guid key that onStartCommand and the poller write, so both
        // paths share one duplicate check.
        return sharedPreferences.contains("GateRecord" + item.getString("GuidAcross"))
    }

    private fun showNotification(stationName: String?, time: String, transType: Int) {
        // notificationManager is assigned in onCreate and is used here for every notification.
        notificationId++
        NotificationHelper.showStationNotice(applicationContext, stationName, time, transType, notificationManager, notificationId)
    }

}
