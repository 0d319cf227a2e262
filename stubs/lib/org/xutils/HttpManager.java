// Replacement for xUtils3's HttpManager: form POST over okhttp on a worker thread, callbacks on the main Looper.
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpManager {
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "xutils");
        t.setDaemon(true);
        return t;
    });
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public <T> Callback.Cancelable post(RequestParams params, Callback.CommonCallback<T> callback) {
        Task task = new Task();
        Type type = resultType(callback);
        EXECUTOR.execute(() -> {
            Object result = null;
            Throwable error = null;
            try {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.getBodyParams().entrySet())
                    if (e.getValue() != null) form.add(e.getKey(), e.getValue());
                Request.Builder request = new Request.Builder().url(params.getUri()).post(form.build());
                for (Map.Entry<String, String> e : params.getHeaders().entrySet())
                    if (e.getValue() != null) request.addHeader(e.getKey(), e.getValue());
                OkHttpClient client = CLIENT.newBuilder().connectTimeout(params.getConnectTimeout(), TimeUnit.MILLISECONDS).build();
                try (Response response = client.newCall(request.build()).execute()) {
                    String body = response.body().string();
                    // Non-2xx answers reach onError as a plain IOException, unlike xUtils3, which
                    // reports an HttpException carrying the code.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + body);
                    // Only JSONObject, JSONArray and String results are built here; a callback
                    // typed otherwise fails the cast in onSuccess and gets onError(e, true),
                    // unlike xUtils3 with its wider set of parsers.
                    result = type == JSONObject.class ? new JSONObject(body) : type == JSONArray.class ? new JSONArray(body) : body;
                }
            } catch (Throwable e) {
                error = e;
            }
            deliver(task, callback, result, error);
        });
        return task;
    }

    @SuppressWarnings("unchecked")
    static <T> void deliver(Task task, Callback.CommonCallback<T> callback, Object result, Throwable error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (task.isCancelled()) {
                    callback.onCancelled(new Callback.CancelledException("cancelled by user"));
                } else if (error != null) {
                    callback.onError(error, false);
                } else {
                    try {
                        callback.onSuccess((T) result);
                    } catch (Throwable e) {
                        callback.onError(e, true);
                    }
                }
            } finally {
                callback.onFinished();
            }
        });
    }

    // the callback's type argument (String, JSONObject...); Object when it is raw
    private static Type resultType(Object callback) {
        for (Class<?> c = callback.getClass(); c != null; c = c.getSuperclass())
            for (Type t : c.getGenericInterfaces())
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == Callback.CommonCallback.class)
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
        return Object.class;
    }

    static class Task implements Callback.Cancelable {
        private volatile boolean cancelled;

        @Override
        public void cancel() {
            // Only a flag: the request still runs to its end and just the callback is switched to
            // onCancelled, unlike xUtils3, where cancel stops the task.
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
