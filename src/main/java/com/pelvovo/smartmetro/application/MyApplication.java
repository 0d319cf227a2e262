/*
 * Sets up process-wide state at app start and exposes it through static fields and helpers.
 * onCreate opens one preferences file and one editor and assigns them to every alias, then reads
 * the token and chosen city and computes device and version info. It also creates the cache, image
 * loader, tracker, WXAPI object and location helper, and registers the time-tick and screen
 * receivers. It tracks whether the main screen is resumed and starts two station loads whose
 * callbacks fill the dictionary and registry. Many static methods forward to one implementation,
 * and static state is usable only after onCreate.
 */
package com.pelvovo.smartmetro.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pelvovo.smartmetro.BroadcastReceiver.LockScreenReceiver;
import com.pelvovo.smartmetro.BroadcastReceiver.QrTimeBroadcastReceiver;
import com.pelvovo.smartmetro.Util.AnalyticsTracker;
import com.pelvovo.smartmetro.Util.AppCache;
import com.pelvovo.smartmetro.Util.ImageLoaderHelper;
import com.pelvovo.smartmetro.Util.LocationHelper;
import com.pelvovo.smartmetro.dialogs.WaitingDialogManager;
import com.pelvovo.smartmetro.map.Station;
import com.pelvovo.smartmetro.map.StationRegistry;
import com.pelvovo.smartmetro.net.RouteRequestTask;
import com.pelvovo.smartmetro.net.StationDictTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import okhttp3.OkHttpClient;

/**
 * The one Application of the app (both generations): user token and prefs, login launchers,
 * device and version info, toasts, the shared OkHttp client and the station dictionary.
 */
public class MyApplication extends Application {
    /**
     * Set at the start of onCreate. Until then the context getters return null and getDeviceId
     * fails.
     */
    private static MyApplication instance;

    // One prefs file under several names; the editor likewise.
    public static SharedPreferences preferences, userInfoPrefs, prefs, sp, sharedPreferences;
    public static SharedPreferences.Editor editor, prefsEditor, preferencesEditor;

    /**
     * An empty token means logged out, and logout resets it to empty.
     */
    public static String token = "";
    public static String ticketToken = "";
    public static String deviceID = "";
    public static String version = "";
    public static Integer versionCode = 0;
    public static String metroArea = "";
    public static String apiPath = "https://api.service.example/";
    public static String AliPaysuccess_Goto = "";
    public static String WXsuccess_Goto = "";
    // True while activity.MainActivity is resumed.
    public static boolean onMainActivity = false;

    /**
     * One client under two names, so every caller shares its connection pool.
     */
    public static OkHttpClient okHttpClient = new OkHttpClient(), httpClient = okHttpClient;

    /**
     * Three names for one registry, which the station-list callback in onCreate fills.
     */
    public static StationRegistry stationRegistry = new StationRegistry(),
            stationDatabase = stationRegistry, stationManager = stationRegistry;
    // Station code -> station id, from /Api/Stations/Dict.
    public static HashMap<String, String> stationDict = new HashMap<>(), stationCodeIdMap = stationDict;
    /**
     * Replaced by the server's item array once the station list arrives, and empty until then.
     */
    public static JSONArray stationList = new JSONArray();

