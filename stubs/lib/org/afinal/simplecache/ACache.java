// Replacement for ASimpleCache's ACache: a key/value file cache under getCacheDir() with optional lifetimes.
package org.afinal.simplecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * No size or count limit here; the library's ACache evicts the least recently used entries once
 * past its 50 MB default, and also stores raw byte arrays through put and getAsBinary.
 */
public class ACache {
    private static final Map<String, ACache> instances = new HashMap<>();
    private final File dir;

    protected ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ACache");
        ACache cache = instances.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            instances.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    private File file(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }

    // file layout: "<deadline millis, 0 = never>\n" followed by the value's bytes
    private synchronized void write(String key, byte[] value, int saveTime) {
        long deadline = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0;
        dir.mkdirs(); // clearing the app's cache may have removed the folder
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write((deadline + "\n").getBytes(StandardCharsets.US_ASCII));
            out.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized byte[] read(String key) {
        File f = file(key);
        if (!f.exists()) return null;
        try {
            byte[] all = Files.readAllBytes(f.toPath());
            int nl = 0;
            while (all[nl] != '\n') nl++;
            long deadline = Long.parseLong(new String(all, 0, nl, StandardCharsets.US_ASCII));
            if (deadline != 0 && System.currentTimeMillis() > deadline) {
                f.delete();
                return null;
            }
            byte[] value = new byte[all.length - nl - 1];
            System.arraycopy(all, nl + 1, value, 0, value.length);
            return value;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public void put(String key, String value) {
        put(key, value, 0);
    }

    public void put(String key, String value, int saveTime) {
        write(key, value.getBytes(StandardCharsets.UTF_8), saveTime);
    }

    public void put(String key, JSONObject value) {
        put(key, value.toString(), 0);
    }

    public void put(String key, JSONObject value, int saveTime) {
        put(key, value.toString(), saveTime);
    }

    public void put(String key, JSONArray value) {
        put(key, value.toString(), 0);
    }

    public void put(String key, JSONArray value, int saveTime) {
        put(key, value.toString(), saveTime);
    }

    /**
     * Only this saveTime form exists here; the library also has put(key, Serializable) with no
     * lifetime.
     */
    public void put(String key, Serializable value, int saveTime) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        write(key, bytes.toByteArray(), saveTime);
    }

    /**
     * Drawables and bitmaps always get no lifetime here, unlike the library, which also has
     * put(key, value, saveTime) for them.
     */
    public void put(String key, Drawable value) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, value.getIntrinsicWidth()), Math.max(1, value.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        value.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        value.draw(canvas);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        write(key, bytes.toByteArray(), 0);
    }

    public void put(String key, Bitmap value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        value.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        write(key, bytes.toByteArray(), 0);
    }

    public Bitmap getAsBitmap(String key) {
        byte[] value = read(key);
        return value == null ? null : BitmapFactory.decodeByteArray(value, 0, value.length);
    }

    public Object getAsObject(String key) {
        byte[] value = read(key);
        if (value == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    public String getAsString(String key) {
        byte[] value = read(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public JSONObject getAsJSONObject(String key) {
        String value = getAsString(key);
        try {
            return value == null ? null : new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String value = getAsString(key);
        try {
            return value == null ? null : new JSONArray(value);
        } catch (JSONException e) {
            return null;
        }
    }

    public Drawable getAsDrawable(String key) {
        byte[] value = read(key);
        Bitmap bitmap = value == null ? null : BitmapFactory.decodeByteArray(value, 0, value.length);
        return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    public boolean remove(String key) {
        return file(key).delete();
    }
}
