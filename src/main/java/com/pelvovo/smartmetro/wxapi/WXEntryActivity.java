package com.pelvovo.smartmetro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.LoginActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.tencent.b.a.b.a_2;
import com.tencent.b.a.d.c_2;
import com.tencent.b.a.f.b_2;

/**
 * 微信登录后的回调收集类
 */
public class WXEntryActivity extends Activity implements b_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        Log.e("WXEntryActivity", "onCreate");
        // Hands the launch intent and this activity to MyApplication.wxApi.a.
        MyApplication.wxApi.a(getIntent(), this);
    }

    @Override
    public void a(a_2 baseReq) {
        Log.d("WXEntryActivity", "onReq: ");
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent matches the one just delivered.
        setIntent(intent);
        MyApplication.wxApi.a(intent, this);
    }

    @Override
    public void a(com.tencent.b.a.b.b_2 baseResp) {
        Log.e("wx", baseResp.toString());
        int errorCode = baseResp.a;
        switch (errorCode) {
            case 0:
                // A 0 with a() other than 1 neither casts nor finishes.
                if (baseResp.a() == 1) {
                    c_2.b_2 authResp = (c_2.b_2) baseResp;
                    String code = authResp.e;//授权码
                    Log.e("wxcode", code);
                    // The code and success flag reach LoginActivity through its static fields.
                    LoginActivity.wechatCode = code;
                    LoginActivity.wechatLoginPending = true;
                    finish();
                }
                break;
            case -6:
            case -2:
            case -4:
                // When a() is 2 only a log is written; otherwise the stored code is cleared. Both
                // paths finish.
                if (2 == baseResp.a()) {
                    Log.e("wx", "分享失败");
                } else {
                    MyApplication.showMessage("微信授权登录失败");
                    LoginActivity.wechatCode = "";
                    LoginActivity.wechatLoginPending = false;
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("WXEntryActivity", "onDestroy");
    }
}