    // One cache under every name the callers use.
    public static AppCache cache, cacheManager, dataCache, bitmapCache, imageCache, userInfoCache, appCache;
    public static ImageLoaderHelper imageLoader, cardHelper, imageHelper;
    public static AnalyticsTracker analyticsTracker, eventTracker;
    public static IWXAPI wxApi;
    public LocationHelper appHelper;
    // Keeps metroArea on the chosen city as it is saved (prefs hold their listeners weakly).
    private final SharedPreferences.OnSharedPreferenceChangeListener metroAreaListener =
            (p, key) -> metroArea = p.getString("metro_area_defaults", "");

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // All five names point at the same "userInfo" file, so a write through any alias is seen
        // through all of them.
        preferences = userInfoPrefs = prefs = sp = sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // One shared editor for all callers: pending edits from different places are written
        // together by whichever caller commits next.
        editor = prefsEditor = preferencesEditor = preferences.edit();
        token = preferences.getString("token", "");
        // Read once here; later saves of the city reach it through metroAreaListener.
        metroArea = preferences.getString("metro_area_defaults", "");
        // From here on, a save of any key rereads the city, so metroArea follows the stored value.
        preferences.registerOnSharedPreferenceChangeListener(metroAreaListener);
        // Needs the telephony service; see getUniqueID for how the id is built.
        deviceID = getUniqueID();
        version = getVersionName(this);
        versionCode = getVersionCode(this);
        cache = cacheManager = dataCache = bitmapCache = imageCache = userInfoCache = appCache = new AppCache(this);
        imageLoader = cardHelper = imageHelper = new ImageLoaderHelper(this);
        analyticsTracker = eventTracker = new AnalyticsTracker(this);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        appHelper = new LocationHelper(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // Compared by class name, so only that exact class counts, not a subclass.
                onMainActivity = activity.getClass().getName().equals("com.pelvovo.smartmetro.activity.MainActivity");
            }

