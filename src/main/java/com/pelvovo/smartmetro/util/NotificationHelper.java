/*
 * Posts heads-up notifications about entering and leaving metro stations and provides two checks
 * used around them. One check is whether SharedPreferences holds a gate record key for a station;
 * the other is whether a timestamp lies within the last ten minutes. showStationNotice picks the
 * entry or exit wording from the type code and passes it to showNotification. showNotification
 * builds a notification that opens the QR ride list when tapped.
 */
package com.pelvovo.smartmetro.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;

import java.util.Date;

public class NotificationHelper {
    /**
     * Prefix for the per-station SharedPreferences key; the full key is this prefix joined
     * directly to the station name.
     */
    private static final String NOTIFICATION_GATE_RECORD = "GateRecord";
    /**
     * 检查本地是否存有该站的进站记录
     * @param stationName
     * @param preferences
     * @return
     */
    public static boolean hasGateRecord(String stationName, SharedPreferences preferences) {
        // 获取进站记录
        return preferences.contains(NOTIFICATION_GATE_RECORD + stationName);
    }
    /**
     * 检查是否是10分钟内的时间戳
     * @param timestamp
     * @return
     */
    public static boolean isWithinTenMinutes(String timestamp) {
        // Compares current Unix seconds with the value from TimeUtil.parseTimestamp, read as
        // seconds. A parsed value 540 s in the past gives true, and one 600 s in the past gives
        // false. Timestamps in the future give a negative difference and also return true.
        return (new Date().getTime() / 1000 - TimeUtil.parseTimestamp(timestamp)) < 600;
    }

    public static void showNotification(Context context, String title, String tips, NotificationManager notificationManager, int notifyId) {

        Intent intent = new Intent(context, QrMetroRideListActivity.class);
        intent.putExtra("from", "notification");

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification posted here shares one
        // PendingIntent, whose extras are refreshed on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android O and later the notification appears only if a channel with id "01" has been
        // created.
        Notification n = new NotificationCompat.Builder(context, "01")
                .setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentText(tips)
                .setSmallIcon(R.drawable.ic_pelvovo_white)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setTicker(title).build();
        // This is a plain assignment, so only auto-cancel remains set, and a tap removes the
        // notification.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        // Posting with a notifyId already in use replaces the notification shown under that id.
        notificationManager.notify(notifyId, n);
    }

    /**
     * 检查进出站并提示
     * @param stationName
     * @param stationUUID
     * @param isEnter
     */
    public static void showStationNotice(Context context, String stationName, String stationUUID, int isEnter, NotificationManager notificationManager, int notifyId) {

        // 7 means entry; every other value is treated as exit.
        if (isEnter == 7) {
            showNotification(context,
                    "进站提醒",
                    "您已进" + stationName + "站，乘车费用将在出站后结算。",
                    notificationManager, notifyId);
        } else {
            showNotification(context,
                    "出站提醒",
                    "您已出" + stationName + "站，乘车费用请稍后至乘车记录内查看。",
                    notificationManager, notifyId);
        }
    }
}
