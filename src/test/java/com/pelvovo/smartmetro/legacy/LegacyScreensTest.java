/*
 * Drives the app's older screens under Robolectric against a local back end that is started once
 * for the whole class. Each test opens a screen with an explicit intent through AppRunner, fills
 * and presses its views, idles the looper so network replies land, then checks texts, toasts,
 * preferences or the back end's own answers. When a screen starts another for a result, the test
 * runs the child itself and hands its result code and intent back with receiveResult. The static
 * MyApplication.token and the "userInfo" preferences are shared across tests. signIn resets both
 * for a fresh account, and every test ends with all screens finished.
 */
package com.pelvovo.smartmetro.legacy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.CreateIntegralOrderActivity;
import com.pelvovo.smartmetro.activities.CreateSingleOrderActivity;
import com.pelvovo.smartmetro.activities.GetPathLineInfoActivity;
import com.pelvovo.smartmetro.activities.GoodDetailActivity;
import com.pelvovo.smartmetro.activities.IntegralActivity;
import com.pelvovo.smartmetro.activities.IntegralGoodsDetailActivity;
import com.pelvovo.smartmetro.activities.IntegralHistoryActivity;
import com.pelvovo.smartmetro.activities.MineShoppingMallActivity;
import com.pelvovo.smartmetro.activities.MyAddressActivity;
import com.pelvovo.smartmetro.activities.MyOrderListActivity;
import com.pelvovo.smartmetro.activities.StationCollectionActivity;
import com.pelvovo.smartmetro.function.community.CommunityInteractPublishActivity;
import com.pelvovo.smartmetro.function.community.CommunityServiceLostFoundListActivity;
import com.pelvovo.smartmetro.function.community.CommunityServiceShouldKnowListActivity;
import com.pelvovo.smartmetro.activities.WelcomeActivity;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.function.location.StationDetailActivity;
import com.pelvovo.smartmetro.activities.UserInfoActivity;
import com.pelvovo.smartmetro.function.login.ForgetPassActivity;
import com.pelvovo.smartmetro.function.login.LoginActivity;
import com.pelvovo.smartmetro.http.MD5;
import com.pelvovo.smartmetro.mainactivity.MainActivity;
import com.pelvovo.smartmetro.mainactivity.TabCommunityActivity;
import com.pelvovo.smartmetro.mainactivity.TabMapHtmlActivity;
import com.pelvovo.smartmetro.util.Utils;
import java.io.File;
import java.time.LocalTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older generation's jobs, each from the screen the user starts it on, against the back end. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    /**
     * Added to the time-based part of each generated phone, so two signIn calls in the same
     * microsecond still get different numbers; being static, it keeps counting across tests.
     */
    private static int phones = 0;

    /**
     * Runs once before any test; every test, including those that never sign in, reads data served
     * by this back end.
     */
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /**
     * Finishing every screen after each test keeps activities and their static state out of the
     * next test; startChainUnpacksTheMapAndOpensTheTabs shows MainActivity's statics are cleared
     * by this.
     */
    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An explicit intent aimed at one activity class, created on the test application's context.
     */
    private static Intent screen(Class<?> type) {
        return new Intent(app(), type);
    }

    /** Registers a new account with a password through the old endpoints and signs it in; returns the phone. */
    static String signIn() throws Exception {
        // Builds an 11-digit number from "139" and eight zero-padded digits. For example, with
        // nanoTime/1000 = 123456789012 and phones = 0, the remainder mod 100000000 is 56789012,
        // giving 13956789012.
        String phone = "139" + String.format("%08d", (System.nanoTime() / 1000 + phones++) % 100000000);
        // A code must be requested first so that Backend.lastSmsCode has one for this phone when
        // the registration call reads it.
        Utils.getSSL("https://api.transit.example/UMS/UM/CreateVCodeByMobile?MobilePhone=" + phone + "&validateType=1");
        // The password is sent as MD5 of "secret1", the same form the login tests and the direct
        // Login calls use.
        JSONObject r = new JSONObject(Utils.getSSL("https://api.transit.example/UMS/UM/RegisterByMobile?MobilePhone=" + phone
                + "&Password=" + MD5.encode("secret1") + "&VCode=" + Backend.lastSmsCode(phone) + "&DeviceNo=d&UserType=5"));
        // The new account's token is put both in the static field and in the userInfo preferences,
        // so either place reads as signed in.
        MyApplication.token = r.getJSONObject("Data").getString("Token");
        app().getSharedPreferences("userInfo", 0).edit().putString("token", MyApplication.token).commit();
        return phone;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the screen has no such view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startChainUnpacksTheMapAndOpensTheTabs() throws Exception {
        // The welcome chain unpacks the map under this directory, which the later file check
        // depends on, so it has to exist before the screen runs.
        new File("/data/data/" + app().getPackageName()).mkdirs(); // the app's data directory, as the system makes it
        // isFirst is already 1 before the welcome screen starts; after 2500 ms the test expects
        // MainActivity on top.
        app().getSharedPreferences("isFirst", 0).edit().putInt("isFirst", 1).commit();
        Activity top = AppRunner.run(screen(WelcomeActivity.class), 2500);
        assertTrue(top instanceof MainActivity);
        assertEquals("main", MainActivity.iTabHost.getCurrentTabTag());
        // Pressing the member tab must switch the static tab host's current tag from "main" to
        // "member".
        AppRunner.press(top.findViewById(R.id.tab_member));
        assertEquals("member", MainActivity.iTabHost.getCurrentTabTag());
        assertTrue(new File("/data/data/" + app().getPackageName() + "/SmartMetro/assets/htmlMap/mapjs.html").exists());
        AppRunner.finishAll(); // the user leaves the app
        // Leaving the app must clear both statics that MainActivity exposes.
        assertTrue(MainActivity.getContext() == null && MainActivity.iTabHost == null);
    }

    @Test
    public void loginWithPasswordStoresTheToken() throws Exception {
        // The account has to exist before the login screen is tried.
        String phone = signIn();
        // The stored token is blanked so that the final check proves the login screen wrote it
        // again.
        app().getSharedPreferences("userInfo", 0).edit().putString("token", "").commit();
        Activity a = AppRunner.run(screen(LoginActivity.class), 500);
        ((EditText) a.findViewById(R.id.et_account)).setText(phone);
        ((EditText) a.findViewById(R.id.et_password)).setText("wrong1");
        // A wrong password must leave the screen open and show the error toast; only the right
        // password below finishes it.
        AppRunner.press(a.findViewById(R.id.btn_login));
        AppRunner.idle(1500);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_password)).setText("secret1");
        AppRunner.press(a.findViewById(R.id.btn_login));
        AppRunner.idle(1500);
        // A successful login finishes the screen and leaves a non-empty token equal to the stored
        // one.
        assertTrue(a.isFinishing());
        assertEquals(MyApplication.token, app().getSharedPreferences("userInfo", 0).getString("token", ""));
        assertTrue(MyApplication.token.length() > 0);
    }

    @Test
    public void registrationFromTheLoginNeedsTheTextedCodeAndSignsTheNewAccountIn() throws Exception {
        // The number uses a "1370000" prefix, so it can never match one made by signIn, which
        // always starts with "139".
        String phone = "1370000" + String.format("%04d", System.nanoTime() / 1000 % 10000);
        Activity login = AppRunner.run(screen(LoginActivity.class), 500);
        // The register link starts the registration screen through the app, so started() picks up
        // its intent.
        AppRunner.press(login.findViewById(R.id.tv_regist));
        Activity a = AppRunner.run(started(), 500);
        ((EditText) a.findViewById(R.id.et_account)).setText(phone);
        AppRunner.press(a.findViewById(R.id.btn_activation_key));
        AppRunner.idle(1000);
        ((EditText) a.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) a.findViewById(R.id.et_activation_key)).setText(Backend.lastSmsCode(phone).equals("0000") ? "1111" : "0000");
        AppRunner.press(a.findViewById(R.id.btn_register));
        AppRunner.idle(1000);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_activation_key)).setText(Backend.lastSmsCode(phone));
        AppRunner.press(a.findViewById(R.id.btn_register));
        AppRunner.idle(1000);
        assertTrue(a.isFinishing());
        // A direct Login call proves the account now exists with the chosen password.
        JSONObject signIn = new JSONObject(Utils.getSSL("https://app.transit.example/UMS/UM/Login?UserName=" + phone + "&Pwd=" + MD5.encode("secret1")));
        assertEquals(200, signIn.getInt("Code"));
        // The login screen only learns of the registration when this result is handed back; it
        // must then finish, and the token must belong to the new phone.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertTrue(login.isFinishing());
        JSONObject me = new JSONObject(Utils.getSSL("https://api.transit.example/UMS/UM/GetCurrentUser?Token=" + MyApplication.token));
        assertEquals(phone, me.getJSONObject("Data").getString("UserName"));
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheTextedCode() throws Exception {
        // Starts from an account whose password is known.
        String phone = signIn();
        Activity a = AppRunner.run(screen(ForgetPassActivity.class), 500);
        ((EditText) a.findViewById(R.id.et_account)).setText(phone);
        AppRunner.press(a.findViewById(R.id.btn_activation_key));
        AppRunner.idle(1000);
        ((EditText) a.findViewById(R.id.et_password)).setText("newpass2");
        ((EditText) a.findViewById(R.id.et_activation_key)).setText(Backend.lastSmsCode(phone));
        AppRunner.press(a.findViewById(R.id.btn_register));
        AppRunner.idle(1000);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        String login = "https://app.transit.example/UMS/UM/Login?UserName=" + phone + "&Pwd=";
        // After the reset the old password must be refused with code 4103 and the new one accepted
        // with 200.
        assertEquals(4103, new JSONObject(Utils.getSSL(login + MD5.encode("secret1"))).getInt("Code"));
        assertEquals(200, new JSONObject(Utils.getSSL(login + MD5.encode("newpass2"))).getInt("Code"));
    }

    /** Runs the chooser the profile started, lets the user act on it, and hands its result back. */
    private static void choose(Activity profile, int row, java.util.function.Consumer<android.view.ViewGroup> act) throws Exception {
        // The row press makes the profile start the chooser. started() takes that intent from the
        // application, and the profile's own shadow still holds it for receiveResult.
        AppRunner.press(profile.findViewById(row));
        Activity chooser = AppRunner.run(started(), 200);
        // The chooser's content view is given to the caller, which reaches into its layout by
        // child index.
        act.accept((android.view.ViewGroup) chooser.findViewById(android.R.id.content));
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Gives the profile time to send the chosen value to the back end.
        AppRunner.idle(1000);
    }

    @Test
    public void profileNicknameAndGenderAreSaved() throws Exception {
        String phone = signIn();
        app().getSharedPreferences("userInfo", 0).edit().putString("nickname", "").commit();
        Activity profile = AppRunner.run(screen(UserInfoActivity.class), 1000);
        assertEquals(phone, text(profile, R.id.tv_tel));
        choose(profile, R.id.ll_userinfo_name, v -> {
            ((EditText) ((android.view.ViewGroup) v.getChildAt(0)).getChildAt(0)).setText("小王");
            AppRunner.press(((android.view.ViewGroup) v.getChildAt(0)).getChildAt(1));
        });
        // Presses the third child of the gender chooser; the later assertion expects this to be
        // "女".
        choose(profile, R.id.ll_userinfo_gender, v -> AppRunner.press(((android.view.ViewGroup) v.getChildAt(0)).getChildAt(2)));
        // The nickname preference is blanked again, so the fresh profile screen cannot show the
        // name from that preference.
        app().getSharedPreferences("userInfo", 0).edit().putString("nickname", "").commit();
        Activity again = AppRunner.run(screen(UserInfoActivity.class), 1000);
        assertEquals("小王", text(again, R.id.tv_nickname));
        assertEquals("女", text(again, R.id.tv_gender));
    }

    @Test
    public void profilePhotoIsUploadedAndBecomesTheHead() throws Exception {
        signIn();
        Activity profile = AppRunner.run(screen(UserInfoActivity.class), 1000);
        // These bytes are written to a temporary file and must come back unchanged from the
        // uploaded head URL.
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 0, 1, (byte) 0x80, '\r', '\n', (byte) 0xff, (byte) 0xd9};
        File photo = File.createTempFile("head", ".jpg");
        java.nio.file.Files.write(photo.toPath(), picture);
        AppRunner.press(profile.findViewById(R.id.img_photo));
        // The photo chooser is not run. Its result is delivered by hand as code 20 with the file
        // path in "fileName".
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, 20, new Intent().putExtra("fileName", photo.getPath())); // ChoosePhotoActivity's result
        AppRunner.idle(1500);
        // The current user's HeadUrl is read back from the back end, and its download is compared
        // byte for byte with the file.
        String head = new JSONObject(Utils.getSSL("https://api.transit.example/UMS/UM/GetCurrentUser?Token=" + MyApplication.token)).getJSONObject("Data").getString("HeadUrl");
        try (java.io.InputStream in = new java.net.URL(head).openStream()) {
            org.junit.Assert.assertArrayEquals(picture, in.readAllBytes());
        }
    }

    @Test
    public void routeBetweenTwoStationsShowsPriceAndStops() throws Exception {
        // The route screen takes both station ids and names as extras and loads the route itself
        // within 1500 ms.
        Intent i = screen(GetPathLineInfoActivity.class).putExtra("startstationid", 11).putExtra("endstationid", 27)
                .putExtra("startstation", "望江路").putExtra("endstation", "科技园");
        Activity a = AppRunner.run(i, 1500);
        // The path count must parse as a positive integer; a non-numeric text fails with
        // NumberFormatException.
        assertTrue(Integer.parseInt(text(a, R.id.tv_gpli_top_pathcount)) > 0);
        assertTrue(text(a, R.id.tv_gpli_top_price).length() > 0);
        assertEquals("望江路", text(a, R.id.tv_gpli_top_startstation));
        assertEquals("樱花公园方向", text(a, R.id.tv_gpli_startdirection));
    }

    @Test
    public void swappedRouteSearchesFromTheFormerEnd() throws Exception {
        Activity map = AppRunner.run(screen(TabMapHtmlActivity.class), 500);
        // The map page's JavaScript bridge is registered under "control"; calling it directly
        // stands in for tapping a marker.
        TabMapHtmlActivity.JsInteration page = (TabMapHtmlActivity.JsInteration) shadowOf((WebView) map.findViewById(R.id.wv_map)).getJavascriptInterface("control");
        // Each marker click selects a station, and the following press stores it as start or as
        // end.
        page.onMarkerClicked("11", "望江路", "1");
        AppRunner.press(map.findViewById(R.id.rl_set_start));
        page.onMarkerClicked("27", "科技园", "1");
        AppRunner.press(map.findViewById(R.id.rl_set_end));
        // After the swap the search must start from the former end, so the route screen shows the
        // two names reversed.
        AppRunner.press(map.findViewById(R.id.ivSwap));
        AppRunner.press(map.findViewById(R.id.rl_search));
        Activity route = AppRunner.run(started(), 1500);
        assertEquals("科技园", text(route, R.id.tv_gpli_top_startstation));
        assertEquals("望江路", text(route, R.id.tv_gpli_top_endstation));
    }

    /**
     * Pops the next intent the application started, or null when none is queued; each call
     * consumes one, which is why the empty while loops drain the queue.
     */
    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Collects the text of every view in the screen's window into one string, used for contains
     * checks.
     */
    private static String shown(Activity a) {
        return AppRunner.texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    @Test
    public void goodIsOrderedAndWaitsForPayment() throws Exception {
        signIn();
        Activity detail = AppRunner.run(screen(GoodDetailActivity.class).putExtra("id", "1"), 1500);
        AppRunner.press(detail.findViewById(R.id.tv_gooddetail_buy));
        Activity order = AppRunner.run(started(), 500);
        AppRunner.press(order.findViewById(R.id.ll_createsingleorder_distributionmode));
        // The delivery mode comes from a dialog, so the latest dialog is the one the press just
        // opened.
        AppRunner.press(ShadowDialog.getLatestDialog().findViewById(R.id.tv_popselectdistributionmode_kd));
        // One press of the add button before the address is chosen; the total is checked
        // afterwards.
        AppRunner.press(order.findViewById(R.id.iv_createsingleorder_add));
        AppRunner.press(order.findViewById(R.id.ll_createsingleorder_address));
        // The address chooser is not run; its result is delivered with the intent the order screen
        // just started.
        shadowOf(order).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("id", "1").putExtra("name", "张三")
                .putExtra("phone", "13900001111").putExtra("address", "浙江省宁波市海曙区中山路1号"));
        AppRunner.idle(1000);
        // Every character other than digits and dots is removed before comparing, so labels or a
        // currency sign around the number don't matter.
        assertEquals("36.0", ((TextView) order.findViewById(R.id.tv_createsingleorder_total)).getText().toString().replaceAll("[^0-9.]", ""));
        AppRunner.press(order.findViewById(R.id.ll_createsingleorder_alipay));
        AppRunner.idle(1500);
        // The order list is loaded from the back end, so the new order must appear there as
        // awaiting payment.
        ListView orders = AppRunner.run(screen(MyOrderListActivity.class), 1500).findViewById(R.id.xlv_myorderliset);
        StringBuilder list = new StringBuilder();
        // Each row is built straight from the adapter, so every row it holds is read, not just the
        // views attached to the list.
        for (int i = 0; i < orders.getAdapter().getCount(); i++) AppRunner.texts(orders.getAdapter().getView(i, null, orders), list);
        assertTrue(list.toString(), list.indexOf("地铁纪念卡") >= 0 && list.indexOf("待付款") >= 0);
    }

    /** A new user presses buy on the good's page; returns the order screen it opens. */
    private static Activity buy(String good) throws Exception {
        // Each call registers and signs in a new account, so orders from earlier tests are never
        // mixed in.
        signIn();
        AppRunner.press(AppRunner.run(screen(GoodDetailActivity.class).putExtra("id", good), 1500).findViewById(R.id.tv_gooddetail_buy));
        return AppRunner.run(started(), 500);
    }

    @Test
    public void smartBoxIsPickedForAGoodThatOffersIt() throws Exception {
        Activity order = buy("1");
        AppRunner.press(order.findViewById(R.id.ll_createsingleorder_distributionmode));
        // Picks the smart-box option in the delivery dialog; the address row then opens the box
        // chooser rather than the address list.
        AppRunner.press(ShadowDialog.getLatestDialog().findViewById(R.id.tv_popselectdistributionmode_zng));
        AppRunner.press(order.findViewById(R.id.ll_createsingleorder_address));
        Intent ask = started();
        Activity boxes = AppRunner.run(ask, 500);
        ListView areas = boxes.findViewById(R.id.listview1), box = boxes.findViewById(R.id.listview2);
        // The area at position 2 is clicked, and the box list then offers that area's boxes.
        areas.performItemClick(areas.getAdapter().getView(2, null, areas), 2, 2); // 鼓楼
        box.performItemClick(box.getAdapter().getView(0, null, box), 0, 0);
        // The box chooser's own result is handed back under the intent that started it.
        shadowOf(order).receiveResult(ask, shadowOf(boxes).getResultCode(), shadowOf(boxes).getResultIntent());
        assertEquals("鼓楼站厅A柜", text(order, R.id.tv_createsingleorder_address));
    }

    @Test
    public void ticketIsOrderedAtItsPrice() throws Exception {
        Activity order = buy("3");
        assertTrue(order instanceof CreateSingleOrderActivity);
        // For good "3" the order screen must be the single-order one and show the price as "15.0".
        assertEquals("15.0", text(order, R.id.tv_orderlist_price));
    }

    @Test
    public void newAddressIsListed() throws Exception {
        signIn();
        Activity list = AppRunner.run(screen(MyAddressActivity.class), 1000);
        AppRunner.press(list.findViewById(R.id.tv_right)); // 编辑 shows 新增地址
        AppRunner.press(list.findViewById(R.id.tv_myaddress_addnew));
        Activity edit = AppRunner.run(started(), 500);
        ((EditText) edit.findViewById(R.id.et_addressedit_name)).setText("李四");
        ((EditText) edit.findViewById(R.id.et_addressedit_mobile)).setText("13900002222");
        ((EditText) edit.findViewById(R.id.et_addressedit_address)).setText("中山路1号");
        // Opens the area chooser; its result is delivered by hand with the province, city and area
        // names and ids.
        AppRunner.press(edit.findViewById(R.id.rl_addressedit_area));
        shadowOf(edit).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("provincename", "浙江省").putExtra("provinceID", "33")
                .putExtra("cityname", "宁波市").putExtra("cityID", "3302").putExtra("areaname", "海曙区").putExtra("areaID", "330203"));
        // The right-hand title button saves the address; the new list must show the name and the
        // joined full address.
        AppRunner.press(edit.findViewById(R.id.tv_right));
        AppRunner.idle(1500);
        String shown = shown(AppRunner.run(screen(MyAddressActivity.class), 1500));
        assertTrue(shown, shown.contains("李四") && shown.contains("浙江省宁波市海曙区中山路1号"));
    }

    @Test
    public void pointsBuyAGoodOnceAndAreThenShort() throws Exception {
        signIn();
        // A sign-in check credits points first, and the history must later list it as 每日签到.
        Utils.getSSL("https://api.transit.example/UMS/UM/SignCheck?Token=" + MyApplication.token);
        AppRunner.run(screen(MineShoppingMallActivity.class), 1000);
        Activity detail = AppRunner.run(screen(IntegralGoodsDetailActivity.class).putExtra("id", "2"), 1500);
        Object wmjp = shadowOf((WebView) detail.findViewById(R.id.wv_integralgoodsdetail)).getJavascriptInterface("wmjp");
        // The bridge object's class is not imported, so its method is looked up by name and made
        // accessible before invoking.
        java.lang.reflect.Method callMe = wmjp.getClass().getMethod("CallMeMayBe", String.class);
        callMe.setAccessible(true);
        // Calls the bridge from a separate thread, then waits for it; idling afterwards lets the
        // call dialog reach the main looper and show.
        Thread bridge = new Thread(() -> { // the page's call button, on the bridge's own thread
            try {
                callMe.invoke(wmjp, "0574-87654321");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        bridge.join();
        AppRunner.idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CallDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Tries the same exchange twice; the history below must record it only once.
        for (int round = 0; round < 2; round++) {
            while (started() != null) ; // the order list the first exchange opens
            AppRunner.press(detail.findViewById(R.id.tv_integralgoodsdetail_buy));
            Activity order = AppRunner.run(started(), 500);
            AppRunner.press(order.findViewById(R.id.iv_createintegralorder_add));
            // Sets the pickup point through the order screen's static setter before the exchange
            // is confirmed.
            CreateIntegralOrderActivity.setOriginAddress("11", "望江路", "望江路站服务中心");
            AppRunner.press(order.findViewById(R.id.tv_createintegralorder_go));
            AppRunner.idle(1500);
        }
        String history = shown(AppRunner.run(screen(IntegralHistoryActivity.class), 1500));
        // indexOf equals lastIndexOf only when the text occurs at most once, and the next check
        // requires it at least once, so together they demand exactly one exchange.
        assertEquals(history, history.indexOf("兑换地铁主题帆布袋"), history.lastIndexOf("兑换地铁主题帆布袋"));
        assertTrue(history, history.contains("兑换地铁主题帆布袋"));
        assertTrue(history, history.contains("每日签到"));
    }

    @Test
    public void myPointsShowTheTopTenAndTheUsersRank() throws Exception {
        signIn();
        Utils.getSSL("https://api.transit.example/UMS/UM/SignCheck?Token=" + MyApplication.token);
        android.widget.LinearLayout list = AppRunner.run(screen(IntegralActivity.class), 1000).findViewById(R.id.ll_integral_list);
        // The last row is expected to be the user's own; after one sign-in check, its rank total
        // must read "1".
        assertTrue(list.getChildCount() >= 3); // the top ten, a "more" row, the user's own
        assertEquals("1", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tv_integral_rank_total)).getText().toString());
    }

    @Test
    public void lostArticleIsPublishedAndListed() throws Exception {
        signIn();
        Activity publish = AppRunner.run(screen(CommunityInteractPublishActivity.class).putExtra("type", 1), 500);
        ((EditText) publish.findViewById(R.id.et_search)).setText("在鼓楼站拾到黑色雨伞");
        // The right-hand image publishes the text typed in the search field as type 1; a success
        // toast must follow.
        AppRunner.press(publish.findViewById(R.id.img_right));
        AppRunner.idle(1500);
        assertEquals("发布失物招领成功", ShadowToast.getTextOfLatestToast());
        String shown = shown(AppRunner.run(screen(CommunityServiceLostFoundListActivity.class), 1500));
        assertTrue(shown, shown.contains("在鼓楼站拾到黑色雨伞"));
        // a text with an ampersand is listed whole
        publish = AppRunner.run(screen(CommunityInteractPublishActivity.class).putExtra("type", 1), 500);
        ((EditText) publish.findViewById(R.id.et_search)).setText("在鼓楼站拾到钥匙&门禁卡");
        AppRunner.press(publish.findViewById(R.id.img_right));
        AppRunner.idle(1500);
        // The list is reopened so it is fetched again, and the text with the ampersand must appear
        // in full.
        shown = shown(AppRunner.run(screen(CommunityServiceLostFoundListActivity.class), 1500));
        assertTrue(shown, shown.contains("在鼓楼站拾到钥匙&门禁卡"));
    }

    @Test
    public void stationDetailShowsExitsBusesAndFloorMap() throws Exception {
        Activity a = AppRunner.run(screen(StationDetailActivity.class).putExtra("id", "16").putExtra("name", "鼓楼"), 1500);
        // Polls at most 100 times at 100 ms, about ten seconds, until next-train text appears,
        // then stops early.
        for (int i = 0; i < 100 && !shown(a).contains("开往"); i++) AppRunner.idle(100); // next trains come after the detail
        String shown = shown(a);
        assertTrue(shown, shown.contains("Gulou") && shown.contains("天一商场") && shown.contains("9路") && shown.contains("鼓楼A口自行车点"));
        assertTrue(shown, shown.contains("开往樱花公园") && shown.contains("开往大通桥"));
        while (started() != null) ;
        AppRunner.press(a.findViewById(R.id.ll_zct));
        // The floor-map screen receives the map image address for station 16 in the "stationUrl"
        // extra.
        assertEquals("https://oss.transit-cdn.example/app/stationmap/16.png", started().getStringExtra("stationUrl"));
    }

    @Test
    public void shopsAroundAStationAreListedNearestFirst() throws Exception {
        Activity detail = AppRunner.run(screen(StationDetailActivity.class).putExtra("id", "16").putExtra("name", "鼓楼"), 1500);
        while (started() != null) ;
        AppRunner.press(detail.findViewById(R.id.ll_zbsh));
        ListView list = AppRunner.run(started(), 1500).findViewById(R.id.xlv_newby);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) AppRunner.texts(list.getAdapter().getView(i, null, list), rows);
        // The order is checked by where each shop's name first appears in the joined row text;
        // each must come after the previous one.
        assertTrue(rows.toString(), rows.indexOf("鼓楼书店") >= 0 && rows.indexOf("鼓楼书店") < rows.indexOf("天一咖啡") && rows.indexOf("天一咖啡") < rows.indexOf("机场免税店"));
    }

    @Test
    public void collectedStationShowsItsNextTrains() throws Exception {
        signIn();
        Activity detail = AppRunner.run(screen(StationDetailActivity.class).putExtra("id", "16").putExtra("name", "鼓楼"), 1000);
        // Collecting needs a signed-in account, and the collection list is read from the back end.
        AppRunner.press(detail.findViewById(R.id.ll_collect));
        AppRunner.idle(1000);
        ListView list = AppRunner.run(screen(StationCollectionActivity.class), 1500).findViewById(R.id.listview_station_collect);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("鼓楼", ((TextView) row.findViewById(R.id.tv_station_name)).getText().toString());
        assertEquals("望江路", ((TextView) row.findViewById(R.id.way_start1)).getText().toString());
        assertEquals("樱花公园", ((TextView) row.findViewById(R.id.way_end1)).getText().toString());
        LocalTime now = LocalTime.now();
        // Checks the next-train text only between 06:30 and 22:00; it must say 进站 or be a time
        // from 00:00 to 06:59 by the pattern.
        if (now.isAfter(LocalTime.of(6, 30)) && now.isBefore(LocalTime.of(22, 0))) // while trains run, the next one is at most a headway (6 min) away
            assertTrue(((TextView) row.findViewById(R.id.tv_next11)).getText().toString().matches("进站|0[0-6]:\\d\\d"));
    }

    @Test
    public void communityTabListsTheNewsAndServiceNotices() throws Exception {
        String news = shown(AppRunner.run(screen(TabCommunityActivity.class), 1500));
        assertTrue(news, news.contains("地铁新闻") && news.contains("地铁3号线延长段开通运营"));
        String notices = shown(AppRunner.run(screen(CommunityServiceShouldKnowListActivity.class), 1500));
        assertTrue(notices, notices.contains("系统维护通知"));
        // A fresh notice screen is opened, and its first attached row is pressed.
        ListView rows = AppRunner.run(screen(CommunityServiceShouldKnowListActivity.class), 1500).findViewById(R.id.xlv_notice);
        AppRunner.press(rows.getChildAt(0));
        // The pressed notice starts a screen with a "url" extra; fetching that page must give the
        // notice's text.
        assertTrue(Utils.getSSL(started().getStringExtra("url")).contains("6月30日0:00-2:00系统维护"));
    }

    @Test
    public void unknownTokenSendsToLogin() throws Exception {
        // A token the back end does not know is put both in the static field and in the
        // preferences.
        MyApplication.token = "stale";
        app().getSharedPreferences("userInfo", 0).edit().putString("token", "stale").commit();
        Activity top = AppRunner.run(screen(StationCollectionActivity.class), 1500);
        // Opening a screen that needs an account must end with the login screen on top.
        assertTrue(top instanceof LoginActivity);
    }
}