            public void onActivityPaused(Activity activity) {
                // Cleared on every pause, so after moving from the main screen to another activity
                // it stays false until the main screen resumes.
                onMainActivity = false;
            }

            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // Time ticks and screen on/off reach only receivers registered at run time.
        registerReceiver(new QrTimeBroadcastReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new LockScreenReceiver(), screen);
        // On a null reply the dictionary stays as it was. A parse error stops filling partway and
        // keeps the codes read so far.
        new StationDictTask(data -> {
            if (data == null) return;
            try {
                JSONObject dict = new JSONObject(data);
                for (Iterator<String> it = dict.keys(); it.hasNext(); ) {
                    String code = it.next();
                    stationDict.put(code, dict.getString(code));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).execute();
        // The offline map's stations: one entry per line and code, placed at the list's map point.
        HashMap<String, Object> stationParams = new HashMap<>();
        stationParams.put("url", "/itps/api/ts/station/list");
        new RouteRequestTask(json -> {
            // A reply without a Data object, or without its Items array, is dropped and leaves
            // stationList and the registry unchanged.
            JSONArray items = json.optJSONObject("Data") == null ? null : json.optJSONObject("Data").optJSONArray("Items");
            if (items == null) return;
            stationList = items;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // The item's index in the list becomes the station's third argument. Missing
                // numbers read as 0 and missing text as an empty string.
                stationRegistry.add(new Station(item.optInt("StationId"), item.optString("Name"), i, item.optInt("Line"),
                        item.optInt("MapX"), item.optInt("MapY"), item.optString("Code")));
            }
        }).execute(stationParams);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Returns the same application object as getAppContext and getExtension.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getExtension() {
        return instance;
    }

    public static String getToken() {
        return token;
    }

    public void setToken(String token) {
        MyApplication.token = token;
    }

    public static void showToast(final String message) {
        // Posts to the main looper so callers on any thread can show a toast, which uses the
        // application context.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(instance, message, Toast.LENGTH_SHORT).show());
    }

    public static void showMessage(String message) {
        showToast(message);
    }

    /**
     * Dismisses the waiting dialog through its manager; no loading state is kept here.
     */
    public static void hideLoading() {
        WaitingDialogManager.dismiss();
    }

    public static void showNetworkError(Context context) {
        showToast("请检查网络");
    }

    public static void showNetworkUnavailable(Context context) {
        showNetworkError(context);
    }

    public static void showBindCardDialog(Context context) {
        showNetworkError(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isGPSAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is switched on, not whether a location fix exists.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // Card binding state and the "Extension" status, as the profile stored them.
    public static boolean isBindCard() {
        // Reads false when the key is absent, as it is after logout.
        return preferences.getBoolean("BindCard", false);
    }

    public static boolean isCardBound() {
        return isBindCard();
    }

    public static boolean hasBankCard() {
        return isBindCard();
    }

    public static int getUserStatus() {
        // Reads 0 when the key is absent, as after logout.
        return preferences.getInt("Extension", 0);
    }

    // Opening the extension is the bank-card binding flow (can-bind answers Extension).
    public static void openExtension(Context context) {
        context.startActivity(new Intent().setClassName(context, "com.pelvovo.smartmetro.activity.BankCardBindNextActivity"));
    }

    public static void requestTicketToken(Context context) {
        // Copies the current login token into ticketToken; no request is made.
        ticketToken = token;
    }

    /** Opens activity.LoginActivity; from an activity for the given request code. */
    public static void startLogin(Context context, int requestCode) {
        Intent intent = new Intent().setClassName(context, "com.pelvovo.smartmetro.activity.LoginActivity");
        // Only an activity can get a result back. Any other context starts the screen in a new
        // task, which the platform requires outside an activity.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void startLogin(Context context) {
        // 422 is the request code used by every no-code alias below, while startLoginFromResult427
        // passes 427.
        startLogin(context, 422);
    }

    public static void startLoginDefault(Context context) {
        startLogin(context);
    }

    public static void startLoginFromResult427(Context context) {
        startLogin(context, 427);
    }

    public static void login(Context context) {
        startLogin(context);
    }

    public static void toLogin(Context context) {
        startLogin(context);
    }

    public static void openLogin(Context context) {
        startLogin(context);
    }

    public static void showLogin(Context context) {
        startLogin(context);
    }

    public static void requireLogin(Context context) {
        startLogin(context);
    }

    /** The older screens' login (function.login.LoginActivity). */
    public static void jumpLogin(Context context) {
        // Started without a request code even from an activity, so no result comes back.
        Intent intent = new Intent().setClassName(context, "com.pelvovo.smartmetro.function.login.LoginActivity");
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Forgets the user: token and the profile flags stored with it. */
    public static void logout(Context context) {
        token = "";
        ticketToken = "";
        // commit writes synchronously, and it also writes anything else pending on the shared
        // editor.
        editor.remove("token").remove("Guid").remove("BindCard").remove("Extension").commit();
    }

    public static void onTokenCleared(Context context) {
        logout(context);
    }

    public static void clearLoginData(Context context) {
        logout(context);
    }

    // Nothing held in memory comes from the cleared caches.
    public static void onCacheCleared(Context context) {
    }

    // The app is up to date: nothing to do.
    public static void onNoUpdate() {
    }

    public static String getStationName(String code) {
        // Looks the code up in the station registry that onCreate's station-list load fills.
        return stationRegistry.getLabel(code);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The inside version is the package versionCode.
     */
    public static int getInsideVersion(Context context) {
        return getVersionCode(context);
    }

    /**
     * Returns null when the package is not found, which the version getters turn into "" and 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        // Recomputes the id on each call instead of returning the stored deviceID.
        return instance.getUniqueID();
    }

    /** UUID from ANDROID_ID, the IMEI and the SIM serial. */
    public String getUniqueID() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // The "" prefix turns a null from any of the three sources into the text "null", so
        // hashing still works.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The high 64 bits are the ANDROID_ID hash widened from int. The low 64 bits are the IMEI
        // hash shifted up 32 bits, OR'ed with the SIM serial hash widened from int.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    // Layout -> binding class of the data-binding layouts, for DataBindingUtil.
    static {
        // Runs once when the class is loaded, before onCreate.
        android.databinding.DataBindingUtil.register(com.pelvovo.smartmetro.R.layout.activity_bus_station_information,
                com.pelvovo.smartmetro.databinding.BusStationListBinding.class);
        android.databinding.DataBindingUtil.register(com.pelvovo.smartmetro.R.layout.activity_apply_deal_detail,
                com.pelvovo.smartmetro.databinding.ApplyDealDetailBinding.class);
        android.databinding.DataBindingUtil.register(com.pelvovo.smartmetro.R.layout.fragment_travel,
                com.pelvovo.smartmetro.databinding.StationMapBindingImpl.class);
        android.databinding.DataBindingUtil.register(com.pelvovo.smartmetro.R.layout.activity_qr_metro_record_detail,
                com.pelvovo.smartmetro.databinding.RefundApplyBinding.class);
    }
}
