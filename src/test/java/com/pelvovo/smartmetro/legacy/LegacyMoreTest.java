package com.pelvovo.smartmetro.legacy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ListView;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.CreateTicketsActivity;
import com.pelvovo.smartmetro.activities.MineCollectNewActivity;
import com.pelvovo.smartmetro.activities.WeixinRegistActivity;
import com.pelvovo.smartmetro.function.location.PublicTransportation;
import com.pelvovo.smartmetro.function.login.LoginActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.util.Utils;
import java.util.Arrays;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More of the older generation's screens, each from where it is started, against the back end. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMoreTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    private static Intent screen(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void favouritesListWhatTheUserCollected() throws Exception {
        LegacyScreensTest.signIn();
        Activity empty = AppRunner.run(screen(MineCollectNewActivity.class), 1500);
        assertTrue(empty.findViewById(R.id.layout_empty).isShown());
        Utils.getSSLPost("https://api.smartmetro.example/UMS/FM/CreateFM", Arrays.asList(new BasicNameValuePair("Token", MyApplication.token),
                new BasicNameValuePair("type", "1"), new BasicNameValuePair("content", "{\"id\":\"3\",\"name\":\"一日票\"}"), new BasicNameValuePair("name", "一日票")));
        ListView list = AppRunner.run(screen(MineCollectNewActivity.class), 1500).findViewById(R.id.xlv_collect);
        String row = AppRunner.texts(list.getAdapter().getView(1, null, list), new StringBuilder()).toString();
        assertTrue(row, row.contains("一日票"));
    }

    @Test
    public void nearbyTransportMapIsToldWhereTheUserIs() throws Exception {
        System.setProperty("smartmetro.location", "29.87,121.55");
        Activity a = AppRunner.run(screen(PublicTransportation.class).putExtra("name", "周边交通").putExtra("x", "121.54").putExtra("y", "29.86"), 500);
        WebView map = a.findViewById(R.id.wv_map);
        Object android = shadowOf(map).getJavascriptInterface("android");
        java.lang.reflect.Method locate = android.getClass().getMethod("getLocation");
        locate.setAccessible(true);
        locate.invoke(android); // the page's locate button
        AppRunner.idle(300);
        assertEquals("javascript:showPosition(121.55,29.87)", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void weChatSignInCancelledLeavesTheLoginOpen() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Activity login = AppRunner.run(screen(LoginActivity.class), 500);
        login.findViewById(R.id.tv_weixin).performClick();
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());
        Activity bind = AppRunner.run(screen(WeixinRegistActivity.class).putExtra("openid", ""), 300);
        bind.findViewById(R.id.img_left).performClick();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void ticketCountStopsAtTheLimit() throws Exception {
        Activity a = AppRunner.run(screen(CreateTicketsActivity.class).putExtra("title", "一日票").putExtra("price", 15.0)
                .putExtra("limit", 2).putExtra("currentlimit", 5), 300);
        android.view.View plus = a.findViewById(R.id.iv_createintegralorder_add);
        assertTrue(plus.isEnabled());
        for (int i = 0; i < 3; i++) plus.performClick();
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_createintegralorder_count)).getText().toString());
        assertEquals("数量已经到达限购量", ShadowToast.getTextOfLatestToast());
    }
}
