/*
 * Signs a user in with a phone number and a six-digit SMS code, or starts a WeChat authorization
 * instead. Tapping the code link calls sendSmsCode, which starts the 60-second codeCountDown and
 * requests a code. The login button calls login, which validates the input, posts the credentials,
 * saves the returned token, starts GateRecordService and then calls fetchProfile; fetchProfile
 * caches the profile and finishes with RESULT_OK. On the WeChat path, onResume reads the static
 * wechatCode and wechatLoginPending to either close the progress dialog or open
 * LoginBindingWechatActivity, whose RESULT_OK also finishes this screen. All paths share the one
 * progressDialog field.
 */
package com.pelvovo.smartmetro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.analytics.android.api.BrowseEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jiguang.analytics.android.api.LoginEvent;
import cn.jpush.android.api.JPushInterface;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Service.GateRecordService;
import com.pelvovo.smartmetro.Util.DateUtil;
import com.pelvovo.smartmetro.Util.SmsContentObserver;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.customview.MobileNumberEditTextView;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Replaced by ProgressDialog.show in login and loginWithWeChat; callbacks check isShowing
     * before cancelling whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    private MobileNumberEditTextView phoneInput;
    private EditText codeInput;
    private TextView getCodeView;
    private TextView agreementView;
    private Button loginButton;
    private TextView settingsButton;
    /**
     * Set true on each countdown tick and false in onFinish; while it is true, taps on the code
     * link are ignored.
     */
    private boolean codeCountingDown = false;
    private SmsContentObserver settingsObserver;

    /**
     * Public static state read in onResume; onCreate resets both, so values left from before this
     * screen opened are ignored.
     */
    public static boolean wechatLoginPending = false;
    public static String wechatCode = "";
    /**
     * Zero means no code was sent successfully from this instance, and then login reports no
     * duration event.
     */
    private long codeSentTime = 0;
    /**
     * Set in onCreate; codeCountDown reads its colours from here.
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        LoginActivity.wechatLoginPending = false;
        wechatCode = "";
        resources = getResources();
        // This first dialog exists so that onResume and onActivityResult can call isShowing before
        // any login starts.
        progressDialog = new ProgressDialog(this);
        initViews();
        setPaddingBar(findViewById(R.id.ll_main_id));
    }

    private void initViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //设置不显示标题
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_close_material_666);
        // 5.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check; the bar is made
            // opaque white.
            getWindow().setStatusBarColor(Color.argb(255, 255, 255, 255));
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuId = item.getItemId();
                // Returning false leaves menu clicks unconsumed.
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击返回图标事件
                LoginActivity.this.onBackPressed();
            }
        });

        phoneInput = (MobileNumberEditTextView) findViewById(R.id.et_username);
        codeInput = (EditText) findViewById(R.id.et_sms_verification);

        // A number cached by a successful sendSmsCode fills the field in advance.
        String cachedPhoneNumber = MyApplication.cacheManager.getString("userPhoneCode");
        if (cachedPhoneNumber != null) {
            phoneInput.setText(cachedPhoneNumber);
        }
        getCodeView = (TextView) findViewById(R.id.tv_get_code);
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during the countdown do nothing, so no new code can be requested until it
                // ends.
                if (!codeCountingDown) sendSmsCode(phoneInput.getText().toString());
            }
        });
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneInput.getText().toString();
                String passcode = codeInput.getText().toString();
                login(phone, passcode);
            }
        });

        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();
        // Keeps the soft keyboard shown for the focused phone field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        settingsButton = (TextView) findViewById(R.id.tiv_setting);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithWeChat();
            }
        });

        agreementView = (TextView) findViewById(R.id.tv_registration_agreement);
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("hideMenu", true);
                // Opens the agreement page in WebViewActivity with its menu hidden and the app
                // version name added as a query value.
                intent.putExtra("URL", "https://info.transit-app.example/static/Agreement.html?version=" + MyApplication.getVersionName(LoginActivity.this));
                startActivity(intent);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9998:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the link and cancels the timer through onFinish, so no tick runs after the views
        // are gone.
        codeCountDown.onFinish();
        if(settingsObserver!=null) this.getContentResolver().unregisterContentObserver(settingsObserver);
    }

    private void sendSmsCode(final String phone) {
        // Only the length is checked: exactly 11 characters, otherwise a toast is shown and
        // nothing is sent.
        if (phone.length() != 11) {
            MyApplication.showToast("请输入正确的手机号");
            return;
        }
        codeInput.setFocusable(true);
        codeInput.setFocusableInTouchMode(true);
        codeInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The countdown starts before the request is sent, so the link stays locked while the
        // request is pending.
        codeCountDown.start();

        HttpRequest request = new HttpRequest(activityContext);

        request.setUrl("https://user.transit-app.example/app/push/passcode/mobilephone")
                .addParam("Mobilephone", phone)
                .setCallback(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        // Callbacks switch to the UI thread before touching views; a failed send
                        // unlocks the link at once through onFinish.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                codeCountDown.onFinish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The send time lets login report how long the user took; the
                                // phone is cached to fill the field next time.
                                codeSentTime = DateUtil.currentTimeMillis();
                                MyApplication.cacheManager.putString("userPhoneCode", phone);
                                Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).execute();
    }

    /**
     * Runs 60 seconds in 1-second ticks; the label shows whole seconds left, so 42500 ms shows as
     * 42s.
     */
    private CountDownTimer codeCountDown = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

            codeCountingDown = true;
            getCodeView.setTextColor(resources.getColor(R.color.bind_card_title));
            getCodeView.setEnabled(false);
            long countingSeconds = millisUntilFinished / 1000;
            getCodeView.setText(countingSeconds + "s");
        }

        @Override
        public void onFinish() {
            codeCountingDown = false;
            getCodeView.setText("获取验证码");
            getCodeView.setTextColor(resources.getColor(R.color.new_select));
            getCodeView.setEnabled(true);
            // cancel matters when onFinish is called directly from onDestroy or a failed send,
            // because it stops the still-running timer.
            cancel();
        }
    };

    private void login(String phone, String passcode) {

        // Checks run in order and stop at the first failure: the phone must have 11 characters,
        // then the passcode must be non-empty, then exactly 6 characters; "12345" fails only the
        // last check.
        if (phone.length() != 11) {
            MyApplication.showToast("手机号长度不正确");
            return;
        }
        if (passcode.length() == 0) {
            MyApplication.showToast("请输入验证码");
            return;
        }
        if (passcode.length() != 6) {
            MyApplication.showToast("验证码不正确");
            return;
        }
        // The dialog stays up through login and fetchProfile and is closed by whichever callback
        // ends the flow.
        progressDialog = ProgressDialog.show(this, "", "登录中...");
        final HttpRequest loginRequest = new HttpRequest(activityContext);

        // Sends the phone as LoginName, the code, this device's push registration id and a fixed
        // DeviceType.
        loginRequest.setUrl("https://user.transit-app.example/app/user/open/login")
                .addParam("LoginName", phone)
                .addParam("Passcode", passcode)
                .addParam("RegistrationId", JPushInterface.getRegistrationID(getApplicationContext()))
                .addParam("DeviceType", "7")
                .setCallback(new HttpRequest.ResponseCallback() {

                    @Override
                    public void onError(int code, String message) {
                        runOnUiThread(() -> {
                            if (progressDialog.isShowing())
                                progressDialog.cancel();
                            // The failure is reported to analytics before the server's message is
                            // shown.
                            LoginEvent failLoginEvent = new LoginEvent("openLoginFail", true);
                            JAnalyticsInterface.onEvent(activityContext, failLoginEvent);
                            MyApplication.showToast(message);
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            try {

                                // If the code was sent 12000 ms before success, a browse event
                                // with a duration of 12000 is sent.
                                if (codeSentTime != 0) {
                                    long duration = DateUtil.currentTimeMillis() - codeSentTime;
                                    BrowseEvent browseEvent = new BrowseEvent("login_id", "登录", "login", duration);
                                    JAnalyticsInterface.onEvent(activityContext, browseEvent);
                                }
                                JSONObject dataLogin = (JSONObject) data;
                                // A reply without Token throws into the catch, which closes the
                                // dialog and leaves the user on this screen.
                                String token = dataLogin.getString("Token");
                                ((MyApplication) getApplication()).setToken(token);
                                // The token is kept on the application object, in the static field
                                // and in preferences, where commit writes it synchronously.
                                MyApplication.token = token;
                                MyApplication.prefsEditor.putString("token", token).commit();

                                Intent gateService = new Intent(LoginActivity.this, GateRecordService.class);
                                LoginActivity.this.startService(gateService);

                                // The dialog stays open here; fetchProfile's callbacks close it.
                                fetchProfile();

                                LoginEvent successLoginEvent = new LoginEvent("openLoginSuccess", true);
                                JAnalyticsInterface.onEvent(activityContext, successLoginEvent);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (progressDialog.isShowing()) progressDialog.cancel();
                            }
                        });
                    }
                }).execute();
    }

    private void fetchProfile() {
        // Runs only after login has saved the token; it is a GET request with the user token
        // added.
        HttpRequest request = new HttpRequest(activityContext);
        request.setUrl("https://user.transit-app.example/app/user/person/profile")
                .addUserToken()
                .get()
                .setCallback(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        runOnUiThread(() -> {
                            if (progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // This part runs on the callback's thread, not the UI thread; the whole
                        // profile is cached before its fields are read.
                        JSONObject dataObject = (JSONObject) data;
                        MyApplication.cacheManager.putJsonObject("user_info_data", dataObject);
                        try {
                            // BindCard is saved before Extension, so a missing BindCard key skips
                            // both, yet the screen still finishes with RESULT_OK.
                            boolean bindCard = dataObject.getBoolean("BindCard");
                            MyApplication.prefsEditor.putBoolean("BindCard", bindCard).commit();

                            int mShowExtension = dataObject.getInt("Extension");
                            MyApplication.prefsEditor.putInt("Extension", mShowExtension).commit();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(() -> {
                            // Cancelling can throw IllegalArgumentException once the dialog's
                            // window is gone; it is caught so setResult and finish still run.
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }
                            } catch (IllegalArgumentException error) {

                            }
                            setResult(RESULT_OK);
                            finish();
                        });
                    }
                }).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets RESULT_CANCELED and finishes, so the caller can tell a dismissal from
        // a login.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loginWithWeChat() {
        // Without the client installed, a toast is shown and no dialog opens.
        if (!MyApplication.wxApi.isWXAppInstalled()) {
            MyApplication.showToast("您还未安装微信客户端");
            Log.e("TAG", "您还未安装微信客户端");
            return;
        }
        // onResume closes this dialog when the screen returns with no login pending.
        progressDialog = ProgressDialog.show(this, "", "微信授权登录中...");
        final SendAuth.Req req = new SendAuth.Req();
        // The request asks for the user-info scope and carries a fixed state value.
        req.scope = "snsapi_userinfo";
        req.state = "pelvovo_wx_login";
        MyApplication.wxApi.sendReq(req);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // An empty wechatCode, or a code with no pending login, closes the dialog; a pending one
        // goes on to the phone binding.
        if(!"".equals(LoginActivity.wechatCode)){
            if(!LoginActivity.wechatLoginPending){
                if(progressDialog.isShowing()){
                    progressDialog.cancel();
                }
            } else {
                // The WeChat user binds a phone by SMS code; the result comes back as 421.
                LoginActivity.wechatLoginPending = false;
                startActivityForResult(new Intent(this, LoginBindingWechatActivity.class), 421);
            }

        }else{
            if(progressDialog.isShowing()){
                progressDialog.cancel();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 421:
                // The dialog closes whatever the result; only RESULT_OK is passed on to the
                // caller, and the screen then finishes.
                if(progressDialog.isShowing()){
                    progressDialog.cancel();
                }
                if (resultCode == RESULT_OK) {
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        MyApplication.showToast("微信绑定手机失败");
                    }
                }
                break;
        }
    }
}
