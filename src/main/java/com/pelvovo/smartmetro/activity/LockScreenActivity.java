/*
 * Shows a full-screen activity over the keyguard with a clock, animated arrows and a scannable QR
 * code taken from a cached batch. showNextQrCode picks the first unexpired entry from the cache,
 * using a stored offset between server time and device time, and calls fetchQrCode when the cache
 * has no offset or few entries remain. fetchQrCode replaces that cache and draws a code itself. A
 * static broadcast receiver, registered by the first instance and released in its onDestroy,
 * redraws the clock and re-picks the code. The refreshing flag ties the refresh button's spin to
 * whichever of these paths ends the lookup.
 */
package com.pelvovo.smartmetro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.BaseActivity.SlidingLayout;
import com.pelvovo.smartmetro.BroadcastReceiver.LockScreenReceiver;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.Util.qrcode.QrCodeEncoder;
import com.pelvovo.smartmetro.Util.DateUtil;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ResponseChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LockScreenActivity extends Activity {

    private ImageView arrow0;
    private ImageView arrow1;
    private ImageView arrow2;
    private TextView timeView, dateView;
    private ImageView qrCodeImage, refreshQrImage;
    private LinearLayout refreshLayout;
    /**
     * True from a refresh tap until a code is drawn, a fetch answers or fails, or showNextQrCode
     * exits early.
     */
    private boolean refreshing = false;
    private Window window;
    /**
     * Static, so one receiver is shared by all instances; being an inner instance, it redraws the
     * views of the activity that created it.
     */
    private static QrLockCodeBroadcastReceiver qrRefreshReceiver;
    /**
     * Static time of the last broadcast-driven lookup, shared by all instances so lookups run at
     * most once per second.
     */
    private static long lastRefreshTime;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the closing instance,
     * so an older screen's teardown does not clear a newer one.
     */
    public static Activity currentActivity;
    /**
     * True only on the instance that registered qrRefreshReceiver, so only that instance
     * unregisters it.
     */
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        currentActivity = this;

        window = getWindow();
        // Lets the window show over the lock screen and asks for the keyguard to be dismissed.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // 隐藏虚拟按键
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // 保持全屏状态
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // 判断是否支持过度滑动
        if (isSlidingEnabled()) {
            // Attached only when isSlidingEnabled returns true, which subclasses may override to
            // return false.
            SlidingLayout slidingLayout = new SlidingLayout(this);
            slidingLayout.attachToActivity(this);
        }
        // Stays true for this activity's lifetime; onDestroy sets it back to false.
        LockScreenReceiver.suppressLockScreen = true;
        Log.e("创建", "1");

        // Through setBrightness, 255 becomes a window brightness of 1.0, the maximum.
        setBrightness(255);
        initViews();
    }

    private void initViews() {
        arrow0 = (ImageView) findViewById(R.id.img_arrow0);
        // The arrow images must hold AnimationDrawables, or these casts throw; each animation is
        // started here.
        AnimationDrawable arrow0Anim = (AnimationDrawable) arrow0.getDrawable();
        arrow0Anim.start();
        arrow1 = (ImageView) findViewById(R.id.img_arrow1);
        AnimationDrawable arrow1Anim = (AnimationDrawable) arrow1.getDrawable();
        arrow1Anim.start();
        arrow2 = (ImageView) findViewById(R.id.img_arrow2);
        AnimationDrawable arrow2Anim = (AnimationDrawable) arrow2.getDrawable();
        arrow2Anim.start();
        timeView = (TextView) findViewById(R.id.tv_time);
        dateView = (TextView) findViewById(R.id.tv_date);
        updateDateTime();
        qrCodeImage = (ImageView) findViewById(R.id.img_qrcode);
        refreshQrImage = (ImageView) findViewById(R.id.img_refresh_qrcode);
        refreshLayout = (LinearLayout) findViewById(R.id.ll_refresh_qrcode);
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(LockScreenActivity.this, R.animator.anim_round_rotate);
                LinearInterpolator lir = new LinearInterpolator();
                animation.setInterpolator(lir);
                if (animation != null) {
                    // While refreshing is true, further taps neither restart the spin nor trigger
                    // another lookup. showQrCode, the fetch callbacks and the early exits of
                    // showNextQrCode set it back to false.
                    if (!refreshing) {
                        refreshing = true;
                        refreshQrImage.startAnimation(animation);
                        showNextQrCode();
                    }
                }
            }
        });
        // A second instance created while the first is alive reuses the existing receiver and
        // leaves its own receiverRegistered false.
        if (qrRefreshReceiver == null) {
            qrRefreshReceiver = new QrLockCodeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.ucity.action.qrrefresh");
            registerReceiver(qrRefreshReceiver, filter);
            receiverRegistered = true;
        }
        // Draws a cached code at once, or starts a fetch when there is no cached offset.
        showNextQrCode();
    }

    private void updateDateTime() {
        timeView.setText(DateUtil.formatTimeText(DateUtil.currentTimeMillis() + ""));
        dateView.setText(DateUtil.currentDate() + " " + DateUtil.currentWeekday());
    }

    /**
     * With no stored token, only the refresh spin stops. With no cached time offset, a batch is fetched.
     * Otherwise the first entry whose TimeInvalid lies after server-adjusted now is shown.
     * remainingCount assumes the list is ordered by expiry.
     */
    private void showNextQrCode() {
        String userToken= MyApplication.userInfoPrefs.getString("token","") ;
        if(userToken.equals("")) { stopRefreshSpin(); return; }
        String firstValue = MyApplication.cacheManager.getString("QR_TIME_DIFFERENCE");
        if(firstValue == null){
            fetchQrCode();
            return;
        }
        JSONArray qrDataList = MyApplication.cacheManager.getJsonArray("QR_DATA_LIST");
        if(qrDataList == null){
            stopRefreshSpin();
            return;
        }
        long timeDiff = 0;
        // 剩余可用二维码数量，未找到有效二维码时为0
        int remainingCount = 0;
        // The offset is in milliseconds; a non-numeric value stops the spin and leaves the current
        // code on screen.
        try {
            timeDiff = Long.parseLong(MyApplication.cacheManager.getString("QR_TIME_DIFFERENCE"));
        } catch (Exception ex) {
            stopRefreshSpin();
            return;
        }
        // Example: if the server was 5000 ms ahead at fetch time, an entry counts as valid only
        // when TimeInvalid exceeds the device clock plus 5000. An entry that fails to parse is
        // logged and skipped.
        for (int i = 0; i < qrDataList.length(); i++) {
            try {
                JSONObject qrData = (JSONObject) qrDataList.get(i);
                long invalidTime = DateUtil.parseTime(qrData.getString("TimeInvalid"));
                if (invalidTime > DateUtil.currentTimeMillis() + timeDiff) {
                    showQrCode(qrData.getString("Content"));
                    remainingCount = qrDataList.length() - i;
                    Log.e("dealQrData", invalidTime + "     " + remainingCount + "   " + qrDataList.length() );
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Two or fewer entries left, or none valid, starts a new batch: with 10 entries and the
        // first valid at index 8, remainingCount is 10 - 8 = 2 and a fetch follows.
        if (remainingCount <= 2) {
            fetchQrCode();
        }
    }

    /**
     * Used on exits where no code will be drawn; unlike showQrCode, it stops the spin at once
     * instead of after a delay.
     */
    private void stopRefreshSpin() {
        refreshing = false;
        refreshQrImage.clearAnimation();
    }

    private void showQrCode(String qrcontent) {
        Log.e("显示二维码", qrcontent);
        // refreshing is cleared at once so new taps work again, while the spin is stopped a second
        // later.
        if (refreshing) {
            refreshing = false;
            //中断动画时  清除动画  不然旋转不会停止
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshQrImage.clearAnimation();
                }
            },1000);
        }
        // Empty content still yields a bitmap, encoding a fixed fallback address instead.
        if (TextUtils.isEmpty(qrcontent)) qrcontent = "https://www.transit-app.example/";
        //生成二维码
        Bitmap bitmapQR = QrCodeEncoder.createQrCodeBitmap(qrcontent, Util.convertDpToPixel(170, this), "UTF-8", "L", "2", 0xff3f4a69, 0xfff1f5f8, null, null, 0.0f);
        qrCodeImage.setImageBitmap(bitmapQR);

    }

    private void fetchQrCode(){
        // Base parameters come from ResponseChecker.itpsParams; the channel order is added to the
        // body.
        RequestParams params = ResponseChecker.itpsParams("https://qr.transit-app.example/itps/api/qr/build");
        params.addBodyParameter("ChannelOrder", "12");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("onSuccess", params.getUri() + "  " + result);
                // The spin is released before parsing, so any reply, even one whose Code is not
                // 200, ends the refresh.
                if (refreshing) {
                    refreshing = false;
                    //中断动画时  清除动画  不然旋转不会停止
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshQrImage.clearAnimation();
                        }
                    },1000);
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int status = json.getInt("Code");
                    // A Code other than 200 leaves the cached offset and list as they were.
                    if (status != 200) return;
                    JSONObject data = json.getJSONObject("Data");
                    // The offset is the server's build start minus the device clock: a server at
                    // 12:00:05 against a device at 12:00:00 stores 5000.
                    long timeDiff = DateUtil.parseTime( data.getString("TimeBeginBuild")) - DateUtil.currentTimeMillis() ;
                    MyApplication.cacheManager.putString("QR_TIME_DIFFERENCE", timeDiff+"");
                    int effectiveSeconds = data.getInt("EffectiveSeconds");
                    JSONArray jsonArray = data.getJSONArray("ListQRCodeDetail");
                    MyApplication.cacheManager.putJsonArray("QR_DATA_LIST", jsonArray);
                    // This loop does not count the remaining entries, so a fresh batch never
                    // starts another fetch from here; if no entry is valid, the previous code
                    // stays on screen.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject qrData = (JSONObject) jsonArray.get(i);
                        String qrContent = qrData.getString("Content");
                        long invalidTime = DateUtil.parseTime(qrData.getString("TimeInvalid"));
                        if (invalidTime > DateUtil.currentTimeMillis() + timeDiff) {
                            showQrCode( qrContent);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (refreshing) {
                        refreshing = false;
                        //中断动画时  清除动画  不然旋转不会停止
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshQrImage.clearAnimation();
                            }
                        },1000);
                    }
                    return;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request only ends the spin; the cached batch stays as it was.
                if (refreshing) {
                    refreshing = false;
                    //中断动画时  清除动画  不然旋转不会停止
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshQrImage.clearAnimation();
                        }
                    },1000);
                }
                Log.e("TAG", ex.toString());
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public class QrLockCodeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast updates the clock, but the code is re-picked only when at
            // least 1000 ms have passed since the last pick: broadcasts at 0, 400 and 1200 ms
            // re-pick at 0 and 1200.
            if (intent.getAction().equals("android.ucity.action.qrrefresh")) {
                updateDateTime();

                long now = System.currentTimeMillis();
                if (now - lastRefreshTime < 1000) return;
                lastRefreshTime = now;
                showNextQrCode();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplied on each focus change because the system can clear the hide-navigation and
        // fullscreen flags; compared with onCreate, this set adds LAYOUT_FULLSCREEN and leaves out
        // LOW_PROFILE.
        super.onWindowFocusChanged(hasFocus);
        // 保持沉浸式全屏布局
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // 保持全屏状态
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("启动", "1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("关闭", "1");
        LockScreenReceiver.suppressLockScreen = false;
        if (currentActivity == this) currentActivity = null;
        // Only the registering instance gets here; nulling the static field lets the next lock
        // screen register a fresh receiver.
        if (receiverRegistered) {
            unregisterReceiver(qrRefreshReceiver);
            qrRefreshReceiver = null;
            receiverRegistered = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("暂停", "1");
    }

    /**
     * Empty body, so the back key never closes the lock screen.
     */
    @Override
    public void onBackPressed() {
        //Disable default back action
    }

    /**
     * 手动设置屏幕亮度
     */
    public void setBrightness(int brightness) {
        //得到当前的window
        Window localWindow = this.getWindow();
        // -1 restores the system brightness; any other value is raised to at least 1 and divided
        // by 255, so 1 gives about 0.004 and 128 about 0.502.
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        if (brightness == -1) {
            //跟随系统亮度
            localLayoutParams.screenBrightness = -1.0F;
        } else {
            //防止亮度太暗了
            if (brightness <= 0) {
                brightness = 1;
            }
            //1-255 转换为 0-1
            localLayoutParams.screenBrightness = (brightness / 255.0F);//调整亮度
        }
        //设置
        localWindow.setAttributes(localLayoutParams);
    }

    /**
     * 是否支持过度滑动
     */
    protected boolean isSlidingEnabled() {
        // 默认启用滑动
        return true;
    }
}
