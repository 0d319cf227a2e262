/*
 * Runs the first step of a phone number change. It shows the current number from the "MobilePhone"
 * extra and checks the typed code on the device against the "Passcode" extra, without any request.
 * On a match it opens ChangeMobilePhoneActivity with that code under request code 424. When that
 * screen returns RESULT_OK, this activity also returns RESULT_OK and finishes, so both steps close
 * together.
 */
package com.pelvovo.smartmetro.activity.personal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;

/**
 * 两步修改手机号第一步（验证 原手机号 的 验证码）
 */
public class CheckUserActivity extends BaseActivity {
    /**
     * Both fields come from the intent; getStringExtra replaces these empty defaults with null
     * when an extra is missing.
     */
    private String mobilePhone = "";
    private String passcode = "";
    private Button checkButton;
    private TextView mobilePhoneView;
    private EditText passcodeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_user);

        mobilePhone = getIntent().getStringExtra("MobilePhone");
        passcode = getIntent().getStringExtra("Passcode");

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

        mobilePhoneView = (TextView) findViewById(R.id.et_username);
        mobilePhoneView.setText(mobilePhone);
        passcodeEditText = (EditText) findViewById(R.id.et_sms_verification);
        checkButton = (Button) findViewById(R.id.btn_check_user);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exact string comparison; if the Passcode extra was missing, equals(null) is
                // false, so every entry fails.
                if (passcodeEditText.getText().toString().equals(passcode)) {
                    // 跳转至输入新手机号界面
                    Intent intent = new Intent(CheckUserActivity.this, ChangeMobilePhoneActivity.class);
                    // Passes the verified code on, where it is sent as FirstStepPasscode with the
                    // new number.
                    intent.putExtra("Passcode",passcode);
                    // The request code 424 must match the check in onActivityResult.
                    startActivityForResult(intent,424);
                } else {
                    MyApplication.showToast("验证码校验错误,请检查");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A back press or any other result leaves this screen open, so the user can try the second
        // step again.
        if (requestCode == 424 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
