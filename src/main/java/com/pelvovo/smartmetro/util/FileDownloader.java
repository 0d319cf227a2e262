/*
 * Downloads a URL into a named file inside a folder on external storage and reports progress,
 * success or failure through DownloadCallback. One lazily created FileDownloader holds a single
 * OkHttpClient. download enqueues the request, and OkHttp runs the callbacks on its own background
 * thread, so callers must switch threads before touching views. The response body is streamed to
 * disk in 2048-byte chunks, with a percentage reported after each chunk.
 */
package com.pelvovo.smartmetro.Util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {

    /**
     * onProgress calls come before onSuccess. onFailure carries either an exception's message or
     * "HTTP " followed by the status code.
     */
    public interface DownloadCallback {
        void onProgress(int progress);

        void onSuccess(File file);

        void onFailure(String msg);
    }

    private final OkHttpClient client = new OkHttpClient();

    private static FileDownloader instance;

    public static FileDownloader getInstance() {
        // Creates the instance on the first call and returns that same instance on every later
        // call.
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    private FileDownloader() {
    }

    public void download(final String url, String dir, final String fileName, final DownloadCallback callback) {
        // 创建一个Request
        final Request request = new Request.Builder().url(url).build();
        // new call
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached on connection or I/O errors before a response arrives; the exception's
                // message is passed on as it is.
                Log.e("UTAG_DOWNLOAD", e.getMessage());
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // Non-2xx statuses are reported as failures and no file is created; the input
                    // stream opened just above is still closed in finally.
                    if (!response.isSuccessful()) {
                        callback.onFailure("HTTP " + response.code());
                        return;
                    }
                    // 储存下载文件的目录
                    String savePath = getDownloadDir(dir);
                    // contentLength() is -1 when the server sends no length, and the check below
                    // then skips progress reports entirely.
                    long total = response.body().contentLength();
                    File file = new File(savePath, fileName);
                    // FileOutputStream without append truncates any existing file with the same
                    // name.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            // The percentage comes from bytes written so far; for example, 1024 of
                            // 4096 bytes gives 25. The same value can be reported several times,
                            // once per chunk.
                            int progress = (int) (sum * 1.0f / total * 100);
                            // 下载中
                            callback.onProgress(progress);
                        }
                    }
                    fos.flush();
                    // 下载完成
                    callback.onSuccess(file);

                } catch (Exception e) {
                    // Any error during setup or copying ends as onFailure with the exception's
                    // message. A partly written file is left on disk.
                    callback.onFailure(e.getMessage());
                } finally {
                    // The two streams are closed separately and close errors are ignored, so a
                    // failing close on one does not stop the other.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    private String getDownloadDir(String dir) throws IOException {
        // Resolves dir under the external storage root and creates missing folders. mkdirs returns
        // false when the folder already exists, and the absolute path is returned in either case.
        File dirFile = new File(Environment.getExternalStorageDirectory(), dir);
        if (!dirFile.mkdirs()) {
            dirFile.createNewFile();
        }
        return dirFile.getAbsolutePath();
    }
}
