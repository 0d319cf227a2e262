/*
 * Robolectric tests that start older-generation screens the way the app does and check them
 * against the local back end. The screens covered include favourites, nearby transport, chat
 * sign-in binding, the home and discovery tabs, the station chooser, the transport list and ticket
 * ordering. Started activities are taken from the application's recorded intents by started() and
 * run with AppRunner. Results are handed back by hand with receiveResult, because Robolectric only
 * records activities. Some tests sign in first through LegacyScreensTest.signIn and then use the
 * token it leaves in MyApplication.
 */
package com.pelvovo.smartmetro.legacy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.CreateTicketsActivity;
import com.pelvovo.smartmetro.activities.MineCollectNewActivity;
import com.pelvovo.smartmetro.activities.PublicTransListActivity;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.activities.WeixinRegistActivity;
import com.pelvovo.smartmetro.function.location.PublicTransportation;
import com.pelvovo.smartmetro.function.location.StationSelectActivity;
import com.pelvovo.smartmetro.function.login.LoginActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.mainactivity.MainActivity;
import com.pelvovo.smartmetro.mainactivity.TabDiscoveryActivity;
import com.pelvovo.smartmetro.mainactivity.TabTopActivity;
import com.pelvovo.smartmetro.util.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    /**
     * Pops the next recorded start; null once the queue is empty, which the drain loops rely on.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * An explicit intent for a screen, so its extras can be added before it runs.
     */
    private static Intent screen(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void favouritesListWhatTheUserCollected() throws Exception {
        LegacyScreensTest.signIn();
        // Before anything is collected, the screen shows its empty layout.
        Activity empty = AppRunner.run(screen(MineCollectNewActivity.class), 1500);
        assertTrue(empty.findViewById(R.id.layout_empty).isShown());
        // Creates a favourite directly on the back end with the signed-in token, so the screen has
        // something to list.
        Utils.getSSLPost("https://api.smartmetro.example/UMS/FM/CreateFM", Arrays.asList(new BasicNameValuePair("Token", MyApplication.token),
                new BasicNameValuePair("type", "1"), new BasicNameValuePair("content", "{\"id\":\"3\",\"name\":\"一日票\"}"), new BasicNameValuePair("name", "一日票")));
        ListView list = AppRunner.run(screen(MineCollectNewActivity.class), 1500).findViewById(R.id.xlv_collect);
        // The new entry is read from position 1.
        String row = AppRunner.texts(list.getAdapter().getView(1, null, list), new StringBuilder()).toString();
        assertTrue(row, row.contains("一日票"));
    }

    @Test
    public void nearbyTransportMapIsToldWhereTheUserIs() throws Exception {
        // Latitude first, then longitude; the page gets them back in the other order.
        System.setProperty("smartmetro.location", "29.87,121.55");
        Activity a = AppRunner.run(screen(PublicTransportation.class).putExtra("name", "周边交通").putExtra("x", "121.54").putExtra("y", "29.86"), 500);
        WebView map = a.findViewById(R.id.wv_map);
        Object android = shadowOf(map).getJavascriptInterface("android");
        // The interface object's class may not be public, so the method is found by reflection and
        // made accessible.
        java.lang.reflect.Method locate = android.getClass().getMethod("getLocation");
        locate.setAccessible(true);
        locate.invoke(android); // the page's locate button
        AppRunner.idle(300);
        // The property's "29.87,121.55" comes out as showPosition(121.55,29.87), longitude first.
        assertEquals("javascript:showPosition(121.55,29.87)", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void weChatSignInIsBoundToTheAccountAndThenSignsItIn() throws Exception {
        String phone = LegacyScreensTest.signIn();
        // A package record with that name makes the chat app appear installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Activity login = AppRunner.run(screen(LoginActivity.class), 500);
        AppRunner.press(login.findViewById(R.id.tv_weixin));
        AppRunner.idle(1000);
        // The chat account has no phone yet, so the login screen starts the binding screen.
        Activity bind = AppRunner.run(started(), 300); // the WeChat account has no phone yet
        ((EditText) bind.findViewById(R.id.et_account)).setText(phone);
        ((EditText) bind.findViewById(R.id.et_password)).setText("wrong1");
        AppRunner.press(bind.findViewById(R.id.btn_phone));
        AppRunner.idle(1000);
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast()); // the page's only word for a refused binding
        ((EditText) bind.findViewById(R.id.et_password)).setText("secret1");
        AppRunner.press(bind.findViewById(R.id.btn_phone));
        AppRunner.idle(1000);
        // Delivers the binding screen's result to the login screen, which then finishes.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertTrue(login.isFinishing());
        // A second sign-in through the same account finishes the login at once, now that it is
        // bound.
        Activity again = AppRunner.run(screen(LoginActivity.class), 500);
        AppRunner.press(again.findViewById(R.id.tv_weixin));
        AppRunner.idle(1000);
        assertTrue(again.isFinishing());
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("token", "");
        // The stored token must belong to the signed-in phone's account.
        JSONObject me = new JSONObject(Utils.getSSL("https://api.transit.example/UMS/UM/GetCurrentUser?Token=" + token));
        assertEquals(phone, me.getJSONObject("Data").getString("UserName"));
    }

    @Test
    public void loginFromTheHomeMessageIconReturnsToTheHome() throws Exception {
        String phone = LegacyScreensTest.signIn();
        // Clears the saved token so the home screen treats the user as signed out.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("token", "").commit();
        Activity main = AppRunner.run(screen(MainActivity.class), 500);
        ActivityController<TabTopActivity> home = Robolectric.buildActivity(TabTopActivity.class);
        // The parent is set before setup, so the home screen starts inside the main screen.
        shadowOf(home.get()).setParent(main); // the home tab, as the tab host embeds it (Robolectric can't start tab contents)
        AppRunner.press(home.setup().get().findViewById(R.id.img_right));
        Activity login = AppRunner.run(started(), 500);
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        AppRunner.press(login.findViewById(R.id.btn_login));
        AppRunner.idle(1500);
        // Delivers the login result to main, which should stay open and switch to its "main" tab.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppRunner.idle(500);
        assertTrue(login.isFinishing() && !main.isFinishing());
        assertEquals("main", MainActivity.iTabHost.getCurrentTabTag());
    }

    @Test
    public void discoveryOpensADistrictWhoseNewsLeadToTheGood() throws Exception {
        Activity discovery = AppRunner.run(screen(TabDiscoveryActivity.class), 1000);
        String news = AppRunner.texts(discovery.findViewById(R.id.ll_discovery_guess), new StringBuilder()).toString();
        // The three news items must appear in this order.
        assertTrue(news, news.indexOf("天一广场夏季促销") < news.indexOf("东部新城商场开业") && news.indexOf("东部新城商场开业") < news.indexOf("鼓楼步行街美食节"));
        WebView event = discovery.findViewById(R.id.wv_add);
        // Progress 100 tells the screen the page has finished loading.
        shadowOf(event).getWebChromeClient().onProgressChanged(event, 100); // the event page has loaded
        String link = "http://wx1.metro-app.example/MetroService/Dtgo/Goods?id=1";
        // The link already has a query, so the token is appended with "&token=".
        shadowOf(event).getWebViewClient().shouldOverrideUrlLoading(event, link); // a link on it
        assertTrue(shadowOf(event).getLastLoadedUrl(), shadowOf(event).getLastLoadedUrl().startsWith(link + "&token="));
        GridView districts = discovery.findViewById(R.id.gv_discovery);
        while (started() != null) ;
        // The empty loop above drains earlier starts, so the next started() is this tap's.
        AppRunner.press(districts.getChildAt(1));
        Activity district = AppRunner.run(started(), 1000);
        LinearLayout list = district.findViewById(R.id.ll_businessdistrict_list);
        assertEquals(1, list.getChildCount());
        AppRunner.press(list.getChildAt(0));
        Activity page = AppRunner.run(started(), 300);
        String url = page.getIntent().getStringExtra("url");
        WebView web = page.findViewById(R.id.wv_add);
        // A link to another site leaves the WebView on its page and goes to the browser as a plain
        // VIEW intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/page.html"); // a link to another site
        assertEquals("https://elsewhere.example/page.html", started().getDataString()); // in the browser, without the token
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(url));
        Object wmjp = shadowOf(web).getJavascriptInterface("wmjp");
        java.lang.reflect.Method jump = wmjp.getClass().getMethod("redirectapp", String.class, String.class);
        jump.setAccessible(true);
        // The page URL's goods parameter becomes the id in the JSON passed to the jump.
        jump.invoke(wmjp, "1", "{\"id\":\"" + android.net.Uri.parse(url).getQueryParameter("goods") + "\"}"); // the page's button
        Activity good = AppRunner.run(started(), 1000);
        String shown = AppRunner.texts(good.getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(shown, shown.contains("一日票"));
    }

    @Test
    public void homeShowsTheRunningAdvertsWhichOpenTheirGood() throws Exception {
        GridView adverts = AppRunner.run(screen(TabTopActivity.class), 1000).findViewById(R.id.gv_topactivity_adv);
        // Only two adverts are shown, and the second opens the good with id "3".
        assertEquals(2, adverts.getAdapter().getCount()); // the third has ended
        while (started() != null) ;
        AppRunner.press(adverts.getChildAt(1));
        assertEquals("3", started().getStringExtra("id"));
    }

    @Test
    public void homeNewsAreListedOnceAfterAPullToRefresh() throws Exception {
        Activity home = AppRunner.run(screen(TabTopActivity.class), 1000);
        android.widget.ViewFlipper news = home.findViewById(R.id.viewfli);
        int shown = news.getChildCount();
        assertTrue(shown > 0);
        // The refresh listener is private, so reflection fetches it to fire a refresh as a pull
        // would.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.srl_member))).onRefresh();
        AppRunner.idle(1500);
        // The same number of news views after a refresh means the items were not added twice.
        assertEquals(shown, news.getChildCount());
    }

    @Test
    public void homeBannerOpensItsPage() throws Exception {
        Activity home = AppRunner.run(screen(TabTopActivity.class), 1000);
        while (started() != null) ;
        // The first banner child opens its web page.
        AppRunner.press(((android.view.ViewGroup) home.findViewById(R.id.ipv_top_viewer)).getChildAt(0));
        Intent page = started();
        assertEquals(WebViewUrlActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith("https://static-pages.example/static/"));
    }

    @Test
    public void favouriteStationCardsNameTheirStations() throws Exception {
        LegacyScreensTest.signIn();
        // Collects two stations for the signed-in user before the home screen loads.
        for (String id : new String[]{"16", "17"})
            Utils.getSSL("https://api.transit.example/SWMS/SSIM/CollectAndCanelStation?StationID=" + id + "&IsCollect=true&Token=" + MyApplication.token);
        // The flag is reset because home screens from earlier tests stay set without a pause.
        org.robolectric.util.ReflectionHelpers.setStaticField(TabTopActivity.class, "isCount", false); // the home screens of earlier tests were never paused
        Activity home = AppRunner.run(screen(TabTopActivity.class), 2000);
        assertEquals("鼓楼", ((TextView) home.findViewById(R.id.tv_stationname1)).getText().toString());
        assertEquals("樱花公园", ((TextView) home.findViewById(R.id.tv_stationname2)).getText().toString());
    }

    @Test
    public void stationChooserListsByLetterAndReturnsThePick() throws Exception {
        Activity chooser = AppRunner.run(screen(StationSelectActivity.class).putExtra("type", "start"), 500); // as home's route button starts it
        ListView list = chooser.findViewById(R.id.lv_metro);
        // Each row's texts joined with newlines: the letter header, then the name.
        assertEquals("B\n北站\n", AppRunner.texts(list.getAdapter().getView(0, null, list), new StringBuilder()).toString());
        AppRunner.press(chooser.findViewById(R.id.tv_db)); // the landmarks
        AppRunner.idle(1000);
        list = chooser.findViewById(R.id.lv_metro);
        // The landmark tab lists by letter as well.
        assertEquals("B\n滨江公园\n", AppRunner.texts(list.getAdapter().getView(0, null, list), new StringBuilder()).toString());
        list.performItemClick(null, 0, 0);
        // Picking a landmark returns result code 10 with its station id and suggested exit.
        assertEquals(10, shadowOf(chooser).getResultCode());
        assertEquals("18", shadowOf(chooser).getResultIntent().getStringExtra("stationId"));
        assertEquals("C出口", shadowOf(chooser).getResultIntent().getStringExtra("suggestExit"));
    }

    @Test
    public void transportListNamesEachPointsKind() throws Exception {
        HashMap<String, Object> bus = new HashMap<>(), bike = new HashMap<>();
        bus.put("name", "鼓楼公交站");
        bus.put("distance", "120");
        bus.put("showText", "9路");
        bus.put("type", "1");
        bike.put("name", "鼓楼A口自行车点");
        bike.put("distance", "80");
        bike.put("showText", "");
        bike.put("type", "2");
        // Eight lists, one per kind of point in order; only bus and bike have entries.
        ArrayList lists = new ArrayList();
        lists.add(new ArrayList<>(Arrays.asList(bus)));
        lists.add(new ArrayList<>(Arrays.asList(bike)));
        for (int i = 0; i < 6; i++) lists.add(new ArrayList<>()); // park, gas, pharmacy, bank, hospital, toilet
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("list", lists);
        ListView list = AppRunner.run(screen(PublicTransListActivity.class).putExtras(extras), 300).findViewById(R.id.lv_trans);
        // Empty kinds add no rows, so only the bus and bike rows show.
        assertEquals(2, list.getAdapter().getCount());
        String row = AppRunner.texts(list.getAdapter().getView(1, null, list), new StringBuilder()).toString();
        // A point of type "2" is labelled as a public bike.
        assertTrue(row, row.contains("鼓楼A口自行车点") && row.contains("公共自行车"));
    }

    @Test
    public void ticketCountStopsAtTheLimit() throws Exception {
        // The purchase limit of 2 is below the current limit of 5.
        Activity a = AppRunner.run(screen(CreateTicketsActivity.class).putExtra("title", "一日票").putExtra("price", 15.0)
                .putExtra("limit", 2).putExtra("currentlimit", 5), 300);
        android.view.View plus = a.findViewById(R.id.iv_createintegralorder_add);
        assertTrue(plus.isEnabled());
        // Three presses go past the limit of 2; the count stops at 2 and a toast says the limit
        // was reached.
        for (int i = 0; i < 3; i++) AppRunner.press(plus);
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_createintegralorder_count)).getText().toString());
        assertEquals("数量已经到达限购量", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ticketTotalFollowsTheCount() throws Exception {
        Activity a = AppRunner.run(screen(CreateTicketsActivity.class).putExtra("title", "一日票").putExtra("price", 15.0)
                .putExtra("limit", 5).putExtra("currentlimit", 5), 300);
        AppRunner.press(a.findViewById(R.id.iv_createintegralorder_add));
        AppRunner.press(a.findViewById(R.id.iv_createintegralorder_add));
        AppRunner.press(a.findViewById(R.id.iv_createintegralorder_minus));
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_orderlist_count)).getText().toString());
        // The total is the count times the 15.0 price, with two decimals.
        assertEquals("¥15.00", ((TextView) a.findViewById(R.id.tv_createticketorder_total)).getText().toString());
    }
}
