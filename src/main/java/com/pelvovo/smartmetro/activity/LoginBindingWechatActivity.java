/*
 * Completes a login by tying a mobile phone number to the account: the user asks for an SMS code,
 * types it in, and both are posted to a completion endpoint. The get-code tap is gated by
 * codeSending, which the shared 60-second countdown sets on each tick and clears in onFinish. A
 * failed send ends the countdown early, so the label can be tapped again. A successful submit
 * stores the returned token in both MyApplication.editor and MyApplication.token and finishes with
 * RESULT_OK. Backing out clears both token stores and resets LoginActivity.wechatLoginPending.
 */
package com.pelvovo.smartmetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ResponseChecker;
import com.pelvovo.smartmetro.customview.MobileNumberEditTextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginBindingWechatActivity extends BaseActivity {

    private MobileNumberEditTextView phoneInput;
    private EditText smsCodeInput;
    private TextView getCodeView;
    private Button submitButton;
    private TextView agreementView;
    /**
     * True while the countdown runs. The get-code listener checks it, so a second code cannot be
     * requested until the timer ends or onFinish is called directly.
     */
    private boolean codeSending = false;
    private Resources resources;
    /**
     * Counts down 60000 ms in 1000 ms steps, and the same instance is restarted for every send.
     * The label shows whole seconds by integer division; for example, 42500 ms / 1000 gives "42s".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000L, 1000L) {
        public void onTick(long millisUntilFinished) {
            // Set on every tick rather than when start() is called, so the flag turns true once
            // the first tick has run.
            codeSending = true;
            getCodeView.setTextColor(resources.getColor(R.color.bind_card_title));
            getCodeView.setEnabled(false);
            getCodeView.setText(millisUntilFinished / 1000L + "s");
        }

        // Also called directly when a send fails and from onDestroy. The trailing cancel() stops
        // any pending ticks, so the reset label is not overwritten by a late tick.
        public void onFinish() {
            codeSending = false;
            getCodeView.setText("获取验证码");
            getCodeView.setTextColor(resources.getColor(R.color.new_select));
            getCodeView.setEnabled(true);
            cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_binding_wechat);
        // Cached before initViews, because the timer callbacks read colours from it.
        resources = getResources();
        initViews();
        setPaddingBar(this.findViewById(R.id.ll_bind_card));
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the pending flag is cleared and the token is emptied in
        // both the saved preferences and the in-memory copy, so leaving this screen does not keep
        // the token.
        super.onBackPressed();
        LoginActivity.wechatLoginPending = false;
        MyApplication.editor.putString("token", "").commit();
        MyApplication.token = "";
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.argb(255, 255, 255, 255));
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Returns false, so no menu item click is consumed here.
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toolbar arrow goes through onBackPressed, so the same token clearing runs as
                // for the hardware back key.
                onBackPressed();
            }
        });
        phoneInput = (MobileNumberEditTextView) this.findViewById(R.id.et_username);
        smsCodeInput = (EditText) this.findViewById(R.id.et_sms_verification);
        getCodeView = (TextView) this.findViewById(R.id.tv_get_code);
        getCodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps during the countdown are ignored.
                if (!codeSending) {
                    sendVerificationCode(phoneInput.getText().toString());
                }
            }
        });
        submitButton = (Button) this.findViewById(R.id.btn_login);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String phone = phoneInput.getText().toString();
                String smsCode = smsCodeInput.getText().toString();
                // All validation of these raw field values happens in submitBinding.
                submitBinding(phone, smsCode);
            }
        });
        agreementView = (TextView) this.findViewById(R.id.tv_registration_agreement);
        agreementView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginBindingWechatActivity.this, WebViewActivity.class);
                intent.putExtra("hideMenu", true);
                // Opens the agreement page with the menu hidden, and the app's version name is
                // added as a query parameter.
                intent.putExtra("URL", "https://info.example/static/Agreement.html?version=" +
                        MyApplication.getVersionName(LoginBindingWechatActivity.this));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown through onFinish, which resets the label and cancels the timer, so no
        // tick runs after teardown.
        countDownTimer.onFinish();
    }

    /**
     * Checks locally before posting. The phone must be exactly 11 characters, and the code must be
     * non-empty and exactly 6 characters. Each failed check shows its own toast and returns. For
     * example, a 5-character code passes the empty check but stops at the length-6 check.
     */
    private void submitBinding(String phone, String smsCode) {
        if (phone.length() != 11) {
            MyApplication.showToast("手机号长度不正确");
            return;
        }
        if (smsCode.length() == 0) {
            MyApplication.showToast("请输入验证码");
            return;
        }
        // The empty branch means only a 6-character code goes on to the request.
        if (smsCode.length() == 6) {

        } else {
            MyApplication.showToast("验证码不正确");
            return;
        }

        String url = "https://userapi.example/app/user/mobilephone/complete";
        // Built through ResponseChecker.ucityParams. The send-code request below uses plain
        // RequestParams instead.
        final RequestParams params = ResponseChecker.ucityParams(url);
        params.addBodyParameter("DeviceType", "9");
        params.addBodyParameter("Mobilephone", phone);
        params.addBodyParameter("Passcode", smsCode);
        org.xutils.x.http().post(params,
                new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The response carries the login token, so only the request URI is logged
                        Log.e("onSuccess", params.getUri());
                        // When checkResponse rejects the result, nothing more happens here and the
                        // screen stays open.
                        if (ResponseChecker.checkResponse(result, LoginBindingWechatActivity.this)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                // If Data or Token is absent, a JSONException is only printed and
                                // the activity stays open. An empty token still finishes with
                                // RESULT_OK but leaves the stored token unchanged.
                                JSONObject data = object.getJSONObject("Data");
                                String token = data.getString("Token");
                                if (!"".equals(token)) {
                                    MyApplication.editor.putString("token", token).commit();
                                    MyApplication.token = token;
                                }
                                setResult(Activity.RESULT_OK);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Only a toast is shown; the entered fields and the activity state are
                        // left as they are.
                        Toast.makeText(LoginBindingWechatActivity.this, "数据请求失败,请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

    /**
     * Requires an 11-character number. The countdown starts before the request is posted, so the
     * label is locked at once. A rejected response or a network error ends it early through
     * onFinish.
     */
    private void sendVerificationCode(String phone) {
        if (phone.length() != 11) {
            MyApplication.showToast("请输入正确的手机号");
            return;
        }

        // Moves focus to the code field and forces the soft keyboard open, ready for the SMS code.
        smsCodeInput.setFocusable(true);
        smsCodeInput.setFocusableInTouchMode(true);
        smsCodeInput.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        countDownTimer.start();

        String url = "https://userapi.example/app/push/passcode/mobilephone";
        final RequestParams params = new RequestParams(url);
        params.addBodyParameter("Mobilephone", phone);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Logs the URI together with the full response body.
                Log.e("onSuccess", params.getUri() + "  " + result);
                if (ResponseChecker.checkResponse(result, LoginBindingWechatActivity.this)) {
                    Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                } else {
                    countDownTimer.onFinish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                countDownTimer.onFinish();
                Toast.makeText(getApplicationContext(),"数据请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
