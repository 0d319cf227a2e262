// Replacement for xUtils3's ImageManager: loads a URL into a Drawable (optionally circular) on a worker thread.
package org.xutils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageManager {

    public void bind(final ImageView view, String url, final ImageOptions options) {
        if (options.getLoadingDrawableId() != 0) view.setImageResource(options.getLoadingDrawableId());
        loadDrawable(url, options, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                view.setImageDrawable(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (options.getFailureDrawableId() != 0) view.setImageResource(options.getFailureDrawableId());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public Callback.Cancelable loadDrawable(String url, ImageOptions options, Callback.CommonCallback<Drawable> callback) {
        HttpManager.Task task = new HttpManager.Task();
        HttpManager.EXECUTOR.execute(() -> {
            Drawable result = null;
            Throwable error = null;
            // Every call fetches the URL afresh, as this stub keeps no memory or disk cache,
            // unlike xUtils3.
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IOException("not an image: " + url);
                if (options != null && options.isCircular()) bitmap = circle(bitmap);
                result = new BitmapDrawable(Resources.getSystem(), bitmap);
            } catch (Throwable e) {
                error = e;
            }
            HttpManager.deliver(task, callback, result, error);
        });
        return task;
    }

    private static Bitmap circle(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
