/*
 * Takes a phone number and sends an SMS verification code to it. The get-code label is locked for
 * 60 seconds by a countdown timer, which also sets and clears the codeSending flag. The request
 * goes through ResponseChecker.ucityParams, and a rejected or failed request ends the countdown
 * early. The activity finishes with RESULT_OK only when onActivityResult receives request code
 * 0x1a9 with RESULT_OK.
 */
package com.pelvovo.smartmetro.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.net.ResponseChecker;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PhoneVerificationActivity extends BaseActivity {

    private Toolbar toolbar;
    private EditText phoneInput;
    private EditText smsCodeInput;
    private TextView getCodeView;
    private boolean codeSending = false;
    private Resources resources;
    /**
     * Runs for 60000 ms in 1000 ms steps. The label shows whole seconds left; for example, 30500
     * ms / 1000 gives "30s". codeSending is set on each tick.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        public void onTick(long l) {
            codeSending = true;
            getCodeView.setTextColor(resources.getColor(R.color.bind_card_title));
            getCodeView.setEnabled(false);
            getCodeView.setText((l / 1000) + "s");
        }

        // Also called directly when a send fails. It restores the label and colour, and cancel()
        // stops any pending ticks.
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
        setContentView(R.layout.activity_phone_verification);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        }
        // Goes through onBackPressed and then replaces the exit transition with a slide.
        toolbar.setNavigationOnClickListener(v -> {
            this.onBackPressed();
            this.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out);
        });

        // Assigned before any click can start the timer, because the timer callbacks read colours
        // from it.
        resources = getResources();
        smsCodeInput = (EditText) this.findViewById(R.id.et_sms_verification);
        phoneInput = (EditText) this.findViewById(R.id.et_username);
        getCodeView = (TextView) this.findViewById(R.id.tv_get_code);
        getCodeView.setOnClickListener(v -> {
            // Taps during the countdown are ignored.
            if (!codeSending) {
                sendVerificationCode(phoneInput.getText().toString());
            }
        });

        setPaddingBar(this.findViewById(R.id.ll_bind_card));
    }

    /**
     * Requires exactly 11 characters. It focuses the code field, forces the keyboard open and
     * starts the countdown before posting, so the label locks at once.
     */
    private void sendVerificationCode(String phone) {
        if (phone.length() != 11) {
            MyApplication.showToast("请输入正确的手机号");
            return;
        }

        smsCodeInput.setFocusable(true);
        smsCodeInput.setFocusableInTouchMode(true);
        smsCodeInput.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        countDownTimer.start();

        String url = "https://userapi.example/app/pay/send/message";
        final RequestParams params = ResponseChecker.ucityParams(url);
        params.addBodyParameter("Mobilephone", phone);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("onSuccess", params.getUri() + "  " + result);
                // When checkResponse rejects the result, the countdown is ended so a new code can
                // be requested right away.
                if (ResponseChecker.checkResponse(result, PhoneVerificationActivity.this)) {
                    Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
                } else {
                    countDownTimer.onFinish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(getApplicationContext(),"数据请求失败,请检查网络", Toast.LENGTH_SHORT).show();
                // On a network error the countdown is ended as well, so the user can retry without
                // waiting 60 seconds.
                countDownTimer.onFinish();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the child result on: this activity reports RESULT_OK to its own caller and
        // closes.
        if (requestCode == 0x1a9 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy, so no tick touches the views after teardown.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
