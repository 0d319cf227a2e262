/*
 * Exercises the home, Life and Mine tabs, the message center, settings, About, web pages, deep
 * links and JPush notifications under Robolectric against the Backend started once before the
 * class. Most screens are launched with AppRunner.run and a wait time. Started intents are read
 * with next(), which takes them one at a time from the application's record, so each test drains
 * what it does not check. find and tap locate views by their exact visible text and press the
 * nearest clickable ancestor. The routing tests call SchemeRouter directly and compare targets
 * through target(), which reads either the intent's data or its schemeUri extra.
 */
package com.pelvovo.smartmetro.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.WelcomeAppActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordDetailActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.MessageType;
import com.pelvovo.smartmetro.fragment.LifeFragment;
import com.pelvovo.smartmetro.fragment.MainFragment;
import java.io.File;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, Life, messages, the Mine menu pages, settings, About, web pages, deep links and push. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsJobsTest {

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    private static final Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The view showing this text (first in the tree), or null. */
    static View find(View view, String text) {
        // A hidden view cuts off its whole subtree, so text on a gone or invisible row is never
        // matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The match is exact on the full text, so a label with a count such as "(1)" must be given
        // with the count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, so the first match in layout order wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the row or button that shows this text. */
    static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        // On a miss, the failure message lists every visible text of the window to show what was
        // there instead.
        assertNotNull(text + " in " + AppRunner.texts(activity.getWindow().getDecorView(), new StringBuilder()), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        AppRunner.press(v);
        AppRunner.idle(300);
    }

    private static Intent next() {
        // Takes and removes the oldest recorded started intent, or returns null when none is left,
        // so calling it again moves to the next one.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static String texts(Activity a) {
        return AppRunner.texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    private static MainActivity main(int tab) throws Exception {
        // The stored tab index is written before the launch so MainActivity opens on that tab: 0
        // is home, 3 is Life, 4 is Mine in the tests below.
        MyApplication.prefsEditor.putInt("settingChooseTabIndex", tab).commit();
        MainActivity main = (MainActivity) AppRunner.run(new Intent(app(), MainActivity.class), 2000);
        // Drops one pending started intent so that later next() calls see only what the test
        // itself triggers.
        next();
        return main;
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        // Only fragments currently in the support manager count; an absent one fails the test
        // instead of returning null.
        throw new AssertionError(type + " not shown");
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void homeTabOpensItsPagesAndTheWebPageTalksToTheApp() throws Exception {
        CardJobsTest.login("13900000901");
        // The token is taken before the web page runs, so the bridge's getToken result below can
        // be compared with the logged-in session.
        String token = MyApplication.token;
        MainActivity main = main(0);
        View home = fragment(main, MainFragment.class).getView();
        AppRunner.idle(1000);
        AppRunner.press(home.findViewById(R.id.image_culture01));
        Intent culture = next();
        assertEquals(WebViewActivity.class.getName(), culture.getComponent().getClassName());
        assertTrue(culture.getStringExtra("URL").startsWith("https://"));
        AppRunner.press(home.findViewById(R.id.iv_ad));
        assertNotNull(next().getStringExtra("URL"));
        AppRunner.press(home.findViewById(R.id.actionView3));
        assertEquals(BankInformationActivity.class.getName(), next().getComponent().getClassName());

        WebViewActivity page = (WebViewActivity) AppRunner.run(culture, 1000);
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("ucityApp");
        // The page's bridge must hand the page the session token, change the screen title on
        // setTitle, and close the screen on finish.
        assertEquals(token, bridge.getClass().getMethod("getToken").invoke(bridge));
        bridge.getClass().getMethod("setTitle", String.class).invoke(bridge, "活动详情");
        AppRunner.idle(200);
        assertTrue(texts(page).contains("活动详情"));
        bridge.getClass().getMethod("finish").invoke(bridge);
        AppRunner.idle(200);
        assertTrue(page.isFinishing());
    }

    @Test
    public void messageCenterShowsUnreadOrdersAndMarksThemRead() throws Exception {
        String phone = "13900000902";
        CardJobsTest.login(phone);
        Backend.gateIn(phone, "0110");
        // Entering and leaving the gates produces one order, whose code the order message must
        // carry through to the record detail.
        String order = Backend.gateOut(phone, "0108");
        Activity center = AppRunner.run(new Intent(app(), MessageCenterActivity.class), 1500);
        assertTrue(texts(center), texts(center).contains("订单相关 (1)"));
        assertTrue(texts(center).contains("新用户乘车立减"));
        tap(center, "订单相关 (1)");
        Activity orders = AppRunner.run(next(), 1500);
        tap(orders, "行程扣款");
        Intent detail = next();
        assertEquals(QrMetroRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(order, detail.getStringExtra("OrderCode"));
        AppRunner.idle(500);
        // Opening the center again after the order was viewed must no longer show the unread
        // count.
        center = AppRunner.run(new Intent(app(), MessageCenterActivity.class), 1500);
        assertFalse(texts(center).contains("订单相关 (1)"));
        Intent notices = new Intent(app(), MessageCenterAboutActivity.class).putExtra("title", "通知")
                .putExtra("EnumMessageType", MessageType.通知).putExtra("loadUrl", "/itps/message/notice");
        for (int colour : new int[] {R.color.message_about_title, R.color.message_about_expire}) { // unread, then read here only
            Activity list = AppRunner.run(new Intent(notices), 1500);
            assertEquals(app().getResources().getColor(colour), ((TextView) find(list.getWindow().getDecorView(), "系统维护通知")).getCurrentTextColor());
            // Marks notice 1 as read in preferences, so the second pass of the loop expects the
            // read colour.
            MyApplication.prefsEditor.putString("noticeRead1", "1").commit();
        }
    }

    @Test
    public void lifeTabShowsNewsThatOpenTheirPages() throws Exception {
        MainActivity main = main(3);
        LifeFragment life = fragment(main, LifeFragment.class);
        AppRunner.idle(1500);
        String shown = AppRunner.texts(life.getView(), new StringBuilder()).toString();
        assertTrue(shown, shown.length() > 0);
        AppRunner.press(((ViewGroup) life.getView().findViewById(R.id.rv_news_list)).getChildAt(0));
        // The first news row must open its page URL in the web screen.
        assertEquals("https://app.transit.example/news/1.html", next().getStringExtra("URL"));
        Activity news = AppRunner.run(new Intent(app(), LifeNewsActivity.class), 500);
        assertTrue(texts(news).contains("福利"));
        // A row shows its title and time joined by a newline, as the flattened text shows.
        assertTrue(texts(news).contains("间隔更短！宁波轨道交通即将迈 入“4”时代\n02/20 11:20")); // a row's title and time
        AppRunner.press(((ViewGroup) news.findViewById(R.id.rv_news_list)).getChildAt(0));
    }

    @Test
    public void mineMenuOpensLostAndFoundNoticeAndFeedbackPages() throws Exception {
        MainActivity main = main(4);
        tap(main, "失物招领");
        assertEquals("https://static-pages.example/static/LostProperty.html", next().getStringExtra("URL"));
        tap(main, "乘车须知");
        assertEquals("https://static-pages.example/static/PassengerNotice.html", next().getStringExtra("URL"));
        tap(main, "用户反馈");
        Intent feedback = next();
        WebViewActivity page = (WebViewActivity) AppRunner.run(feedback, 1000);
        // The feedback page is checked on the loaded WebView, since its URL keeps the literal &
        // inside the file name.
        assertEquals("https://static-pages.example/static/Questions&Suggestions.html", ((WebView) page.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void settingsTurnPushOffChooseStartTabClearCacheAndRate() throws Exception {
        Activity settings = AppRunner.run(new Intent(app(), SettingsActivity.class), 300);
        AppRunner.press(settings.findViewById(R.id.rl_push));
        Activity push = AppRunner.run(next(), 300);
        AppRunner.press(push.findViewById(R.id.rl_push));
        // Pressing the push row on the push screen must stop JPush for the app.
        assertTrue(JPushInterface.isPushStopped(app()));

        AppRunner.press(settings.findViewById(R.id.rl_display));
        Activity display = AppRunner.run(next(), 300);
        AppRunner.press(display.findViewById(R.id.rl_choose_tab));
        // Choosing list item 1 stores tab index 2, as asserted next.
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AppRunner.idle(200);
        assertEquals(2, MyApplication.prefs.getInt("settingChooseTabIndex", 0));

        AppRunner.press(settings.findViewById(R.id.rl_api));
        assertNotNull(AppRunner.run(next(), 300).findViewById(R.id.layout_header_drawer));

        new File(app().getCacheDir(), "page.bin").createNewFile();
        // 2048 bytes in the cache directory must show as "2.00KB", which is 2048 / 1024 with two
        // decimals.
        java.nio.file.Files.write(new File(app().getCacheDir(), "page.bin").toPath(), new byte[2048]);
        settings = AppRunner.run(new Intent(app(), SettingsActivity.class), 300);
        assertEquals("2.00KB", ((TextView) settings.findViewById(R.id.tv_cache_size)).getText().toString());
        AppRunner.press(settings.findViewById(R.id.rl_cache_clear));
        // Clearing happens only after the positive button of the confirmation dialog, after which
        // the size reads "0.00KB".
        AppRunner.press(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        AppRunner.idle(200);
        assertEquals("0.00KB", ((TextView) settings.findViewById(R.id.tv_cache_size)).getText().toString());
        AppRunner.run(new Intent(app(), MainActivity.class), 500);
        // Launching the main screen after the clear must write "main_content" into the cache
        // again.
        assertNotNull(MyApplication.cacheManager.getAsJSONObject("main_content")); // the cache works again

        AppRunner.press(settings.findViewById(R.id.rl_market));
        // The rating row opens the market details page for this package.
        assertEquals(Uri.parse("market://details?id=com.pelvovo.smartmetro"), next().getData());
    }

    @Test
    public void aboutShowsTheVersionAndDownloadsTheUpdate() throws Exception {
        // An older install: the back end's release (InsideVersion 1) is newer.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
        Activity about = AppRunner.run(new Intent(app(), AboutActivity.class), 300);
        // The displayed version text is checked before the update flow starts.
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // The storage permission is granted first because the download writes the package file to
        // external storage.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner.press(about.findViewById(R.id.tv_check_update));
        AppRunner.idle(1000);
        Dialog update = ShadowDialog.getLatestDialog();
        AppRunner.press(update.findViewById(R.id.tv_update));
        Intent install = null;
        // Polls for up to 40 × 100 ms, 4 s in all, since the install intent appears only once the
        // download finishes.
        for (int i = 0; i < 40 && install == null; i++) {
            AppRunner.idle(100);
            install = next();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Environment.getExternalStorageDirectory(), app().getCacheDir() + "/pelvovo1.apk").length() > 0);

        // Seven taps on the image open the app info page.
        for (int i = 0; i < 7; i++) AppRunner.press(about.findViewById(R.id.imageView));
        assertEquals("https://app.metroservice.example/appInfo.html", next().getStringExtra("URL"));
    }

    @Test
    public void deepLinksAndPushOpenTheirScreens() throws Exception {
        CardJobsTest.login("13900000903");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smartmetro://welcome?page=0&index=3"), app(), WelcomeAppActivity.class);
        // The welcome link's index=3 must land on the main screen's fourth tab.
        MainActivity main = (MainActivity) AppRunner.run(link, 3000);
        assertTrue(main.isCurrentPage(3));

        // A notification with type 2 and params page=3 must open a welcome link carrying page=3,
        // which leads to the ride list.
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app().getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":2,\"params\":\"page=3\"}");
        app().sendBroadcast(push);
        AppRunner.idle(200);
        Intent opened = next();
        assertEquals(Uri.parse("smartmetro://welcome?page=3"), opened.getData());
        Activity rides = AppRunner.run(opened, 3000);
        assertTrue(rides.toString(), rides instanceof QrMetroRideListActivity);
    }

    // ---- rules -------------------------------------------------------------------------------

    @Test
    public void pushAndLinkRoutingRules() throws Exception {
        // A bad or missing index opens the main screen's first tab; without "type" beside "params" nothing opens.
        new com.pelvovo.smartmetro.scheme.SchemeRouter(app(), 2, "page=0&index=x").route();
        String home = target(next());
        // Either form is accepted, because target() reads the link from the data of a splash
        // intent or from the schemeUri extra of a main-screen intent.
        assertTrue(home, home.endsWith("?index=0") || home.endsWith("page=0&index=0"));
        new com.pelvovo.smartmetro.scheme.SchemeRouter(app(), 2, "").route();
        assertTrue(target(next()).endsWith("index=0"));
        app().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app().getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"params\":\"page=3\"}"));
        AppRunner.idle(100);
        assertNull(next());
        // A web push with an empty title keeps its other parameters.
        new com.pelvovo.smartmetro.scheme.SchemeRouter(app(), 3, "url=https%3A%2F%2Fnews.example%2Fa.html&title=&hideMenu=1").route();
        Intent web = next();
        // The hideMenu value may arrive as an extra or stay in the link.
        assertTrue(target(web), web.getBooleanExtra("hideMenu", false) || target(web).endsWith("&hideMenu=1"));
        // Out of range tabs fall back to the first.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smartmetro://main?index=7"), app(), MainActivity.class);
        // The link is given both as the intent data and as the schemeUri extra, matching how
        // target() reads main-screen intents.
        MainActivity main = (MainActivity) AppRunner.run(link.putExtra("schemeUri", Uri.parse("smartmetro://main?index=7")), 300);
        assertTrue(main.isCurrentPage(0));
    }

    /** Where a routed intent leads: the splash's link, or the running main screen's. */
    private static String target(Intent i) {
        // String.valueOf turns a missing link into "null", so the endsWith checks fail instead of
        // throwing.
        return String.valueOf(i.getData() != null ? i.getData() : i.getParcelableExtra("schemeUri"));
    }

    @Test
    public void theNearestStationBroadcastIsCachedForThreeMinutes() {
        com.pelvovo.smartmetro.parcel.ParcelData location = new com.pelvovo.smartmetro.parcel.ParcelData();
        location.data.put("Name", "鼓楼");
        // Sends the location broadcast to this package only; its receiver must store the parcel's
        // map in ACache under "location".
        app().sendBroadcast(new Intent("com.pelvovo.smartmetro.location_broadcast_action").setPackage(app().getPackageName())
                .putExtra("location", location));
        AppRunner.idle(100);
        assertEquals("鼓楼", ((java.util.Map<?, ?>) org.afinal.simplecache.ACache.get(app()).getAsObject("location")).get("Name"));
    }

    @Test
    public void busToStationAndTestScreensOpen() throws Exception {
        // Only checks that both screens open; the bus screen must include its status bar view.
        assertNotNull(AppRunner.run(new Intent(app(), BusToStationActivity.class), 100).findViewById(R.id.statusbar));
        assertNotNull(AppRunner.run(new Intent(app(), MainTestActivity.class), 100));
    }
}
