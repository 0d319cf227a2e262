/*
 * Hosts one web page in an activity with a toolbar, a progress bar and a title view, and exposes
 * native functions to that page under the JavaScript name "ucityApp". onCreate sets up the toolbar
 * and then calls initWebView, which checks login, installs the page and Chrome clients, configures
 * settings and registers the bridge. It then either loads the bundled error page when offline or
 * calls loadInitialUrl. Bridge methods run off the UI thread, so those that touch views post their
 * work back to it, and results reach the page through invokeJsCallback. Shared state links these
 * paths: the custom-title flag and text, hideMenu (checked after each page finishes), and the
 * bank-card timing fields used by bindBankCard.
 */
package com.pelvovo.smartmetro.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.analytics.android.api.BrowseEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.keyboard.KeyboardResizeHelper;
import com.pelvovo.smartmetro.http.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    /**
     * Request code for the image chooser; openImageChooser starts with it and onActivityResult
     * matches it to complete the pending file callback.
     */
    private static int imageChooserRequestCode = 10086;
    /**
     * Compared in onActivityResult, where its branch fills filePathCallback the same way as the
     * image branch.
     */
    private static int fileChooserRequestCode = 10010;
    /**
     * Bundled asset page used for load errors, for offline startup and as the fallback when no URL
     * is supplied; goBackOrReload and onPageFinished compare against it.
     */
    private static String errorPageUrl = "file:///android_asset/err.html";
    /**
     * Pending WebView file callback, held from onShowFileChooser until onActivityResult delivers
     * the chosen URIs and then nulls it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Starts as the error page URL in initWebView and is replaced by the intent's URL in
     * loadInitialUrl, so the last branch there falls back to the error page.
     */
    private String currentUrl;               //the real loaded url
    /**
     * Also set by initWebView when the intent carries a non-empty "title" extra; while true,
     * onReceivedTitle shows customTitle instead of the page's own title.
     */
    private boolean customTitleSet = false;  //set when the page calls "setTitle", reset by "clearTitle"

    private TextView titleTextView;
    private String customTitle = "";
    /**
     * Options menu captured in onCreateOptionsMenu; it stays null until then, which is why the
     * hide and show helpers return early on null.
     */
    private Menu menu;
    /**
     * Read from the "hideMenu" extra and forced true for inline HTML or a missing URL;
     * onPageFinished hides all menu items while it is true.
     */
    private boolean hideMenu = false;
    /**
     * Records the most recent URL that shouldOverrideUrlLoading left for the WebView to load
     * itself.
     */
    private String lastUrl = "";
    /**
     * True on KITKAT and below; injectJavascriptBridge then uses loadUrl instead of
     * evaluateJavascript.
     */
    final boolean isLegacyWebView = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    /**
     * Set when there was no network at startup, so goBackOrReload can retry the initial load from
     * an error page that has no history.
     */
    private boolean networkUnavailable = false;
    /**
     * Bridge script text, read from assets on the first injection and reused afterwards.
     */
    private String bridgeScript;
    /**
     * Start of the bank-card bind timing in milliseconds; -1 means no timing is running, and
     * bindBankCard acts on responses only while it is positive.
     */
    private Long startTimeMillis = -1L;
    /**
     * Card code sent as "CardCode" by bindBankCard; initWebView starts the timer only when the
     * extra is present.
     */
    private String bankCode = "";
    /**
     * Number of delayed re-sends already scheduled by bindBankCard after unsuccessful check
     * results.
     */
    private int retryCount = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Toolbar setup must run first: it finds titleTextView, which the WebView title callbacks
        // and the bridge's setTitle write to.
        setupToolbar();
        initWebView();
    }

    /**
     * @Description:  设置Toolbar
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_tool_bar);
        CoordinatorLayout contentLayout = (CoordinatorLayout)findViewById(R.id.my_coordinator_layout);
        // Pushes the content below the status bar by its height; the cast requires the coordinator
        // layout to sit inside a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        params.topMargin = getStatusBarHeight();
        contentLayout.setLayoutParams(params);

        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(0);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_close_material_666);//替换默认返回图标
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button finishes with result code 1000, which differs from RESULT_OK
                // (-1) and RESULT_CANCELED (0), so the caller can tell it apart.
                setResult(1000);
                finish();
            }
        });


        //配置自定义按钮
        toolbar.inflateMenu(R.menu.menu_main);
        //监听设置item的点击事件
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items map to share, back-or-reload, copy the URL and open the URL in another
                // app; the last two act on whatever page is currently shown.
                switch (item.getItemId()){
                    case R.id.action_one:
                        shareUrl();
                        break;
                    case R.id.action_two:
                        goBackOrReload();
                        break;
                    case R.id.action_three:
                        copyToClipboard(webView.getUrl(),activityContext);
                        break;
                    case R.id.action_four:
                        openExternalLink(webView.getUrl());
                        break;
                }
                // Reports the click as not consumed, after the chosen action has already run.
                return false;
            }
        });
        // Title view written by setTitleText; it must be found before any page title arrives.
        titleTextView = (TextView)findViewById(R.id.ab_text);
    }

    /* 打开外部链接 */
    public void openExternalLink(String url) {
        // A null or empty URL does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = null;
        try {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no app handles ACTION_VIEW for the URI, the exception is printed and nothing else
            // happens.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * From the error page, go back in history if there is any; with no history, retry
     * loadInitialUrl only when the page was shown because the network was down at startup. Any
     * other page is reloaded. Example: offline start, error page, no history, flag true, so the
     * intent's URL is loaded again.
     */
    private void goBackOrReload() {
        if (TextUtils.equals(webView.getUrl(), errorPageUrl)) {
            if (webView.canGoBack()) { webView.goBack(); }
            else if (networkUnavailable) { loadInitialUrl(); }
        } else { webView.reload(); }
    }

    /**
     * @Description: 兼容透明导航栏
     */
    @Override
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's "status_bar_height" dimension by name; an id of 0 means it does
        // not exist, and the method returns 0.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }
        return result;
    }

    /**
     * 复制url到粘贴板
     *
     * @param text 要复制的文本内容
     */
    public void copyToClipboard(String text, Context context) {
        // Copies the text with an empty label and confirms with a short toast.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        //创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("", text);
        clipboardManager.setPrimaryClip(mClipData);
        Toast.makeText(context, "已经复制到粘贴板！", Toast.LENGTH_SHORT).show();
    }
    /**
     * 分享出去
     */
    public void shareUrl() {
        // Sends the page title as subject and chooser title and the page URL as body text.
        Intent intent = new Intent().setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        startActivity(Intent.createChooser(intent, webView.getTitle()));
    }



    public void initWebView() {
        Intent intent = getIntent();
        // Login gate: without a token the login screen starts and the method returns before
        // webView is assigned, so webView stays null in this instance; onKeyDown checks for that.
        if (intent.getBooleanExtra("needLogin", false)) {
            if (TextUtils.isEmpty(MyApplication.token)) {
                MyApplication.startLogin(activityContext);
                return;
            }
        }

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.ab_progress_bar);

        //进度条颜色设置
        progressBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        // Page client: sends failed main loads to the error page, hands special URL schemes to
        // other apps and sets menu visibility after each page.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // On M and later the request-based overload below handles errors, so this one acts
                // only on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                webView.loadUrl(errorPageUrl);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; a failing image or script leaves the
                // current page as it is.
                if (request.isForMainFrame()) {
                    webView.loadUrl(errorPageUrl);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("intent://")) {
                        try {
                            Intent intent;
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (activityContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0){
                                startActivityIfNeeded(intent, -1);
                            }
                            return true;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    // URLs starting with any of these four prefixes go to the system as
                    // ACTION_VIEW in a new task. A launch failure is printed and the URL is still
                    // consumed, so the WebView never tries to load these schemes.
                    if (url.startsWith("alipays") || url.startsWith("alipay") || url.startsWith("ucityApp") || url.startsWith("tel")) {
                        try {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    // lastUrl is updated only for URLs that the WebView goes on to load itself.
                    lastUrl = url;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The default returns false, so the WebView loads the URL in place.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Menu visibility is recalculated after every page, so leaving the error page
                // restores the menu unless hideMenu is set.
                if (TextUtils.equals(url, errorPageUrl) || hideMenu) {
                    hideMenuItems();
                } else {
                    showMenuItems();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                /*Update the progress bar according to the loading progress*/

                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);

                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Stores the callback for onActivityResult and always offers an image picker,
                // whatever fileChooserParams asks for. Returning true promises the WebView that
                // the callback will be invoked later.
                WebViewActivity.this.filePathCallback = filePathCallback;
                openImageChooser();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert as a native dialog; result.confirm() on the button
                // releases the page's blocked alert call.
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.show();
                return true;
            }


            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A custom title always wins. Otherwise the page title is shown unless it matches
                // the web URL pattern (for example when a page reports its address as title), in
                // which case the previous title stays.
                if (customTitleSet) {
                    setTitleText(customTitle);
                } else {
                    if (!Patterns.WEB_URL.matcher(title).matches()) {     //避免显示网址为标题
                        setTitleText(title);
                    }
                }
            }
        });

        // Private preference file that backs the bridge's saveObj and getObj.
        final SharedPreferences prefs = getSharedPreferences("WebViewData", Context.MODE_PRIVATE);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is required by the "ucityApp" bridge and by the injected bridge script.
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages may not load HTTP subresources on Lollipop and later.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);

        // Settings apply in order, so these later values win: zoom support off and built-in zoom
        // on, with on-screen zoom controls still hidden.
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort (true);
        // Text zoom is fixed at 100 percent, so the system font scale does not resize page text.
        webSettings.setTextZoom(100);

        // 在user agent中添加app的信息
        String ua = webSettings.getUserAgentString();
        // Appends the app tag to the user agent; for a version code of 42 the string ends with "
        // smartmetro/42".
        webSettings.setUserAgentString(ua + " smartmetro/" + Util.getVersionCode(activityContext));
        webView.setInitialScale(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is enabled only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webSettings.setAppCacheEnabled(true);

        // Bridge object registered as "ucityApp": each @JavascriptInterface method is callable
        // from page JavaScript. The WebView calls them on a background thread, which is why
        // methods that touch views post to webView or use runOnUiThread.
        Object javascriptBridge = new Object() {

            @JavascriptInterface
            public void finish() {
                // Lets the page close the activity with RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED);
                closeActivity();
            }

            @JavascriptInterface
            public void onBindBankCardSuccess() {
                // bindBankCard shows a ProgressDialog, so it must run on the UI thread.
                runOnUiThread(() -> bindBankCard());
            }

            @JavascriptInterface
            public String getDevicesInformation() throws JSONException {
                String deviceInfoStr = Util.getDevicesInformations(activityContext);
                return deviceInfoStr;

            }
            @JavascriptInterface
            public void saveObj(String key, String value) {
                // commit() writes synchronously before returning to the page; all values are
                // stored as strings.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                editor.commit();
            }

            @JavascriptInterface
            public String getObj(String key) {
                // A missing key returns "" rather than null.
                String result = prefs.getString(key, "");
                return result;
            }

            @JavascriptInterface
            public String getIntent(String key) {
                // Returns a string extra of the intent this activity was started with, or null
                // when the extra is absent.
                String result = intent.getStringExtra(key);
                return result;
            }

            @JavascriptInterface
            public String getToken() {
                // Reads the stored token, giving "" when none is saved.
                String token = MyApplication.sharedPreferences.getString("token", "");
                return token;
            }

            @JavascriptInterface
            public boolean canGoback() {
                // canGoBack must run on the UI thread, so it is wrapped in a FutureTask posted
                // there while the bridge thread blocks on get(); interruption or failure reports
                // false.
                FutureTask<Boolean> task = new FutureTask<>(() -> webView.canGoBack());
                runOnUiThread(task);
                try {
                    return task.get();
                } catch (InterruptedException | ExecutionException e) {
                    return false;
                }
            }

            @JavascriptInterface
            public void goError() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(errorPageUrl);
                    }
                });
            }

            @JavascriptInterface
            public void goLogin(String jscallback) { //授权登录回调
                // Request code 422 is matched in onActivityResult; with RESULT_OK the activity is
                // recreated.
                Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                startActivityForResult(intent, 422);
            }

            @JavascriptInterface
            public void goLogin() { //上海卡支付回调
                Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
                startActivityForResult(intent, 422);
            }

            @JavascriptInterface
            public void getUserInfo(final String callbackName) {
                // Order: no login token returns ""; otherwise cached user JSON is returned;
                // otherwise the profile is fetched with the token, cached and returned, and a
                // failed fetch returns "". The callback name is used as a JavaScript expression by
                // invokeJsCallback.
                JSONObject userJson = MyApplication.cache.getJson("user_info_data");
                if(TextUtils.isEmpty(MyApplication.token)) {
                    invokeJsCallback(callbackName, "");
                } else {
                    if (null != userJson) {
                        invokeJsCallback(callbackName, userJson.toString());
                    } else {
                        new HttpRequest(activityContext).setUrl("https://user.service.example/ucity/user/person/profile").withToken().setCallback(new HttpRequest.ResponseCallback() {
                            @Override
                            public void onFailure(int errorCode, String errorMsg) { invokeJsCallback(callbackName, ""); }

                            @Override
                            public void onSuccess(Object data) {
                                JSONObject json = (JSONObject) data;
                                MyApplication.cache.putJson("user_info_data", json);
                                invokeJsCallback(callbackName, json.toString());
                            }
                        }).send();
                    }
                }
            }
            /*动态设置标题*/
            @JavascriptInterface
            public void setTitle(final String title) {
                // Sets both the flag and the text so later onReceivedTitle calls keep this title
                // over the page's own.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        customTitleSet = true;
                        customTitle = title;
                        setTitleText(title);
                    }
                });
            }

            /*打开新的新的Activity*/
            @JavascriptInterface
            public void openAsNewWebpage(String title, String url, boolean hideTitle) {
                // Opens another instance of this activity; the hideTitle argument is stored as the
                // "hideMenu" extra, so in the new instance it hides the menu items.
                Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("title", title);
                intent.putExtra("hideMenu", hideTitle);
                startActivity(intent);
            }

            @JavascriptInterface
            public void clearTitle() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Turns off the custom title and shows the WebView's current title right
                        // away.
                        customTitleSet = false;
                        setTitleText(webView.getTitle());
                    }
                });
            }

            @JavascriptInterface
            public void config() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Lets the page request injection of the bundled bridge script.
                        injectJavascriptBridge();
                    }
                });
            }

            @JavascriptInterface
            public void reloadWebview() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same action as the toolbar's reload item.
                        goBackOrReload();
                    }
                });
            }

            @JavascriptInterface
            public void agreeMetro(String _channelStr) {
                // Posted because handleAgreement reads webView.getUrl(), which must run on the UI
                // thread.
                webView.post(() -> handleAgreement(_channelStr));
            }
            /*
             * 处理支付渠道授权逻辑
             */
            private void handleAgreement(String _channelStr) {
                String jiaoTongHeChongZhi = "https://static-pages.example/static/Empower.html";

                // Acts only when the current page's address starts with the authorization page
                // address; otherwise the call is ignored.
                if (webView.getUrl().startsWith(jiaoTongHeChongZhi)) {   //必须是在授权登录页面
                    try {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant, which leads to the "channel does not exist" dialog and then
                        // finish.
                        ChannelType channelType = Enum.valueOf(ChannelType.class, _channelStr);
                        // The first case registers the channel with the server and finishes only
                        // on success; the two other named cases finish with RESULT_OK at once; any
                        // other constant does nothing.
                        switch (ChannelType.valueOf(_channelStr)) {
                            case 上海地铁:
                                new HttpRequest(WebViewActivity.this).setUrl("https://account.service.example/ucity/user/thirdparty/open")
                                        .addHeader("UCITY_USER_TOKEN", MyApplication.token)
                                        .addParam("Channel", channelType.getChannelId())
                                        .sendWith(new HttpRequest.ResponseCallback() {
                                            @Override
                                            public void onFailure(int errorCode, String errorMsg) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new AlertDialog.Builder(activityContext)
                                                                .setTitle("提示")
                                                                .setMessage(errorMsg + "(" + errorCode + ")")
                                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .create().show();
                                                    }
                                                });
                                                setResult(Activity.RESULT_CANCELED);
                                            }
                                            @Override
                                            public void onSuccess(Object data) {
                                                try {
                                                    JSONObject json = (JSONObject) data;
                                                    switch (channelType) {
                                                        case 上海地铁:
                                                            // Saves RelationId under "SH_RelationId" plus the
                                                            // device Guid; with Guid "abc" the key is
                                                            // "SH_RelationIdabc". A response without RelationId
                                                            // throws JSONException, which is printed, and the
                                                            // activity stays open.
                                                            String RelationId = json.getString("RelationId");
                                                            String guidTemp = MyApplication.sharedPreferences.getString("Guid", "");        //本机Guid
                                                            MyApplication.editor.putString("SH_RelationId" + guidTemp, RelationId).apply();

                                                            setResult(Activity.RESULT_OK);
                                                            WebViewActivity.this.finish();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                break;
                            case 合肥地铁:
                                setResult(Activity.RESULT_OK);
                                WebViewActivity.this.finish();
                                break;
                            case 温州地铁:
                                setResult(Activity.RESULT_OK);
                                WebViewActivity.this.finish();
                                break;
                            default:
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        builder.setTitle("提示").setMessage("该渠道不存在!").setPositiveButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                WebViewActivity.this.finish();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        };

        // Name under which page scripts reach the bridge; the same word is one of the scheme
        // prefixes handed to other apps in shouldOverrideUrlLoading.
        webView.addJavascriptInterface(javascriptBridge, "ucityApp");

        // The default makes the last branch of loadInitialUrl fall back to the error page when the
        // intent supplies nothing to load.
        currentUrl = errorPageUrl;
        // Offline at startup: shows the error page and sets the flag that lets goBackOrReload
        // retry the initial load.
        if (!NetworkUtil.isNetworkAvailable(activityContext)) {
            webView.loadUrl(errorPageUrl);
            networkUnavailable = true;
        } else {
            loadInitialUrl();
        }

        // Because the title extra sets customTitleSet, it takes precedence over the titles that
        // pages report later.
        if (!TextUtils.isEmpty(intent.getStringExtra("title"))) {
            customTitleSet = true;
            customTitle = intent.getStringExtra("title");
        }

        // getStringExtra returns null when the extra is absent, so timing starts only when a card
        // code was passed.
        bankCode = intent.getStringExtra("bankCode");
        if (bankCode != null) {
            Date old = new Date();
            startTimeMillis = old.getTime();
        }

        KeyboardResizeHelper.install(this).register();

    }

    //Load the url which was passed to this activity either by URL or htmlData.
    private void loadInitialUrl() {
        // Source priority: the "URL" extra, then the "htmlData" extra, then the "url" query
        // parameter of the intent's data URI, and otherwise currentUrl. The inline-HTML and
        // fallback branches force hideMenu, overriding the extra.
        Intent intent = getIntent();
        hideMenu = intent.getBooleanExtra("hideMenu", false);
        String htmlData = intent.getStringExtra("htmlData");
        if (!TextUtils.isEmpty(intent.getStringExtra("URL"))) {
            currentUrl = intent.getStringExtra("URL");
            webView.loadUrl(currentUrl);
        } else if (htmlData != null) {
            // Inline HTML is loaded as UTF-8 text/html, and currentUrl keeps its previous value.
            webView.loadData(htmlData, "text/html", "UTF-8");
            hideMenu = true;
        } else if( intent.getData() != null && !TextUtils.isEmpty(intent.getData().getQueryParameter("url"))) {
            currentUrl = intent.getData().getQueryParameter("url");
            webView.loadUrl(currentUrl);
        } else {
            hideMenu = true;
            webView.loadUrl(currentUrl);
        }
        // Shows the items at once when allowed; onPageFinished sets them again when the page
        // completes.
        if (!hideMenu) { showMenuItems(); }
    }


    /**
     * Picks the bind-check endpoint from the channel cached under "tmp_bind_card_channel". Channel
     * "102" uses the itps endpoint with the token stored under "nbwzitpstoken" plus the Guid; any
     * other value uses the user endpoint with the login token. Both send the card code, and
     * responses are handled on the UI thread.
     */
    private void bindBankCard() {
        final ProgressDialog progressDialog = ProgressDialog.show(activityContext, "", "确认中...");
        String tp = MyApplication.cache.getString("tmp_bind_card_channel");
        String guid = MyApplication.sharedPreferences.getString("Guid", null);
        String itpsToken = MyApplication.sharedPreferences.getString("nbwzitpstoken" + guid, null);

        HttpRequest request = null;
        if (TextUtils.equals(tp, "102")) {
            request = new HttpRequest(activityContext).setUrl("http://203.0.113.10:10240/itps/api/sdk/user/tp/102/can/bind/card").addHeader("itps_token", itpsToken);
        } else {
            request = new HttpRequest(activityContext).setUrl("https://user.service.example/ucity/user/can/bind/card/").withToken();
        }

        final HttpRequest finalRequest = request;
        request.addParam("CardCode", bankCode)
                .setCallback(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        // A transport failure only dismisses the progress dialog; no retry is
                        // made.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final Object data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject respond = (JSONObject) data;
                                    // Extension 13 counts as success: the cached channel is
                                    // cleared, the duration goes to analytics, timing stops and
                                    // the activity closes with RESULT_OK. Any other value retries
                                    // after one second on a new thread, re-sending the same
                                    // request with this callback. Retries happen while retryCount
                                    // is 0 to 3, so at most four re-sends (five requests) occur
                                    // before failure is reported.
                                    int extension = respond.getInt("Extension");
                                    if (extension == 13 && startTimeMillis > 0L) {
                                        MyApplication.cache.remove("tmp_bind_card_channel");
                                        Toast.makeText(activityContext, "绑定银行卡成功", Toast.LENGTH_SHORT).show();
                                        JAnalyticsInterface.onEvent(activityContext, new BrowseEvent("bind_card", "绑卡成功",
                                                "绑卡", getElapsedSeconds().floatValue()));
                                        startTimeMillis = -1L;
                                        setResult(Activity.RESULT_OK);
                                        progressDialog.cancel();
                                        closeActivity();
                                    } else if (startTimeMillis > 0L) {
                                        //绑定失败
                                        if (retryCount > 3) {
                                            progressDialog.cancel();
                                            Toast.makeText(activityContext, "绑定银行卡失败", Toast.LENGTH_SHORT).show();
                                            JAnalyticsInterface.onEvent(activityContext, new BrowseEvent("bind_card", "绑卡失败",
                                                    "绑卡", getElapsedSeconds().floatValue()));
                                            startTimeMillis = -1L;
                                            closeActivity();
                                        } else {
                                            new Thread(() -> retryRequest(finalRequest)).start();
                                            retryCount++;
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            private void retryRequest(HttpRequest request) {
                                try {
                                    Thread.sleep(1000);
                                    request.send();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).send();
    }

    private Float getElapsedSeconds() {
        Date now = new Date();
        // Subtraction runs before concatenation, so the elapsed milliseconds become a string and
        // are parsed back; for 2500 ms this returns 2.5.
        return Float.parseFloat(now.getTime() - startTimeMillis + "") / 1000f;
    }

    private void injectJavascriptBridge() {
        // The script is read once and cached; if the read gave "", the next call tries again.
        if (TextUtils.isEmpty(bridgeScript)) {
            bridgeScript = readBridgeScript();
        }
        if (isLegacyWebView) {
            // On legacy WebViews the script text goes through loadUrl and no result comes back;
            // newer ones use evaluateJavascript and log the returned value.
            webView.loadUrl(bridgeScript);
        } else {
            webView.evaluateJavascript(bridgeScript, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    logJsResult((String) value);
                }

                public void logJsResult(String value) {
                    Log.e("initWebViewJavascript", "value = " + value);
                }
            });
        }
    }

    private String readBridgeScript() {
        String bridgeScript = "";
        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new InputStreamReader(getAssets().open("JavascriptBridge.js"), "UTF-8"));
            String line = "";
            // readLine strips line terminators and the lines are joined with no separator, so the
            // asset must stay valid as a single line, for example with no // comments.
            while ((line = bf.readLine()) != null) {
                bridgeScript += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed in finally; after an IOException the text read so far, possibly
            // "", is returned.
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bridgeScript;
    }

    /**
     * jsCallback is placed unquoted, so callers pass a function name or expression. Backslashes
     * are doubled before quotes are escaped, so added backslashes are not doubled again: a'b\c
     * becomes a\'b\\c. A null message reaches the page as the string 'null'.
     */
    public void invokeJsCallback(String jsCallback, String jsonMessage) {
        // escape the message so it stays inside the single-quoted JS string
        String escapedMessage = jsonMessage == null ? null : jsonMessage.replace("\\", "\\\\").replace("'", "\\'");
        final String js = "javascript:(function() { var callback = " + jsCallback + ";callback('" + escapedMessage + "');})()";
        // Posted because callers run on bridge or network threads, and loadUrl must run on the UI
        // thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    public void setTitleText(String text) {
        titleTextView.setText(text);
        // Titles longer than 18 characters get 16sp text on up to two lines; shorter ones get 20sp
        // on one line.
        int length = text.length();
        if (length > 18) {
            titleTextView.setTextSize(16f);
            titleTextView.setMaxLines(2);
        } else {
            titleTextView.setTextSize(20f);
            titleTextView.setMaxLines(1);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu for later show and hide calls, and inflates the web-view items only when
        // hideMenu is false at this point.
        this.menu = menu;
        if (!hideMenu) {
            getMenuInflater().inflate(R.menu.menu_webview, menu);
        }
        return true;
    }

    private void closeActivity() {
        finish();
    }

    private void hideMenuItems() {
        // Before the options menu exists there is nothing to hide, so the call does nothing.
        if (this.menu == null) { return; }
        for (int i = 0; i < this.menu.size(); i++) {
            this.menu.getItem(i).setVisible(false);
        }
    }

    private void showMenuItems() {
        if (this.menu == null) { return; }
        for (int i = 0; i < this.menu.size(); i++) {
            this.menu.getItem(i).setVisible(true);
        }
    }

    private void openImageChooser() {
        // Asks for openable image content through a system chooser; onActivityResult matches the
        // image request code.
        Intent takePictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
        takePictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
        takePictureIntent.setType("image/*");

        Intent intentChooser = Intent.createChooser(takePictureIntent, "Image Chooser");
        startActivityForResult(intentChooser, imageChooserRequestCode);
    }

    /**
     * 重写WebView的返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks web history first; when there is no history, or webView was never assigned
        // because of the login gate, the default back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home item finishes the activity, and the event is still passed to super.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Builds the result from ClipData items (multiple picks) and then lets a single data URI
        // replace them. Cancel or missing data delivers null, which tells the WebView no file was
        // chosen, and the callback is cleared after this single delivery.
        if (requestCode == imageChooserRequestCode) {
            if (null == filePathCallback) {
                return;
            }

            Uri[] results = null;
            if (resultCode == RESULT_OK && null != data) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (requestCode == fileChooserRequestCode) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && null != data) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (requestCode == 422 && resultCode == RESULT_OK) {
            // Logged in (needLogin or the page's goLogin): the page opens again with the token.
            recreate();
        }
    }
}
