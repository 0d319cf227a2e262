/*
 * Runs a three-step flow on one screen: phone number, six-digit verification code, then a new
 * password, showing one of three layouts at a time and tracking the current one in step. Tapping
 * next on the phone step posts a code request with xUtils. An accepted reply moves to step 2 and
 * starts a 60-second countdown that blocks resending until it ends. The final submit either
 * registers an account, storing the returned token and finishing with RESULT_OK, or posts a
 * password change, chosen by the ValidateType extra read in onCreate. The toolbar back arrow walks
 * back one step at a time and leaves the screen once it passes step 1.
 */
package com.pelvovo.smartmetro.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.http.MD5;
import com.pelvovo.smartmetro.animation.AnimationUtil;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ResponseChecker;
import com.pelvovo.smartmetro.customview.MobileNumberEditTextView;
import com.pelvovo.smartmetro.customview.VerificationCodeView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RegisterActivity extends BaseActivity {
    private LinearLayout agreementLayout;
    private TextView agreementText;
    private MobileNumberEditTextView phoneEditText;
    private Button phoneNextButton;
    private TextView privacyPolicyText;
    private TextView resendTimeText;
    private TextView sentPhoneText;
    /**
     * Current step: 1, 2 or 3 matches the visible layout. It drops to 0 only inside
     * showPreviousStep when backing out of step 1, just before the screen is left.
     */
    private int step = 1;
    /**
     * 1 selects registration, which shows the agreement row and calls registerUser on submit. Any
     * other value hides the agreement and calls changePassword instead.
     */
    private int validateType;
    private VerificationCodeView verificationCodeView;
    private String registrationId = "";
    /**
     * Last number the server accepted a code request for. It starts empty, so the first tap with a
     * non-empty number always sends a request.
     */
    private String sentPhone = "";
    private String title;
    private TextView titleView;
    private EditText passwordEditText;
    private EditText repasswordEditText;
    private Button codeNextButton;
    private LinearLayout layoutStep1;
    private LinearLayout layoutStep2;
    private LinearLayout layoutStep3;
    private Button submitButton;
    /**
     * Set on each tick and cleared in onFinish. The resend label ignores taps while it is true.
     */
    private boolean isCountingDown = false;
    /**
     * Counts down 60 000 ms in 1 000 ms ticks. The label shows whole seconds by integer division,
     * so 59 400 ms remaining displays 59.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override // android.os.CountDownTimer
        public void onTick(long millisUntilFinished) {
            RegisterActivity.this.isCountingDown = true;
            RegisterActivity.this.resendTimeText.setTextColor(Color.parseColor("#9daec9"));
            // Appends the remaining seconds in parentheses to the resend text while the countdown
            // runs.
            RegisterActivity.this.resendTimeText.setText("重新发送 (" + (millisUntilFinished / 1000) + "秒)");
        }

        @Override // android.os.CountDownTimer
        public void onFinish() {
            RegisterActivity.this.isCountingDown = false;
            // Restores the plain resend text, and its colour, once taps are accepted again.
            RegisterActivity.this.resendTimeText.setText("重新发送");
            RegisterActivity.this.resendTimeText.setTextColor(Color.parseColor("#3b99ee"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        this.registrationId = JPushInterface.getRegistrationID(this);
        // Defaults to 1, so an intent without the extra behaves as registration.
        this.validateType = getIntent().getIntExtra("ValidateType", 1);
        this.title = getIntent().getStringExtra("title");
        // initToolbar also looks up every view and wires all three steps, so all the listeners
        // depend on this call.
        initToolbar();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so later ticks cannot update views of a destroyed activity.
        this.countDownTimer.cancel();
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        // Window.setStatusBarColor exists only from Lollipop on. Older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(10, 0, 0, 0));
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override // android.support.v7.widget.Toolbar.OnMenuItemClickListener
            public boolean onMenuItemClick(MenuItem item) {
                item.getItemId();
                // Returning false leaves every menu item unhandled here.
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Goes back one step instead of closing the screen at once.
                RegisterActivity.this.showPreviousStep();
            }
        });
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.layoutStep1 = (LinearLayout) findViewById(R.id.layout_regist01);
        this.layoutStep2 = (LinearLayout) findViewById(R.id.layout_regist02);
        this.layoutStep3 = (LinearLayout) findViewById(R.id.layout_regist03);
        // These run after the three layout fields are found, because initPhoneStep sets their
        // visibility.
        initPhoneStep();
        initCodeStep();
        initPasswordStep();
    }

    /**
     * Decrements step first, then shows the layout for the new value. From 3 it lands on 2, from 2
     * on 1, and from 1 the value 0 falls to default and the screen is left via onBackPressed.
     */
    private void showPreviousStep() {
        this.step--;
        switch (this.step) {
            case 1:
                this.layoutStep1.setVisibility(View.VISIBLE);
                this.layoutStep2.setVisibility(View.GONE);
                this.layoutStep3.setVisibility(View.GONE);
                // The outgoing layout gets the backward exit animation and the incoming one the
                // backward enter animation, mirroring the forward moves.
                this.layoutStep2.setAnimation(AnimationUtil.exitBackward());
                this.layoutStep1.setAnimation(AnimationUtil.enterBackward());
                return;
            case 2:
                this.layoutStep1.setVisibility(View.GONE);
                this.layoutStep2.setVisibility(View.VISIBLE);
                this.layoutStep3.setVisibility(View.GONE);
                this.layoutStep3.setAnimation(AnimationUtil.exitBackward());
                this.layoutStep2.setAnimation(AnimationUtil.enterBackward());
                return;
            default:
                onBackPressed();
                return;
        }
    }

    private void initPhoneStep() {
        this.layoutStep1.setVisibility(View.VISIBLE);
        this.layoutStep2.setVisibility(View.GONE);
        this.layoutStep3.setVisibility(View.GONE);
        this.agreementLayout = (LinearLayout) findViewById(R.id.ll_registration_agreement);
        // The agreement and privacy row only applies to registration, so it is hidden for a
        // password change.
        if (this.validateType != 1) {
            this.agreementLayout.setVisibility(View.GONE);
        }
        this.agreementText = (TextView) findViewById(R.id.tv_registration_agreement);
        this.privacyPolicyText = (TextView) findViewById(R.id.tv_privacy_policy);
        this.phoneNextButton = (Button) findViewById(R.id.btn_regist01);
        this.phoneEditText = (MobileNumberEditTextView) findViewById(R.id.et_phonenum);
        this.phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
                String phone = RegisterActivity.this.phoneEditText.getText().toString();
                Resources resource = RegisterActivity.this.getResources();
                // Exactly 11 characters enable the next button. Any other length, such as 10 or
                // 12, disables it again on the next edit.
                if (phone.length() == 11) {
                    Drawable btnNormal = resource.getDrawable(R.mipmap.btn_login_on);
                    RegisterActivity.this.phoneNextButton.setBackground(btnNormal);
                    RegisterActivity.this.phoneNextButton.setEnabled(true);
                    return;
                }
                Drawable btnDisable = resource.getDrawable(R.mipmap.btn_login_off);
                RegisterActivity.this.phoneNextButton.setBackground(btnDisable);
                RegisterActivity.this.phoneNextButton.setEnabled(false);
            }
        });
        this.phoneNextButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Sends whatever the field holds. The watcher above allows the button only at 11
                // characters.
                RegisterActivity.this.sendVerificationCode(RegisterActivity.this.phoneEditText.getText().toString());
            }
        });
    }

    private void initCodeStep() {
        this.sentPhoneText = (TextView) findViewById(R.id.tv_vcode_phone);
        this.resendTimeText = (TextView) findViewById(R.id.tv_vcode_time);
        this.codeNextButton = (Button) findViewById(R.id.btn_regist02);
        this.verificationCodeView = (VerificationCodeView) findViewById(R.id.icv);
        this.verificationCodeView.setInputCompleteListener(new VerificationCodeView.OnCodeInputListener() {
            @Override // com.pelvovo.smartmetro.customview.VerificationCodeView.OnCodeInputListener
            public void onCodeComplete() {
                Resources resource = RegisterActivity.this.getResources();
                // The next button is enabled only when the entered content is exactly 6
                // characters. Shorter content disables it.
                if (RegisterActivity.this.verificationCodeView.getInputContent().length() == 6) {
                    Drawable btnNormal = resource.getDrawable(R.mipmap.btn_login_on);
                    RegisterActivity.this.codeNextButton.setBackground(btnNormal);
                    RegisterActivity.this.codeNextButton.setEnabled(true);
                    return;
                }
                Drawable btnDisable = resource.getDrawable(R.mipmap.btn_login_off);
                RegisterActivity.this.codeNextButton.setBackground(btnDisable);
                RegisterActivity.this.codeNextButton.setEnabled(false);
            }

            @Override // com.pelvovo.smartmetro.customview.VerificationCodeView.OnCodeInputListener
            public void onCodeDelete() {
            }
        });
        this.codeNextButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The code is not checked here. It is sent to the server only with the final
                // submit in registerUser or changePassword.
                RegisterActivity.this.step = 3;
                RegisterActivity.this.layoutStep1.setVisibility(View.GONE);
                RegisterActivity.this.layoutStep2.setVisibility(View.GONE);
                RegisterActivity.this.layoutStep3.setVisibility(View.VISIBLE);
                RegisterActivity.this.layoutStep2.setAnimation(AnimationUtil.exitForward());
                RegisterActivity.this.layoutStep3.setAnimation(AnimationUtil.enterForward());
                // The field is made focusable before requestFocus so the focus request can take
                // effect.
                RegisterActivity.this.passwordEditText.setFocusable(true);
                RegisterActivity.this.passwordEditText.setFocusableInTouchMode(true);
                RegisterActivity.this.passwordEditText.requestFocus();
            }
        });
        this.resendTimeText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Taps during the countdown do nothing. Otherwise the code is sent again to the
                // number currently in the step-1 field.
                if (!RegisterActivity.this.isCountingDown) {
                    RegisterActivity.this.sendVerificationCode(RegisterActivity.this.phoneEditText.getText().toString());
                }
            }
        });
    }

    private void initPasswordStep() {
        this.submitButton = (Button) findViewById(R.id.btn_regist03);
        this.passwordEditText = (EditText) findViewById(R.id.et_password);
        this.repasswordEditText = (EditText) findViewById(R.id.et_repassword);
        // Both password fields get the same watcher, because an edit to either one can change
        // whether submit is allowed.
        this.repasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
                Resources resource = RegisterActivity.this.getResources();
                // Submit is enabled only when both fields hold at least 6 characters. For example,
                // 6 and 5 characters keep it disabled.
                if (RegisterActivity.this.passwordEditText.getText().toString().length() >= 6 && RegisterActivity.this.repasswordEditText.getText().toString().length() >= 6) {
                    Drawable btnNormal = resource.getDrawable(R.mipmap.btn_login_on);
                    RegisterActivity.this.submitButton.setBackground(btnNormal);
                    RegisterActivity.this.submitButton.setEnabled(true);
                    return;
                }
                Drawable btnDisable = resource.getDrawable(R.mipmap.btn_login_off);
                RegisterActivity.this.submitButton.setBackground(btnDisable);
                RegisterActivity.this.submitButton.setEnabled(false);
            }
        });
        this.passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
                Resources resource = RegisterActivity.this.getResources();
                // Same length rule as the watcher on the confirmation field, so the order of edits
                // does not matter.
                if (RegisterActivity.this.passwordEditText.getText().toString().length() >= 6 && RegisterActivity.this.repasswordEditText.getText().toString().length() >= 6) {
                    Drawable btnNormal = resource.getDrawable(R.mipmap.btn_login_on);
                    RegisterActivity.this.submitButton.setBackground(btnNormal);
                    RegisterActivity.this.submitButton.setEnabled(true);
                    return;
                }
                Drawable btnDisable = resource.getDrawable(R.mipmap.btn_login_off);
                RegisterActivity.this.submitButton.setBackground(btnDisable);
                RegisterActivity.this.submitButton.setEnabled(false);
            }
        });
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Length alone is not enough: the two entries must also be equal. If they differ,
                // only a toast is shown and nothing is sent.
                if (RegisterActivity.this.passwordEditText.getText().toString().equals(RegisterActivity.this.repasswordEditText.getText().toString())) {
                    if (RegisterActivity.this.validateType == 1) {
                        RegisterActivity.this.registerUser();
                        return;
                    } else {
                        RegisterActivity.this.changePassword();
                        return;
                    }
                }
                Toast.makeText(RegisterActivity.this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Either skips ahead to step 2 without a request or posts the number to the code endpoint. Any
     * server-side effect follows only when the reply is accepted. It is called from step 1's next
     * button and from the resend label on step 2.
     */
    private void sendVerificationCode(final String phone) {
        // Code was already sent to this number: go straight to the code step without resending
        if (this.sentPhone.equals(phone) && this.step == 1) {
            this.step = 2;
            this.layoutStep1.setVisibility(View.GONE);
            this.layoutStep2.setVisibility(View.VISIBLE);
            this.layoutStep3.setVisibility(View.GONE);
            this.layoutStep1.setAnimation(AnimationUtil.exitForward());
            this.layoutStep2.setAnimation(AnimationUtil.enterForward());
            this.verificationCodeView.requestInputFocus();
            return;
        }
        final RequestParams request = new RequestParams("https://user-api.metro.example/ucity/push/passcode/mobilephone");
        // The parameter is named Mobilephone here, while the register and change requests use
        // MobilePhone.
        request.addBodyParameter("Mobilephone", phone);
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override // org.xutils.common.Callback.CommonCallback
            public void onSuccess(String response) {
                Log.e("onSuccess", request.getUri() + "  " + response);
                // Nothing below runs unless ResponseChecker.checkResponse accepts the reply for
                // this activity.
                if (ResponseChecker.checkResponse(response, RegisterActivity.this)) {
                    // On a resend from step 2 the layouts stay as they are. Only the timer, stored
                    // number and label are refreshed.
                    if (RegisterActivity.this.step == 1) {
                        RegisterActivity.this.step = 2;
                        RegisterActivity.this.layoutStep1.setVisibility(View.GONE);
                        RegisterActivity.this.layoutStep2.setVisibility(View.VISIBLE);
                        RegisterActivity.this.layoutStep3.setVisibility(View.GONE);
                        RegisterActivity.this.layoutStep1.setAnimation(AnimationUtil.exitForward());
                        RegisterActivity.this.layoutStep2.setAnimation(AnimationUtil.enterForward());
                        RegisterActivity.this.verificationCodeView.requestInputFocus();
                    }
                    // Cancelling before start restarts the full 60 seconds, even if a countdown
                    // was still running.
                    RegisterActivity.this.countDownTimer.cancel();
                    // Recording the number lets a later return to step 1 with the same number skip
                    // the request.
                    RegisterActivity.this.sentPhone = phone;
                    // Shows the number with a +86 prefix on the code step.
                    RegisterActivity.this.sentPhoneText.setText("+86 " + phone);
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                    RegisterActivity.this.countDownTimer.start();
                }
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network error the step, stored number and timer are left unchanged, so the
                // user can retry.
                Toast.makeText(RegisterActivity.this.getApplicationContext(), "数据请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onFinished() {
            }
        });
    }

    /**
     * Posts the phone number from step 1, an MD5 encoding of the password, and the six-digit code.
     * On an accepted reply, it stores the token from the reply and closes the screen.
     */
    private void registerUser() {
        final RequestParams request = new RequestParams("https://user-api.metro.example/ucity/user/open/register");
        request.addBodyParameter("MobilePhone", this.phoneEditText.getText().toString());
        // The password goes out as the result of MD5.encode, not as entered.
        request.addBodyParameter("Password", MD5.encode(this.passwordEditText.getText().toString()));
        // The code travels in this request, so a wrong code surfaces only through the server's
        // reply here.
        request.addBodyParameter("Passcode", this.verificationCodeView.getInputContent());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override // org.xutils.common.Callback.CommonCallback
            public void onSuccess(String response) {
                // The response carries the session token, so only the address is logged
                Log.e("onSuccess", String.valueOf(request.getUri()));
                if (ResponseChecker.checkResponse(response, RegisterActivity.this)) {
                    try {
                        // Expects the reply shape Data.Token. A missing key throws JSONException
                        // and is handled below.
                        String token = new JSONObject(response).getJSONObject("Data").getString("Token");
                        // commit writes synchronously, so the token is saved under "token" before
                        // the screen closes.
                        MyApplication.prefsEditor.putString("token", token).commit();
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the caller registration succeeded.
                        RegisterActivity.this.setResult(RESULT_OK);
                        RegisterActivity.this.finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this.getApplicationContext(), "数据异常,请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network failure leaves the screen on step 3 so the user can submit again.
                Toast.makeText(RegisterActivity.this.getApplicationContext(), "数据请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onFinished() {
            }
        });
    }

    /**
     * Posts the same three values as registerUser, but to a different endpoint, with the code
     * named vcode. An accepted reply only shows a toast, and the screen stays open.
     */
    private void changePassword() {
        final RequestParams request = new RequestParams("https://app.metro.example/UMS/UM/ChangePasswordByMobile");
        request.addBodyParameter("MobilePhone", this.phoneEditText.getText().toString());
        request.addBodyParameter("Password", MD5.encode(this.passwordEditText.getText().toString()));
        request.addBodyParameter("vcode", this.verificationCodeView.getInputContent());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override // org.xutils.common.Callback.CommonCallback
            public void onSuccess(String response) {
                Log.e("onSuccess", request.getUri() + "  " + response);
                if (ResponseChecker.checkResponse(response, RegisterActivity.this)) {
                    // No result is set and finish is not called here, unlike registerUser.
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), "修改完成", Toast.LENGTH_SHORT).show();
                }
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(RegisterActivity.this.getApplicationContext(), "数据请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override // org.xutils.common.Callback.CommonCallback
            public void onFinished() {
            }
        });
    }
}
