/*
 * Builds and sends JSON HTTP requests through MyApplication's shared OkHttp client, collecting
 * headers in one Request.Builder and parameters in one JSONObject through chained setters. send()
 * picks doGet, which encodes the parameters into the query string, or doPost, which sends them as
 * a JSON body. Both enqueue the call, and handleResponse unwraps the server's Code/Data/Message
 * envelope into RequestCallback.onSuccess or onError. execute() with no callback instead posts
 * synchronously and returns a ResponseResult built by parseResponse. The error paths call
 * callbackListener without a null check, so every asynchronous use needs the callback set first.
 */
package com.pelvovo.smartmetro.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ErrorMessages;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    private Context context;
    private String url;
    private JSONObject params = new JSONObject();
    /**
     * This builder is reused for every send, so headers added through addHeader accumulate on the
     * instance while the URL is reset on each send.
     */
    private Request.Builder clientBuilder = new Request.Builder();
    private RequestCallback callbackListener;
    // Sent as POST (JSON body) unless get() chose GET.
    private boolean isGet = false;
    /**
     * OkHttp runs these methods on its own worker thread, which is why showToast hops to the UI
     * thread.
     */
    private Callback responseCallback = new Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
            Log.e("UTAG_onFailure", "\nurl:" + url + "\nerr:" + e.getMessage());
            final String message = e.getMessage();
            final String msg;
            // A message of "timeout" becomes the timeout text, and any other non-empty message
            // becomes the generic network text. A null or empty message is passed through
            // unchanged, so onError can receive null.
            if (!TextUtils.isEmpty(message)) {
                if (TextUtils.equals(message, "timeout")) {
                    msg = "超时";
                } else {
                    msg = "请求失败，请检查网络";
                }
            } else {
                msg = message;
            }

            showToast(msg);
            MyApplication.hideLoading();
            callbackListener.onError(-1, msg);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            handleResponse(response);
        }
    };

    private void showToast(final String msg) {
        // A toast appears only when the context is an Activity; with any other Context nothing is
        // shown.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyApplication.showToast(msg);
                }
            });
        }
    }

    public HttpRequest(Context context) {
        this.context = context;
    }

    public HttpRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public HttpRequest(Context context, String url, RequestCallback callback) {
        this.context = context;
        this.url = url;
        this.callbackListener = callback;
    }

    /**
     * 添加用户验证
     */
    public HttpRequest addToken() {
        // The token is stripped of whitespace. A null token becomes "", which addHeader then skips
        // because it is empty.
        addHeader("ITPS_TOKEN", stripWhitespace(MyApplication.token));
        return this;
    }

    /**
     * 去除所有空格
     * @return 不包含空格、制表符、换页符
     */
    public String stripWhitespace(String text) {
        if (text != null) {
            // The \s* alternative already covers tab, CR and LF and also matches empty runs, which
            // remove nothing. For example, " ab c\n" becomes "abc".
            text = Pattern.compile("\\s*|\t|\r|\n").matcher(text).replaceAll("");
        }
        else {
            text = "";
        }
        return text;
    }

    /**
     * 添加 UCITY_USER_TOKEN 请求头
     */
    public HttpRequest addUserToken() {
        // Unlike addToken, the value is not stripped; a null or empty token adds no header.
        addHeader("UCITY_USER_TOKEN", MyApplication.token);
        return this;
    }

    public HttpRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        // Pairs with an empty name or value are dropped without notice. Calling this twice with
        // the same name adds two headers rather than replacing the first.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            clientBuilder.addHeader(name, value);
        }
        return this;
    }

    public HttpRequest setCallback(RequestCallback callback) {
        this.callbackListener = callback;
        return this;
    }

    public HttpRequest url(String url) {
        return setUrl(url);
    }

    public HttpRequest param(String key, Object value) {
        return addParam(key, value);
    }

    public HttpRequest callback(RequestCallback callback) {
        return setCallback(callback);
    }

    public HttpRequest withToken() {
        return addUserToken();
    }

    public HttpRequest withAuth() {
        return addUserToken();
    }

    /**
     * This only adds the UCITY_USER_TOKEN header; it does not build a Request or send anything.
     */
    public HttpRequest build() {
        return addUserToken();
    }

    /**
     * This adds the ITPS_TOKEN header and no parameters.
     */
    public HttpRequest params() {
        return addToken();
    }

    public HttpRequest applyDefaults() {
        return addToken();
    }

    /** Chooses GET; sends at once when the callback is already set. */
    public HttpRequest get() {
        // With no callback this only records the method; a later send() or resend() uses it. The
        // synchronous execute() path ignores it and always posts.
        isGet = true;
        if (callbackListener != null) send();
        return this;
    }

    /** Chooses POST; sends at once when the callback is already set. */
    public HttpRequest post() {
        isGet = false;
        if (callbackListener != null) send();
        return this;
    }

    /** Sends asynchronously; the callback gets the result. */
    public HttpRequest send() {
        if (isGet) doGet();
        else doPost();
        return this;
    }

    public HttpRequest send(RequestCallback callback) {
        return setCallback(callback).send();
    }

    public HttpRequest sendWith(RequestCallback callback) {
        return send(callback);
    }

    public HttpRequest enqueue(RequestCallback callback) {
        return send(callback);
    }

    public HttpRequest execute(RequestCallback callback) {
        return send(callback);
    }

    public HttpRequest resend() {
        return send();
    }

    public HttpRequest getAsync(RequestCallback callback) {
        // This sends as GET without changing isGet, so a later send() or resend() still follows
        // the earlier choice.
        this.callbackListener = callback;
        doGet();

        return this;
    }

    public HttpRequest postAsync(RequestCallback callback) {
        this.callbackListener = callback;
        doPost();

        return this;
    }

    public ResponseResult execute() {
        // With a callback set the request goes out asynchronously and the callback gets the result.
        if (callbackListener != null) {
            // Callers get null here and must not read a result from it.
            send();
            return null;
        }
        // Result codes set on this path: -1000 for no context, -200 for no network and -11 for an
        // IOException. parseResponse supplies the rest.
        ResponseResult result = new ResponseResult();
        if (context == null) {
            Log.e("utag_req", "context is null");
            result.setCode(-1000);
            result.setMessage("context is null");
        } else {

            if (NetworkUtil.isNetworkAvailable(context)) {
                clientBuilder.url(url);
                Request request = clientBuilder
                        .post(RequestBody.create(MediaType.parse("application/json"), params.toString()))
                        .build();

                try {
                    // This blocks the calling thread until the reply arrives.
                    return parseResponse(MyApplication.okHttpClient.newCall(request).execute());
                } catch (IOException e) {
                    e.printStackTrace();
                    result.setCode(-11);
                    result.setMessage(e.getMessage());
                    return result;
                }
            } else {
                result.setCode(-200);
                result.setMessage("请求失败，请检查网络");
                showToast("请求失败，请检查网络");
            }
        }

        return result;
    }

    /**
     * A repeated key replaces its earlier value. org.json throws JSONException for a null key or a
     * non-finite number, and that reaches callbackListener, which must already be set.
     */
    public HttpRequest addParam(String key, Object value) {
        try {
            this.params.put(key, value);
        } catch (JSONException e) {
            MyApplication.hideLoading();
            callbackListener.onError(-2, e.getMessage());
            e.printStackTrace();
        }
        return this;
    }

    public void doGet() {
        if (context == null) {
            Log.e("utag_req", "context is null");
            MyApplication.hideLoading();
            callbackListener.onError(-1000, "context is null");
        } else {

            if (NetworkUtil.isNetworkAvailable(context)) {
                try {
                    // The encoded parameters are appended after "?", so a URL that already carries
                    // a query string gets a second "?".
                    this.clientBuilder.url(url + "?" + Util.urlEncodeUTF8(params));

                    Request request = clientBuilder.build();
                    MyApplication.okHttpClient.newCall(request).enqueue(responseCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyApplication.hideLoading();
                    // Codes on the GET path: -1000 for no context, -2 for an encoding failure and
                    // -200 for no network.
                    callbackListener.onError(-2, e.getMessage());
                }
            } else {
                MyApplication.hideLoading();
                callbackListener.onError(-200, "请求失败，请检查网络");
                showToast("请求失败，请检查网络");
            }
        }
    }

    public void doPost() {
        if (context == null) {
            MyApplication.hideLoading();
            callbackListener.onError(-1000, "context is null");
            Log.e("utag_req", "context is null");
        } else {
            if (NetworkUtil.isNetworkAvailable(context)) {
                try {
                    clientBuilder.url(url);
                    Request request = clientBuilder
                            .post(RequestBody.create(MediaType.parse("application/json"), params.toString()))
                            .build();
                    MyApplication.okHttpClient.newCall(request).enqueue(responseCallback);
                } catch (Exception e) {
                    MyApplication.hideLoading();
                    callbackListener.onError(-100, e.getMessage());
                    e.printStackTrace();
                }
            } else {
                MyApplication.hideLoading();
                callbackListener.onError(-200, "请求失败，请检查网络");
                showToast("请求失败，请检查网络");
            }
        }
    }

    /**
     * Only HTTP 200 is parsed. Envelope Code 200 returns Data. Codes 4206, 4216 and 4217 keep the
     * default message "success", and other codes take the ErrorMessages text or fall back to the
     * server's Message. For example, Code 500 with an empty lookup gives code 500 and the server's
     * text. If the reply has no "Code" key, the result keeps code -1 and "success" with null data.
     */
    private ResponseResult parseResponse(Response response) throws IOException {
        ResponseResult result = new ResponseResult();

        if (response.code() == 200) {
            try {
                // string() reads the whole body and closes it, so this branch needs no separate
                // close.
                String json = response.body().string();
                Log.e("utag_res", url + "\n"+json);
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("Code")) {
                    int code = jsonObject.getInt("Code");
                    result.setCode(code);
                    if (code == 200) {
                        result.setData(jsonObject.get("Data"));
                        return result;
                    } else {
                        switch (code) {
                            case 4206:
                            case 4216:
                            case 4217:
                                break;
                            default:
                                // getString throws when "Message" is missing, which turns the
                                // result into code -4.
                                String msg = jsonObject.getString("Message");
                                String errMsg = ErrorMessages.getMessage(code);
                                if (TextUtils.isEmpty(errMsg)) {
                                    result.setMessage(msg);
                                } else {
                                    result.setMessage(errMsg);
                                }
                                break;
                        }
                        return result;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setCode(-4);
                result.setMessage(e.getMessage());
            }
        } else {
            result.setCode(response.code());
            result.setMessage(response.message());
            response.close();
        }

        return result;
    }

    /**
     * With HTTP 200 and envelope Code 200, Data goes to onSuccess. An onSuccess that throws
     * JSONException, or a missing "Data" key, is caught below and reported to the same callback as
     * -3. A reply without a "Code" key calls no callback at all.
     */
    private void handleResponse(Response response) throws IOException {
        if (response.code() == 200) {
            try {
                String json = response.body().string();

                Log.e("UTAG_onResponse", url + json);
                JSONObject object = new JSONObject(json);
                if (object.has("Code")) {
                    int code = object.getInt("Code");
                    if (code == 200) {
                        callbackListener.onSuccess(object.get("Data"));
                    } else {
                        MyApplication.hideLoading();
                        String message = object.getString("Message");
                        String errMsg = ErrorMessages.getMessage(code);
                        // onError gets the ErrorMessages text, not the server's Message; the
                        // code-specific handling below runs after it.
                        callbackListener.onError(code, errMsg);
                        switch (code) {
                            case 4206:
                                break;
                            case 4216:
                            case 4217:
                                break;
                            // Clears the stored token and logs out. Which toast appears depends on
                            // the token stored before clearing.
                            case 4123: // 清除本地token
                                // The check is made before clearing, because the clear would
                                // otherwise always make hadToken false.
                                boolean hadToken = !MyApplication.preferences.getString("token","").equals("");
                                // commit() writes the cleared token synchronously before logout
                                // runs.
                                MyApplication.editor.putString("token", "").commit();
                                MyApplication.logout(context);
                                if (!hadToken)
                                        MyApplication.showToast("请先登录或注册账号");
                                else {
                                        MyApplication.showToast("登录状态已过期，请重新登录");
                                }
                                break;
                            case 4142:
                                // If the context is not an Activity, the cast throws, the
                                // exception is caught and no dialog is shown.
                                try {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showBindCardDialog();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                // Only this exact server message opens the order-not-found dialog,
                                // which also closes the Activity.
                                if (TextUtils.equals(message, "GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS")) {
                                    try {
                                        ((Activity) context).runOnUiThread(() -> showOrderNotFoundDialog());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (url.contains("https://api.transit.example/") && code == 400) {
                                    return;
                                } else {
                                    // When the lookup gives the generic unknown-error text, the
                                    // server's Message is appended. For example, "未知错误" with "bad
                                    // id" shows "未知错误: bad id".
                                    MyApplication.showToast(errMsg.equals("未知错误") ? errMsg + ": " + message : errMsg);
                                }
                                break;
                        }
                    }
                }

                // Returning here skips the catch block on every path that parsed successfully.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                MyApplication.hideLoading();
                callbackListener.onError(-3, e.getMessage());
            }
        } else {
            response.close();
            // The HTTP status and reason phrase are read after close(), from the response's
            // metadata.
            callbackListener.onError(response.code(), response.message());
            MyApplication.hideLoading();

            Log.e("UTAG_onFailure", "\nurl:" + url + "\nerr:" + response.code() + "," + response.message());
        }
    }

    // 绑卡提示对话框
    private void showBindCardDialog() {
        // This must run on the UI thread, so handleResponse reaches it only through runOnUiThread.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示")
                .setMessage(context.getString(R.string.bindCardTip1))
                .setPositiveButton("确定", (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showOrderNotFoundDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示")
                    .setMessage("该订单不存在")
                    .setPositiveButton("返回", (dialog, which) -> dismissAndFinish(dialog, which));
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        // The context must be an Activity, because the button also finishes it.
        dialog.dismiss();
        ((Activity)context).finish();
    }

    public interface RequestCallback {
        /**
         * data is whatever the envelope's "Data" holds: a JSONObject, a JSONArray, a primitive or
         * JSONObject.NULL.
         */
        void onSuccess(Object data) throws JSONException;

        void onError(int code, String msg);
    }

    /**
     * A RequestCallback whose failure can be handled as onFailure or as onError.
     */
    public interface ResponseCallback extends RequestCallback {
        @Override
        default void onError(int code, String msg) {
            onFailure(code, msg);
        }

        /**
         * The default body is empty, so a failure is ignored unless onFailure or onError is
         * overridden.
         */
        default void onFailure(int code, String msg) {
        }
    }

    /**
     * This is an inner class, so each result keeps a reference to its HttpRequest. A result
     * returned without any setter reads as code -1 and "success".
     */
    public class ResponseResult {
        private int code = -1;
        private Object data;
        private String message = "success";

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
