/*
 * Gathers static helpers used across the screens: dp and sp to pixels, metro countdown texts,
 * server time parsing, JSON to HashMap and ArrayList conversion, URL encoding, shared preferences
 * access through MyApplication, and ticket titles. toMap, toList and fromJson call one another to
 * walk nested JSON, and urlEncodeUTF8 reuses toMap for JSON input. The prefs helpers rely on
 * MyApplication.preferences and editor being set up before use.
 */
package com.pelvovo.smartmetro.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelvovo.smartmetro.application.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the current screens: units, JSON to maps and lists, countdown texts, prefs.
 */
public class Util {
    /**
     * Shared image options that keep loaded images both in memory and on disk.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static int convertDpToPixel(float dp, Context context) {
        // The cast truncates the float result, so 1.5 px becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int convertSpToPixels(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /** "mm:ss" to seconds. */
    public static int convertMinuteSecond(String text) {
        String[] parts = text.split(":");
        // "02:30" gives 150; text without a colon throws ArrayIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Seconds to "mm:ss"; none left means the train is arriving. */
    public static String convertSecondMinute(int seconds) {
        if (seconds <= 0) return "正在进站";
        // Minutes are not capped at 59: 3725 seconds gives "62:05", and 65 gives "01:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Only schedule status "1" has a countdown; any other means no train runs. */
    public static String convertSecondMinute(String seconds, String status) {
        // TextUtils.equals treats a null status as not "1", so a null status also shows the
        // stopped text.
        if (!TextUtils.equals(status, "1")) return "列车停运";
        // Only reached for status "1", where seconds must be a number.
        return convertSecondMinute(Integer.parseInt(seconds));
    }

    public static HashMap<String, String> convertObjString(HashMap<String, Object> map) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Null values stay null instead of becoming the text "null".
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return result;
    }

    /** Seconds from now until in. */
    public static long getDateDiff(Date now, Date in) {
        // Negative when in lies before now; 90500 ms apart gives 90, since the division truncates.
        return (in.getTime() - now.getTime()) / 1000;
    }

    /** Server time text "yyyy-MM-dd HH:mm:ss"; null when it does not parse. */
    public static Date parseTimeDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDevicesInformations(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        // The keys DeviceNo, Brand, Model, SystemVersion and Version make up the returned JSON
        // text.
        info.put("DeviceNo", MyApplication.getDeviceId(context));
        info.put("Brand", Build.BRAND);
        info.put("Model", Build.MODEL);
        info.put("SystemVersion", Build.VERSION.RELEASE);
        info.put("Version", getVersionName(context));
        return info.toString();
    }

    public static String getKeyFromValue(Map map, Object value) {
        for (Object key : map.keySet()) {
            // Values are compared as text through String.valueOf, so 5 and "5" match, and null
            // matches "null"; the first key in the map's iteration order wins, and null is
            // returned when none matches.
            if (String.valueOf(map.get(key)).equals(String.valueOf(value))) return key.toString();
        }
        return null;
    }

    public static String getValueFromKey(Map map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public static int getVersionCode(Context context) {
        return MyApplication.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return MyApplication.getVersionName(context);
    }

    public static boolean isLiving(Activity activity) {
        // isDestroyed needs API 17 or later.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Taller than 16:9. */
    public static boolean isLongScreen(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Cross-multiplied to avoid division: 1080x2160 gives 2160*9 = 19440 > 1080*16 = 17280, so
        // true; 1080x1920 gives 17280 on both sides, which is not greater, so false.
        return longSide * 9 > shortSide * 16;
    }

    public static boolean isStringGreaterInt(String text, int value) {
        // Null or empty text gives false; non-numeric text throws NumberFormatException.
        return !TextUtils.isEmpty(text) && Integer.parseInt(text) > value;
    }

    public static boolean isStringLengthInt(String text, int length) {
        // True only when the text is longer than length, not when it is equal.
        return text != null && text.length() > length;
    }

    public static String mGetString(String key) {
        // Missing keys read as the empty string.
        return MyApplication.preferences.getString(key, "");
    }

    public static void mPut(String key, String value) {
        // commit writes synchronously on the calling thread.
        MyApplication.editor.putString(key, value).commit();
    }

    /** A login that returns OK leaves its token in prefs. */
    public static void onActivityLogin(int requestCode, int resultCode, Intent data, Context context) {
        // Only the three login request codes together with RESULT_OK reload the token; any other
        // result leaves MyApplication.token unchanged.
        if ((requestCode == 422 || requestCode == 427 || requestCode == 428) && resultCode == Activity.RESULT_OK) {
            MyApplication.token = MyApplication.preferences.getString("token", "");
        }
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // measure(0, 0) means UNSPECIFIED in both directions, which gives each freshly built
            // row its natural height.
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie only between rows, so n rows add n - 1 dividers.
        params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Groups of four separated by a space. */
    public static String splitCode(String code) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            // A space goes before every fourth character after the first: "123456789" gives "1234
            // 5678 9".
            if (i > 0 && i % 4 == 0) builder.append(' ');
            builder.append(code.charAt(i));
        }
        return builder.toString();
    }

    public static String toFixed(double value, int digits) {
        // Locale.US keeps a dot as the decimal separator; toFixed(3.5, 2) gives "3.50".
        return String.format(Locale.US, "%." + digits + "f", value);
    }

    /** Nested objects become HashMaps and arrays ArrayLists. */
    public static ArrayList toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // fromJson recurses, so an array of objects becomes a list of HashMaps.
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        // Keys come in the JSONObject's own order and go into an unordered HashMap.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        // Primitives, strings and JSONObject.NULL pass through unchanged.
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        return value;
    }

    public static HashMap<String, String> toStringMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns numbers and booleans into their text.
            map.put(key, object.getString(key));
        }
        return map;
    }

    public static String urlEncodeUTF8(JSONObject params) throws JSONException {
        // The JSON is flattened with toMap first, so a nested object is encoded as its HashMap
        // toString text.
        return urlEncodeUTF8(toMap(params));
    }

    public static String urlEncodeUTF8(Map<?, ?> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                if (builder.length() > 0) builder.append('&');
                // Keys and values are each URL-encoded in UTF-8; String.valueOf turns a null value
                // into "null", and pairs follow the map's iteration order.
                builder.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
        return builder.toString();
    }

    /** A ticket without stations is named by its price (cents) as a single ticket. */
    public static String getTicketTitle(HashMap<String, String> values) {
        // Price is in cents: "250" gives "2.50元单程票"; a missing or non-numeric Price throws
        // NumberFormatException.
        return toFixed(Integer.parseInt(values.get("Price")) / 100.0, 2) + "元单程票";
    }

    /** The station detail shows when the ticket names its stations. */
    public static boolean getTicketTitleShow(HashMap<String, String> values) {
        // A null map or an empty StationBegin hides the station detail.
        return values != null && !TextUtils.isEmpty(values.get("StationBegin"));
    }
}
