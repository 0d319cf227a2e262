/*
 * Shows the about screen and handles app updates: it displays the installed version name, checks a
 * server for a newer build, and downloads and installs the package. A tap on either update label
 * leads to showUpdateDialog. The confirm button calls startDownload, which may first ask for
 * storage permission and resume in onRequestPermissionsResult. Download progress goes through the
 * handler field into downloadDialog. installApk then hands the file to the system installer.
 * Separately, seven quick taps on the logo open a web page in WebViewActivity.
 */
package com.pelvovo.smartmetro.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.FileDownloader;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.customview.DownloadProgressDialog;
import com.pelvovo.smartmetro.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    private TextView checkUpdateButton ;
    private TextView checkTestUpdateButton ;
    private TextView versionText;
    private String downloadVersion;
    private String downloadUrl;
    private DownloadProgressDialog downloadDialog = null;
    private ImageView logoImage;

    /**
     * Uptimes of the last seven logo taps, oldest at index 0; a slot stays 0 until it has been
     * filled by a tap.
     */
    private long[] mHits = new long[7];//代表点击 多少次

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setPaddingBar(findViewById(R.id.statusbar));
        initViews();
    }

    /**
     * Wires the toolbar, the two update labels, the version label and the logo tap counter;
     * onCreate calls it after the layout is set.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);


        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(255, 255, 255, 255));
        }

        // The switch has no cases and the listener returns false, so no toolbar menu click is
        // consumed here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                }
                return false;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        checkUpdateButton = (TextView) findViewById(R.id.tv_check_update) ;
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        checkTestUpdateButton = (TextView) findViewById(R.id.tv_check_update_test) ;
        checkTestUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkTestUpdate();
            }
        });

        versionText = (TextView)findViewById(R.id.tv_version) ;
        versionText.setText("版本 " + MyApplication.getVersionName(this));

        logoImage = (ImageView)findViewById(R.id.imageView);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("" +SystemClock.uptimeMillis()) ;
                //src 源数组
                //srcPos 从源数组复制数据的起始位置
                //dest 目的数组
                //destPos 复制到的位置
                //length 要复制的元素个数
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                System.out.println(Arrays.toString(mHits)) ;
                mHits[mHits.length-1] = SystemClock.uptimeMillis() ;
                // The gesture fires when the tap seven taps back happened within the last 2000 ms;
                // for example, with taps at 1000, 1200, ..., 2200 ms, mHits[0] is 1000 and 1000 >=
                // 2200 - 2000, so the page opens. Before seven taps, mHits[0] is 0 and the test
                // fails once uptime passes 2000 ms.
                if(mHits[0] >= (SystemClock.uptimeMillis()-2000)) {
                    AboutActivity.this.startActivity(
                            new Intent(AboutActivity.this, WebViewActivity.class)
                                    .putExtra("URL", "https://app.metroservice.example/appInfo.html")
                                    .putExtra("hideMenu", true));

                    // A fresh zeroed array means the next opening needs seven new quick taps.
                    mHits = null ;
                    mHits = new long[7] ;
                }
            }
        });
    }

    /**
     * Downloads the package for the given version into the cache directory, showing progress, and
     * installs it on success; without storage permission it saves url and version and returns, and
     * onRequestPermissionsResult calls it again after the user grants.
     */
    public void startDownload(String url,String version){
        // 申请文件读写权限
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12309);
            downloadUrl = url ;
            downloadVersion = version ;
            return ;
        }

        // 初始化弹窗
        downloadDialog = new DownloadProgressDialog(this) ;
        downloadDialog.setCancelable(true);
        downloadDialog.show();
        // Sets the dialog to 0 through the handler before the download starts, so a dialog reused
        // from an earlier attempt does not show old progress.
        Message msg = handler.obtainMessage();
        msg.what = 100;
        msg.obj = 0 ;
        handler.sendMessage(msg);

        // The file is named from the version string, so version "31" is saved as pelvovo31.apk in
        // the app cache directory.
        FileDownloader.getInstance().download(url, getCacheDir()+File.separator, "pelvovo"+version+".apk", new FileDownloader.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                // 下载完成进行相关逻辑操作
                installApk(file);

                Message msg = handler.obtainMessage();
                msg.what = 100;
                msg.obj = 100 ;
                handler.sendMessage(msg);
                downloadDialog.dismiss();
            }

            @Override
            public void onProgress(int progress) {
                // Progress is posted as a message with what 100 instead of being set on the dialog
                // here, and handleMessage applies it on the handler's thread.
                Message msg = handler.obtainMessage();
                msg.what = 100;
                msg.obj = progress ;
                handler.sendMessage(msg);

                // 下载进度回调
                Log.e("UTAG_DOWNLOAD_PROGRESS", progress+"") ;
            }

            @Override
            public void onFailure(String error) {
                downloadDialog.dismiss();
                // 下载异常进行相关提示操作
                MyApplication.showToast("下载失败,请检查网络和存储空间是否正常") ;
            }
        });
    }

    // 更新下载进度弹窗
    Handler handler = new Handler() {
        // The handler is built with no Looper, so it is bound to the thread that creates the
        // activity, the main thread; it applies only messages with what 100, whose obj must be an
        // Integer progress value, and ignores any other message.
        @Override
        public void handleMessage(Message msg) {
            int value;
            if (msg.what == 100) {
                value = (Integer) msg.obj ;
                downloadDialog.setProgress(value);
            }
        }
    };

    /**
     * Answers only request code 12309 from startDownload and looks only at the first result; if
     * that result is a grant, the download is retried with the saved url and version, and
     * otherwise a toast explains that the update cannot be downloaded.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12309) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload(downloadUrl,downloadVersion);
            } else {
                MyApplication.showToast("获取存储权限失败，无法下载更新") ;
            }
        }
    }

    /**
     * Hands the downloaded package to the system installer through an ACTION_VIEW intent with the
     * package-archive MIME type.
     */
    private void installApk(File apkFile) {
        // 安装以下载的apk文件
        Log.e("install", "开始执行安装: " + apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Runs chmod 777 as a separate process so the file in the private cache can be read by the
        // installer; a failure to start that process is only printed and installation still goes
        // ahead.
        String[] command = {"chmod", "777", apkFile.toString()};
        ProcessBuilder builder = new ProcessBuilder(command);
        try {
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // From Android N on, a file URI cannot be passed to another app, so a content URI from the
        // FileProvider with this authority is used together with a read grant; older versions use
        // the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("install", "版本大于 N ，开始使用 fileProvider 进行安装");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(
                    FileProvider.getUriForFile(this, "com.pelvovo.smartmetro.fileprovider", apkFile),
                    "application/vnd.android.package-archive");
        } else {
            Log.e("install", "正常进行安装");
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    /**
     * 弹出消息框
     */
    private void showUpdateDialog(final String url, boolean isForce, String title, String content,final String version){
        // Builds the update prompt from the dialog_update layout with the given title and content;
        // url and version are kept for startDownload when the user confirms.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Dialog) ;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_update,null) ;
        builder.setView(view) ;
        // The dialog cannot be dismissed with back or an outside tap, so the user has to press one
        // of its two buttons.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        final LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_update_no_force) ;
        final TextView version1 = (TextView)view.findViewById(R.id.tv_update_version) ;
        final TextView info1 = (TextView)view.findViewById(R.id.tv_update_info) ;
        version1.setText(title);
        info1.setText(content);


        TextView force = (TextView)view.findViewById(R.id.tv_update_force);
        // Both branches hide the single force button and show the two-button row; they differ only
        // in the left button, which ends the process in the forced case and just closes the dialog
        // otherwise.
        if (isForce == true) {
            force.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            TextView left = (TextView)view.findViewById(R.id.tv_update_cancel) ;
            TextView right = (TextView)view.findViewById(R.id.tv_update) ;
            left.setText("退出");
            // In a forced update, declining terminates the whole process with System.exit(0).
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 退出应用
                    System.exit(0) ;
                }
            });
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 开始下载更新
                    dialog.dismiss();
                    // The dialog is closed before the download begins, because startDownload opens
                    // its own progress dialog.
                    startDownload(url,version);
                }
            });
        }else{
            force.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            TextView left = (TextView)view.findViewById(R.id.tv_update_cancel) ;
            TextView right = (TextView)view.findViewById(R.id.tv_update) ;
            left.setText("忽略");
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 开始下载更新
                    dialog.dismiss();
                    startDownload(url,version);
                }
            });
        }
    }

    /**
     * Opens the non-forced update dialog with fixed test values, with version "3.0.0", without
     * contacting the version service.
     */
    private void checkTestUpdate(){
        showUpdateDialog("http://192.168.1.135:9090/release-3.0.0.apk",false,"test3.0.0","这个是一个测试更新","3.0.0") ;

    }

    /**
     * Posts device type "7", the device id and the current version name to the version service; a
     * newer build opens the update dialog on the UI thread, and otherwise a toast says the app is
     * up to date.
     */
    private void checkUpdate(){
        new HttpRequest(activityContext)
                .url("https://qruserapi.metroservice.example/ucity/push/version")
                .addParam("DeviceType","7")
                .addParam("DeviceNo",MyApplication.getDeviceId(this))
                .addParam("Version", MyApplication.getVersionName(this))
                .callback(new HttpRequest.ResponseCallback() {
                    // Request errors are ignored, so a failed check shows nothing to the user.
                    @Override
                    public void onError(int code, String error) {
                    }

                    @Override
                    public void onSuccess(Object data) {
                        JSONObject jsonObject = (JSONObject)data ;
                        try {
                            // InsideVersion is compared with the installed version code; for
                            // example, a server value of 31 against a local 30 offers the update,
                            // while 30 or lower shows the up-to-date toast.
                            final int fakeVersionCode = jsonObject.getInt("InsideVersion") ;
                            if (fakeVersionCode > MyApplication.getVersionCode(AboutActivity.this)) {
                                final String url = jsonObject.getString("DownloadUrl");
                                final String version = jsonObject.getString("Version");
                                final String memo = jsonObject.getString("Memo");

                                AboutActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The server's Version string becomes the dialog title,
                                        // and the InsideVersion number as text is passed as the
                                        // version that names the downloaded file.
                                        showUpdateDialog(url, false, version, memo, fakeVersionCode + "");

                                    }
                                });
                            }else{
                                MyApplication.showToast("您当前已是最新版本");
                            }
                        } catch (JSONException ex){
                            ex.printStackTrace();
                            // A response that is missing any of the expected keys, or that has the
                            // wrong type for one, ends here with a retry toast instead of a
                            // dialog.
                            MyApplication.showToast("检查更新失败，请稍后重试");
                        }
                    }
                }).post() ;
    }
}
