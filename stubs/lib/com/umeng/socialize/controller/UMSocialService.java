// Stand-in for the Umeng Social SDK 4.x (sign-in service): no platform is reached; WeChat sign-in is granted (and revoked) at once for one fixed test account.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        Bundle value = new Bundle();
        value.putString("access_token", "test-access-token");
        listener.onComplete(value, platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        Map<String, Object> info = new HashMap<>();
        info.put("openid", "test-openid");
        info.put("unionid", "test-unionid");
        info.put("nickname", "测试微信用户");
        info.put("sex", "1");
        info.put("headimgurl", "");
        listener.onComplete(200, info);
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        listener.onComplete(200, null);
    }
}
