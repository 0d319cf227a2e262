// Stand-in for the Umeng Social SDK 4.x (sign-in service): the WeChat handler, registered nowhere.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void addToSocialSDK() {
    }
}
