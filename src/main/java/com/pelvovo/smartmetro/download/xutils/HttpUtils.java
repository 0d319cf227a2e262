/*
 * Runs one download per call on a new thread and posts every callback through a Handler on the
 * main looper, so onStart, onLoading, onSuccess and onFailure all run on the UI thread in the
 * order they were posted.
 */
package com.pelvovo.smartmetro.download.xutils;

import android.os.Handler;
import android.os.Looper;

import com.pelvovo.smartmetro.download.xutils.exception.HttpException;
import com.pelvovo.smartmetro.download.xutils.http.ResponseInfo;
import com.pelvovo.smartmetro.download.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on a worker thread, telling the callback on the main thread. With
 * autoResume a partly downloaded file is continued from its end; a server that has nothing past
 * that end fails with "maybe the file has downloaded completely".
 */
public class HttpUtils {
    private final Handler main = new Handler(Looper.getMainLooper());

    public void download(final String url, final String target, final boolean autoResume, boolean autoRename, final RequestCallBack<File> callBack) {
        main.post(callBack::onStart);
        new Thread(() -> {
            File file = new File(target);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Resume only when asked and the file has bytes: a 1000-byte file sends Range
                // bytes=1000-, so a 206 reply of 500 bytes makes total 1500 and is appended.
                long done = autoResume && file.exists() ? file.length() : 0;
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int status = connection.getResponseCode();
                if (status == 416) {
                    fail(callBack, new HttpException("HTTP 416", null), "maybe the file has downloaded completely");
                    connection.disconnect();
                    return;
                }
                if (status != 200 && status != 206) {
                    fail(callBack, new HttpException("HTTP " + status, null), connection.getResponseMessage());
                    connection.disconnect();
                    return;
                }
                // A 200 means the server ignored the Range and sent the whole file, so counting
                // restarts at zero and the stream below overwrites instead of appending.
                if (status == 200) {
                    done = 0;
                }
                final long length = connection.getContentLength();
                // An unknown length of -1 becomes total as is, so callbacks see -1 rather than
                // done minus one.
                final long total = length < 0 ? length : done + length;
                long last = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // With last starting at 0 the first chunk always reports; later ones
                        // report at most once per getRate() milliseconds, and current copies done
                        // for the lambda.
                        if (System.currentTimeMillis() - last >= callBack.getRate()) {
                            last = System.currentTimeMillis();
                            final long current = done;
                            main.post(() -> callBack.onLoading(total, current, false));
                        }
                    }
                }
                main.post(() -> callBack.onSuccess(new ResponseInfo<>(file)));
            } catch (IOException e) {
                fail(callBack, new HttpException(e.getMessage(), e), e.getMessage());
            }
        }).start();
    }

    private void fail(RequestCallBack<File> callBack, HttpException error, String msg) {
        main.post(() -> callBack.onFailure(error, msg));
    }
}
