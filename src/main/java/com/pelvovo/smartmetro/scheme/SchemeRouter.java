package com.pelvovo.smartmetro.scheme;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovo.smartmetro.Util.NotificationHelper;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.WelcomeAppActivity;
import com.pelvovo.smartmetro.activity.BankInformationActivity;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordDetailActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ProfileFetcher;
import com.pelvovo.smartmetro.stack.ActivityStack;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * 路由类，用于处理deep link
 */

public class SchemeRouter {

    /**
     * May not be an Activity, which is why every start below adds FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Payload type code that decides which public entry point acts; for example 2 opens a page, 3
     * a web view and 5 a gate notice.
     */
    private int type;
    private HashMap<String, String> params;

    public SchemeRouter(Context context, int type, String path) {
        this.context = context;
        this.type = type;
        this.params = parseParams(path);
    }

    /**
     * Type 2 goes to page routing and 3 to the web view; any other type does nothing.
     */
    public void route() {
        switch (type) {
            case 2:
                routePage(params);
                break;
            case 3:
                openWebView(params);
                break;
        }
    }

    //进出站信息
    public void notifyGateRecord() {
        // Only type 5 carries gate data; every other type is ignored.
        switch (type) {
            case 5:
                showGateNotification();
                break;
        }
    }

    public void handleOrderCode() {
        switch (type) {
            case 2:
                Log.e("doReceiver", "type=2");
                // With type 2 and an ordercode key, a profile fetch is started whose result the
                // callback ignores; the order code itself is not passed on.
                if (params.containsKey("ordercode")) {
                    Log.e("doReceiver", "ordercode存在");
                    new ProfileFetcher().fetchProfile(new ProfileFetcher.ProfileCallback() {
                        @Override
                        public void onProfileResult(int code, String text) {
                        }
                    });
                } else {
                    Log.e("doReceiver", "ordercode不存在");
                }
                break;
        }
    }

    private void showGateNotification() {
        String guid = params.get("guid");
        String station = params.get("station");
        String datetime = params.get("TimeAcross");
        // This local type is the payload's own "type" value, separate from the field that selected
        // this method.
        int type = 0;
        // A missing or non-numeric type makes parseInt throw, and the method returns without
        // notifying.
        try {
            type = Integer.parseInt(params.get("type"));
        } catch (Exception e) {
            return;
        }
        // Only types 7 and 8 are shown, and both guid and station must be non-empty.
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(station) ||
                type > 8 || type < 7 )
            return;

        SharedPreferences preferences = context.getSharedPreferences("TradeRecordList", Context.MODE_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so the "01" channel is registered here
        // before any notice is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            NotificationChannel notificationChannel = new NotificationChannel("01", "GATERECORD", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true); //是否在久按桌面图标时显示此渠道的通知
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // Nothing happens when hasGateRecord reports this guid in the same preferences, or the
        // datetime fails the ten-minute check. The guid is then stored below, so a repeated push
        // for the same gate passage notifies once.
        if (!NotificationHelper.hasGateRecord(guid, preferences) &&
                NotificationHelper.isWithinTenMinutes(datetime)) {
            //记录入站出站情况
            preferences.edit()
                    .putString("GateRecord" + guid, "1")
                     .apply();
            // While the main screen is up, a broadcast lets it show the result itself; otherwise a
            // system notification is posted with the current time rather than TimeAcross.
            if (MyApplication.onMainActivity) {
                Intent intent = new Intent();
                intent.setAction("com.pelvovo.smartmetro.gate.record.new_message");
                intent.putExtra("station", station);
                // Type 7 gets the entry title and 8 the exit title.
                intent.putExtra("title", type == 7 ? "成功进站" : "成功出站");
                intent.putExtra("type", type);
                context.sendBroadcast(intent);
            } else {
                NotificationHelper.showStationNotice(context, station, TimeUtil.getCurrentTime(), type, notificationManager, 0);
            }
        }
    }

