/*
 * Receives WeChat SDK callbacks after a login or share request. The launch intent, or any later
 * one delivered to onNewIntent, is passed to MyApplication.wxApi, which calls back onReq or
 * onResp. A successful auth response stores its code in LoginActivity's static wechatCode and sets
 * wechatLoginPending, while a failure outside sharing clears both. Every callback path finishes
 * the activity.
 */
package com.pelvovo.smartmetro.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.LoginActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信登录后的回调收集类
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        Log.e("WXEntryActivity", "onCreate");
        // Hands the launch intent and this activity to MyApplication.wxApi.handleIntent.
        MyApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("WXEntryActivity", "onReq: ");
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest callback intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        MyApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("wx", baseResp.toString());
        int errorCode = baseResp.errCode;
        // errCode 0 means success. The cases -2, -4 and -6 fall through into default, so every
        // nonzero code takes the same path.
        switch (errorCode) {
            case 0:
                // A 0 with getType() other than 1 does not cast; every 0 finishes.
                if (baseResp.getType() == 1) {
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    String code = authResp.code;//授权码
                    Log.e("wxcode", code);
                    // These static fields are the only channel from this activity to
                    // LoginActivity, and they are set together so the flag never signals a stale
                    // empty code.
                    LoginActivity.wechatCode = code;
                    LoginActivity.wechatLoginPending = true;
                }
                finish();
                break;
            case -6:
            case -2:
            case -4:
            default:
                // When getType() is 2 only a log is written; otherwise the stored code is cleared. Both
                // paths finish.
                if (2 == baseResp.getType()) {
                    Log.e("wx", "分享失败");
                } else {
                    MyApplication.showMessage("微信授权登录失败");
                    LoginActivity.wechatCode = "";
                    LoginActivity.wechatLoginPending = false;
                }
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("WXEntryActivity", "onDestroy");
    }
}
