// Stand-in for the WeChat SDK (sign-in and pay service): WeChat is never installed, so nothing is sent, signed in or paid.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class IWXAPI {

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean isWXAppInstalled() {
        return false;
    }

    public int getWXAppSupportAPI() {
        return 0;
    }

    public boolean sendReq(BaseReq req) {
        return false;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return false;
    }
}