    private void routePage(HashMap<String, String> params) {
        try {
            // A missing or empty page defaults to 0, the main screen.
            String pageStr = params.get("page");
            if (TextUtils.isEmpty(pageStr)) {
                pageStr = "0";
            }

            int page = TextUtils.isEmpty(pageStr) ? 0 : Integer.parseInt(pageStr);
            // Page numbers 0 to 5 match those written into the welcome URIs below; any other
            // number does nothing.
            switch (page) {
                case 0:
                    openMainFromString(params.get("index"));
                    break;
                case 1:
                    openRecordListFromString(params.get("index"));
                    break;
                case 2:
                    openRecordDetail(params.get("ordercode"));
                    break;
                case 3:
                    openRideList();
                    break;
                case 4:
                    openBankInformation();
                    break;
                case 5:
                    openWebView(params);
                    break;
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric page, falls back to the main screen at index 0.
            e.printStackTrace();
            openMain(0);
        }
    }

    /**
     * When the app is not running, the order code is carried in a page=2 welcome URI so the same
     * detail page can be reached after startup.
     */
    private void openRecordDetail(String orderCode) {
        if (isAppRunning(context)) {
            Intent intent = new Intent(context, QrMetroRecordDetailActivity.class);
            intent.putExtra("OrderCode", orderCode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WelcomeAppActivity.class);
            intent.setData(Uri.parse("smartmetro://welcome?page=2&ordercode=" + orderCode));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same running or not-running split as the other openers, with page=3 and no extra parameters.
     */
    private void openRideList() {
        if (isAppRunning(context)) {
            Intent intent = new Intent(context, QrMetroRideListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WelcomeAppActivity.class);
            intent.setData(Uri.parse("smartmetro://welcome?page=3"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same pattern with page=4 and no extra parameters.
     */
    private void openBankInformation() {
        if (isAppRunning(context)) {
            Intent intent = new Intent(context, BankInformationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WelcomeAppActivity.class);
            intent.setData(Uri.parse("smartmetro://welcome?page=4"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * index goes in as an int extra, or into the welcome URI as page=1 plus index.
     */
    private void openRecordList(int index) {
        if (isAppRunning(context)) {
            Intent intent = new Intent(context, QrMetroRecordListActivity.class);
            intent.putExtra("index", index);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WelcomeAppActivity.class);
            intent.setData(Uri.parse("smartmetro://welcome?page=1&index=" + index));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Serves both payload type 3 and page 5; url, title and hideMenu come straight from the parsed
     * params.
     */
    private void openWebView(HashMap<String, String> params) {
        if (isAppRunning(context)) {
            try {
                Intent intent = new Intent(context, WebViewActivity.class);
                // The url is URL-decoded as UTF-8 only on this path; a missing url gives a null
                // extra.
                intent.putExtra("URL", params.get("url") == null ? null : URLDecoder.decode(params.get("url"), "utf8"));
                intent.putExtra("title", params.get("title"));
                // hideMenu is true only for the exact text "1"; an absent or any other value means
                // false.
                intent.putExtra("hideMenu", TextUtils.equals(params.get("hideMenu"), "1"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(context, WelcomeAppActivity.class);
            // Here the still-encoded url is copied into the welcome URI, and any missing value
            // appears as the text "null".
            intent.setData(Uri.parse("smartmetro://welcome?page=5&url=" + params.get("url") +
                    "&title=" + params.get("title") + "&hideMenu=" + params.get("hideMenu")));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void openHome() {
        openMain(0);
    }

    /**
     * A null or non-numeric index makes parseInt throw NumberFormatException, which opens the main
     * screen at index 0; for example "2" opens index 2.
     */
    private void openMainFromString(String index) {
        try {
            int intIndex = TextUtils.isEmpty("index") ? 0 : Integer.parseInt(index);
            openMain(intIndex);
        } catch (NumberFormatException e) {
            openHome();
        }
    }

    /**
     * Same parsing as openMainFromString, falling back to record list index 0.
     */
    private void openRecordListFromString(String index) {
        try {
            int intIndex = TextUtils.isEmpty("index") ? 0 : Integer.parseInt(index);
            openRecordList(intIndex);
        } catch (NumberFormatException e) {
            openRecordList(0);
        }
    }

    private void openMain(int index) {
        Log.e("isActivityExist", "MainActivity.class " + ActivityStack.isActive(MainActivity.class));
        if (ActivityStack.isActive(MainActivity.class)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("schemeUri", Uri.parse("smartmetro://main?index=" + index));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {

            Intent intent = new Intent(context, WelcomeAppActivity.class);
            intent.setData(Uri.parse("smartmetro://welcome?page=0&index=" + index));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    }

    /**
     * Splits on & and then on =, taking the first two parts. For example "page=1&index=2" gives
     * page→1 and index→2, "a=b=c" gives a→b, and a repeated key keeps its last value.
     */
    private HashMap<String, String> parseParams(String params) {
        String[] list = params.split("&");
        HashMap<String, String> hashMap = new HashMap<>();

        // An empty string still splits into one empty piece, so it is returned here before that
        // piece is parsed.
        if (TextUtils.isEmpty(params)) {
            return hashMap;
        }
        // A piece without = throws out of the loop, keeping only the pairs before it; for example
        // "page=1&x&index=2" gives only page→1, while "x=" gives x→"".
        try {
            for (String str : list) {
                hashMap.put(str.split("=", -1)[0], str.split("=", -1)[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    //是否有以本应用为根的任务在运行
    public static boolean isAppRunning(Context context) {
        // Looks at up to 100 running tasks and returns true if any task's base activity belongs to
        // this package.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mList = mActivityManager.getRunningTasks(100);
        if (mList.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo rti : mList) {
            if (rti.baseActivity.getPackageName().equals("com.pelvovo.smartmetro")) {
                return true;
            }
        }

        return false;
    }
}
