/*
 * Keeps strings, JSON, serialized objects and bitmaps in an ACache rooted at a folder inside the
 * app's internal cache directory. Each getter and putter hands straight to the matching ACache
 * call, and several names lead to the same call. The cache(url) method fetches an image through
 * the shared ImageLoader and stores it later, keyed by the url.
 */
package com.pelvovo.smartmetro.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * The app's one cache (ACache's directory), under the names its callers use.
 */
public class AppCache extends ACache {

    public AppCache(Context context) {
        // Because the folder sits inside getCacheDir, CacheManager.clearCache empties it and its
        // entries along with the rest.
        super(new File(context.getCacheDir(), "ACache"));
    }

    public String getString(String key) {
        return getAsString(key);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public JSONObject getJson(String key) {
        return getAsJSONObject(key);
    }

    public JSONObject getJsonObject(String key) {
        return getAsJSONObject(key);
    }

    public void putJson(String key, JSONObject value) {
        put(key, value);
    }

    public void putJsonObject(String key, JSONObject value) {
        put(key, value);
    }

    public JSONArray getJsonArray(String key) {
        return getAsJSONArray(key);
    }

    public void putJsonArray(String key, JSONArray value) {
        put(key, value);
    }

    public Object getObject(String key) {
        return getAsObject(key);
    }

    public Bitmap get(String key) {
        return getAsBitmap(key);
    }

    public Bitmap getBitmap(String key) {
        return getAsBitmap(key);
    }

    public Bitmap getCachedBitmap(String key) {
        return getAsBitmap(key);
    }

    public void putBitmap(String key, Bitmap value) {
        put(key, value);
    }

    /** Loads the image at url and keeps it under that url. */
    public void cache(final String url) {
        // Loading runs asynchronously, so the bitmap is stored after this method returns; only
        // completion is handled, so a failed load stores nothing.
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Stored under the url the caller passed, not under imageUri.
                put(url, loadedImage);
            }
        });
    }
}
