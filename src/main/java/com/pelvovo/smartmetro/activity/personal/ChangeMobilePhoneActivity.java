/*
 * Runs the second step of a phone number change. The user types a new 11-digit number, asks for an
 * SMS code for it, and submits the number and that code together with the first-step code received
 * in the "Passcode" extra. The get-code label doubles as a 60-second countdown. The `counting`
 * flag set by the timer blocks repeat requests while it runs, and a failed send or the activity's
 * destruction resets it through onFinish. A successful change returns RESULT_OK and finishes the
 * activity.
 */
package com.pelvovo.smartmetro.activity.personal;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.customview.MobileNumberEditTextView;
import com.pelvovo.smartmetro.http.HttpRequest;

public class ChangeMobilePhoneActivity extends BaseActivity {

    private MobileNumberEditTextView mobileNumberView;
    private EditText smsCodeEditText;
    private TextView getCodeView;
    private Button submitButton;

    /**
     * Becomes true on the timer's first tick and false in onFinish; the get-code click handler
     * reads it to ignore taps during the countdown.
     */
    private boolean counting = false;
    /**
     * The code from the first step, sent as FirstStepPasscode; getStringExtra yields null if the
     * caller left the extra out.
     */
    private String passcode = "";
    /**
     * Cached in onCreate so the timer callbacks can look up label colours.
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile_phone);

        passcode = getIntent().getStringExtra("Passcode");

        resources = getResources();

        setPaddingBar(findViewById(R.id.activity_login));

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.getItemId();
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mobileNumberView = (MobileNumberEditTextView) findViewById(R.id.et_username);
        smsCodeEditText = (EditText) findViewById(R.id.et_sms_verification);
        getCodeView = (TextView) findViewById(R.id.tv_get_code);
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a running countdown are dropped, so no second SMS is requested until
                // the label is reset.
                if (!counting) sendPasscode(mobileNumberView.getText().toString());
            }
        });
        submitButton = (Button) findViewById(R.id.btn_login);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobileNumber = mobileNumberView.getText().toString();
                // This local shadows the field: it is the newly typed SMS code, while the field
                // still holds the first-step code sent separately.
                final String passcode = smsCodeEditText.getText().toString();
                changeMobilePhone(mobileNumber,passcode);
            }
        });
    }

    private void sendPasscode(final String phone) {
        // Only the character count is checked; a 10-character entry gets an error toast before any
        // focus change, timer start or request.
        if (phone.length() != 11) {
            MyApplication.showToast("请输入正确的手机号");
            return;
        }
        // Moves focus to the code field and forces the soft keyboard open so the user can type the
        // code as soon as it arrives.
        smsCodeEditText.setFocusable(true);
        smsCodeEditText.setFocusableInTouchMode(true);
        smsCodeEditText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Started before the request so the label locks at once rather than after the response.
        countDownTimer.start();
        String url = "https://api.example/ucity/push/passcode/mobilephone";
        new HttpRequest(this).setUrl(url).addParam("Mobilephone", phone).send(new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(int code, String msg) {
                // Switches to the UI thread before touching views; calling onFinish directly
                // re-enables the label and cancels the remaining ticks, so the user can retry
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countDownTimer.onFinish();
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"验证码已发送",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Counts down 60 seconds with one tick per second; integer division truncates, so 45300 ms
     * left shows "45s".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The flag is set here rather than at start(), so it turns true on the first tick.
            counting = true;
            getCodeView.setTextColor(resources.getColor(R.color.bind_card_title));
            getCodeView.setEnabled(false);
            getCodeView.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            counting = false;
            getCodeView.setText("获取验证码");
            getCodeView.setTextColor(resources.getColor(R.color.new_select));
            getCodeView.setEnabled(true);
            // Needed because onFinish is also called by hand (send failure, onDestroy); without
            // cancel the pending ticks would keep relabelling and disabling the view.
            cancel();
        }
    };

    /**
     * Checks run in order: phone length, then empty code, then code length. A 5-character code
     * gets the "incorrect" toast, and an empty one gets the "please enter" toast.
     */
    private void changeMobilePhone(String phone, String code) {
        if (phone.length() != 11) {
            MyApplication.showToast("手机号长度不正确");
            return;
        }
        if (code.length() == 0) {
            MyApplication.showToast("请输入验证码");
            return;
        }
        if (code.length() != 6) {
            MyApplication.showToast("验证码不正确");
            return;
        }
        String url = "https://api.example/ucity/user/mobilephone/change";
        // Sends an authenticated request with the first-step code, the new number and the new
        // code; this request is built with setCallback and execute rather than send.
        new HttpRequest(this).setUrl(url).withAuth().addParam("FirstStepPasscode", passcode).addParam("Mobilephone", phone).addParam("Passcode", code).setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.showToast("修改成功");

                        // RESULT_OK tells the caller, which finishes itself on this result, that
                        // the change went through.
                        setResult(RESULT_OK);

                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                // HttpRequest toasts network failures (-1, -200) and server codes, not HTTP statuses.
                if (code < 1000 && code != -1 && code != -200)
                    MyApplication.showToast("修改失败");
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick touches views after the activity is gone.
        countDownTimer.onFinish();
    }
}
