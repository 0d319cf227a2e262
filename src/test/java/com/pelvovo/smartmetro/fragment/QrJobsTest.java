/*
 * Drives MainActivity's ride-code tab against the test back end through the states a user meets:
 * logged out, no card, card bound, unpaid trade, electronic ticket, NFC prompt, city switch, lock
 * screen and gate passes. Tests create the main screen on tab index 2, find the attached code page
 * and reload it by calling refreshPage and waiting. The package-visible helpers login, launch and
 * pickCity are also used by QrCitiesJobsTest. Several tests change static state on MyApplication,
 * CityRegistry or the fragment class, and set some of it back afterwards.
 */
package com.pelvovo.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Service.GateRecordService;
import com.pelvovo.smartmetro.activity.CardJobsTest;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ride-QR tab's jobs (J10-J14) against the back end, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {
    /**
     * Counter added to the time-based number so that two logins in the same microsecond still get
     * different phones.
     */
    private static int phones = 0;

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    /** Logs a new user in through the back end and stores the token as LoginActivity does. */
    static String login() throws Exception {
        // Builds 139 plus eight digits from nanoTime in microseconds plus the counter, keeping the
        // last eight digits with zero padding. For example, 123456789012 with counter 0 gives
        // 56789012, so 13956789012, and 4567 would give 13900004567.
        String phone = "139" + String.format("%08d", (System.nanoTime() / 1000 + phones++) % 100000000);
        CardJobsTest.login(phone);
        return phone;
    }

    private static Activity qrTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userInfo", 0).edit().putInt("settingChooseTabIndex", 2).commit();
        // Tab index 2 in userInfo opens the new main screen on the ride-code tab. The 3 s wait
        // lets the page's first requests finish.
        return AppRunner.run(new Intent(app, MainActivity.class), 3000);
    }

    private static Fragment qrFragment(Activity main) {
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            // Only the default code page and the Hefei page are looked for; null comes back when
            // neither is attached.
            if (f instanceof QrCodePayFragment || f instanceof HeFeiQrCodePayFragment) return f;
        }
        return null;
    }

    /** Taps a view and returns the class of the activity it started. */
    private static String tap(Activity main, int id) {
        AppRunner.press(qrFragment(main).getView().findViewById(id));
        AppRunner.idle(300);
        // The application shadow also sees starts made from the fragment's context. The intent is
        // taken off the queue, and null means nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static Activity reload(Activity main) {
        ((QrCodePayFragment) qrFragment(main)).refreshPage();
        AppRunner.idle(2500);
        return main;
    }

    private static boolean shown(Activity main, int id) {
        return qrFragment(main).getView().findViewById(id).isShown();
    }

    @Test
    public void rideCodeGatesThenCodeThenGateNotice() throws Exception {
        Activity main = qrTab();
        // With no user logged in, the unsigned layout shows and its button goes to login. After
        // login without a card, the same layout leads to card binding instead.
        assertTrue(shown(main, R.id.layout_unsigned));
        assertEquals("com.pelvovo.smartmetro.activity.LoginActivity", tap(main, R.id.btn_pay));

        String phone = login();
        reload(main);
        assertTrue(shown(main, R.id.layout_unsigned));
        assertEquals("com.pelvovo.smartmetro.activity.BankCardBindNextActivity", tap(main, R.id.btn_pay));

        Backend.bindCard(phone);
        reload(main);
        // With a card bound the code shows, and the codes are cached under QR_DATA_LIST.
        assertTrue(shown(main, R.id.layout_qr));
        assertNotNull(((android.widget.ImageView) qrFragment(main).getView().findViewById(R.id.iv_qr_image)).getDrawable());
        assertTrue(MyApplication.cache.getJsonArray("QR_DATA_LIST").length() > 0);

        // The gate record service is created by hand so it runs when the entry is made. The loop
        // then checks up to 40 times every 250 ms, 10 s in all, for its new-message broadcast
        // among all broadcasts sent so far.
        Robolectric.buildService(GateRecordService.class).create();
        Backend.gateIn(phone, "0110");
        String title = null;
        for (int i = 0; i < 40 && title == null; i++) {
            AppRunner.idle(250);
            for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("com.pelvovo.smartmetro.gate.record.new_message".equals(b.getAction())) title = b.getStringExtra("title");
        }
        assertEquals("成功进站", title);
    }

    @Test
    public void payWayRowTicketPurchaseAndTripSupplementOpenTheirPages() throws Exception {
        Backend.bindCard(login());
        Activity main = reload(qrTab());
        assertEquals("com.pelvovo.smartmetro.activity.qrmetro.ChoosePayWayActivity", tap(main, R.id.layout_select_bank));
        assertEquals("com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity", tap(main, R.id.layout_shortcut_record));
        assertEquals("com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity", tap(main, R.id.layout_shortcut_ride));
        AppRunner.press(qrFragment(main).getView().findViewById(R.id.tiv_trip_to_fill));
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The trip-to-fill row opens a web page whose URL carries the current token as a query
        // parameter.
        assertTrue(web.getStringExtra("URL").contains("supplement/app-additional-list.html?token=" + MyApplication.token));
        AppRunner.press(qrFragment(main).getView().findViewById(R.id.iv_menu)); // the menu's one row
        AppRunner.idle(300);
        android.widget.ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup);
        assertEquals("使用说明", ((android.widget.TextView) menu.getChildAt(0).findViewById(R.id.tv_popup_title)).getText().toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertEquals("使用说明", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("title"));

        // The electronic single ticket chosen as pay way: no ticket held, so its purchase page.
        MyApplication.prefsEditor.putBoolean("electronicsingle", true).commit();
        // Setting the electronicsingle preference alone makes the next reload show the electronic
        // ticket layout.
        reload(main);
        assertTrue(shown(main, R.id.layout_electronic_single));
        AppRunner.press(qrFragment(main).getView().findViewById(R.id.btn_go_purchase));
        web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(web.getStringExtra("URL").endsWith("rubbishcoupon/buy-tickets.html"));
        // Set back to false so that later tests see the bank-card pay way again.
        MyApplication.prefsEditor.putBoolean("electronicsingle", false).commit();
    }

    @Test
    public void givenSingleTicketShowsItsCodeOnceChosenAsPayWay() throws Exception {
        String phone = login();
        Backend.bindCard(phone);
        String ticket = Backend.giveCoupon(phone);
        Activity main = reload(qrTab());
        // The pay-way screen is built from the intent this tap started. Choosing its electronic
        // row makes the given ticket the pay way, so its number and code show after the reload.
        qrFragment(main).getView().findViewById(R.id.layout_select_bank).performClick();
        Activity ways = CardJobsTest.start(com.pelvovo.smartmetro.activity.qrmetro.ChoosePayWayActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppRunner.press(ways.findViewById(R.id.rl_choose_electronic));
        reload(main);
        assertTrue(shown(main, R.id.layout_qr));
        assertTrue(AppRunner.texts(qrFragment(main).getView(), new StringBuilder()).toString().contains(ticket));
        assertNotNull(((android.widget.ImageView) qrFragment(main).getView().findViewById(R.id.iv_qr_image)).getDrawable());
        MyApplication.prefsEditor.putBoolean("electronicsingle", false).commit();
    }

    @Test
    public void unpaidTradeShowsThePayGateUntilPaid() throws Exception {
        String phone = login();
        Backend.bindCard(phone);
        // Entry and exit without paying leave an unpaid trade, which replaces the code with the
        // pay gate until payTrade.
        Backend.gateIn(phone, "0110");
        String order = Backend.gateOut(phone, "0114");
        Activity main = reload(qrTab());
        assertTrue(shown(main, R.id.layout_have_no_pay_order));
        assertEquals("com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity", tap(main, R.id.btn_go_to_pay));

        Backend.payTrade(order);
        reload(main);
        assertTrue(shown(main, R.id.layout_qr));
    }

    @Test
    public void timeTickReplacesExpiredCodes() throws Exception {
        Backend.bindCard(login());
        MyApplication.prefsEditor.putBoolean("BindCard", true).commit();
        // The cache holds a single code that ran out in 2000, with a time difference of 0, so it
        // is expired at any current time.
        JSONArray expired = new JSONArray().put(new JSONObject().put("Content", "OLD").put("TimeInvalid", "2000-01-01 00:00:00"));
        MyApplication.cache.putString("QR_TIME_DIFFERENCE", "0");
        MyApplication.cache.putJsonArray("QR_DATA_LIST", expired);
        // After the TIME_TICK broadcast, the loop rereads the cache up to 40 times every 100 ms
        // until the first code is no longer OLD.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        JSONArray codes = expired;
        for (int i = 0; i < 40 && codes.getJSONObject(0).getString("Content").equals("OLD"); i++) {
            AppRunner.idle(100);
            codes = MyApplication.cacheManager.getAsJSONArray("QR_DATA_LIST");
        }
        // Dates in yyyy-MM-dd HH:mm:ss are fixed width, so comparing the strings orders them by
        // time: the new code's TimeInvalid must sort after now.
        assertTrue(codes.getJSONObject(0).getString("TimeInvalid").compareTo(
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())) > 0);
    }

    @Test
    public void nfcOnShowsItsPromptWhoseButtonOpensTheNfcSettings() throws Exception {
        // The device gets an NFC feature and an enabled adapter, so the reloaded page raises the
        // NFC prompt kept in DialogUtil.dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Backend.bindCard(login());
        reload(qrTab());
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) com.pelvovo.smartmetro.Util.DialogUtil.dialog;
        assertTrue(prompt.isShowing());
        AppRunner.press(prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        AppRunner.idle(100);
        assertEquals(android.provider.Settings.ACTION_NFC_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void citySwitchNeedsTermsForAnnouncedOrgsAndIsKept() throws Exception {
        Backend.bindCard(login());
        Activity main = reload(qrTab());
        View city = qrFragment(main).getView().findViewById(R.id.tv_city_name);
        AppRunner.press(city); // loads the city list (SDK sign-in first)
        AppRunner.idle(2500);
        // The second press opens the city dialog. The loop finds the list positions of Shaoxing
        // and Hefei by orgId, and each stays -1 if that city is absent.
        AppRunner.press(city);
        AppRunner.idle(300);
        int shaoxing = -1, hefei = -1;
        for (int i = 0; i < com.pelvovo.smartmetro.Util.CityRegistry.cities.size(); i++) {
            Object org = com.pelvovo.smartmetro.Util.CityRegistry.cities.get(i).get("orgId");
            if ("shaoxing_metro".equals(org)) shaoxing = i;
            if ("hefei_metro".equals(org)) hefei = i;
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getWindow().getDecorView().findViewById(R.id.lv_city);
        // Picking Shaoxing does not switch at once but opens the terms screen, whose consent
        // button sets RESULT_OK.
        list.performItemClick(null, shaoxing, shaoxing);
        AppRunner.idle(1500);
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelvovo.smartmetro.activity.TermsServiceActivity", terms.getComponent().getClassName());
        Activity agree = CardJobsTest.start(com.pelvovo.smartmetro.activity.TermsServiceActivity.class, terms);
        AppRunner.press(agree.findViewById(R.id.tv_consent));
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());

        AppRunner.press(city);
        AppRunner.idle(300);
        list = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.lv_city);
        list.performItemClick(null, hefei, hefei);
        AppRunner.idle(500);
        // Hefei needs no terms. It is saved as metro_area_defaults, and a new main screen opens on
        // the Hefei page; the default is set back to Ningbo afterwards.
        assertEquals("hefei_metro", MyApplication.preferences.getString("metro_area_defaults", ""));
        assertTrue(qrFragment(qrTab()) instanceof HeFeiQrCodePayFragment);
        MyApplication.prefsEditor.putString("metro_area_defaults", "ningbo_metro").commit();
    }

    @Test
    public void aCodePageReplacedWhileItsProfileLoadsDropsTheReply() throws Exception {
        login();
        Activity main = qrTab();
        java.util.List<Throwable> died = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for one that records exceptions from threads with no
        // handler of their own, so a crash in the late reply ends up in died.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        okhttp3.OkHttpClient client = MyApplication.okHttpClient;
        // The swapped client's interceptor spins on Thread.yield until the latch is released. The
        // reply to refreshPage's profile request can therefore arrive only after replaceQrFragment
        // has run.
        MyApplication.okHttpClient = client.newBuilder().addInterceptor(chain -> {
            while (slow.getCount() > 0) Thread.yield(); // a slow network: the reply comes after the switch
            return chain.proceed(chain.request());
        }).build();
        try {
            ((QrCodePayFragment) qrFragment(main)).refreshPage(); // the profile request goes out
            ((MainActivity) main).replaceQrFragment(QrCodePayFragment.newInstance("示例城轨乘车码", "ningbo_metro", "")); // as a city switch does
            slow.countDown();
            AppRunner.idle(1500);
        } finally {
            // The original client and handler are restored even when a step throws, so other tests
            // use the normal network and crash handling.
            MyApplication.okHttpClient = client;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list, printed as [], means the late reply reached the replaced page without an
        // uncaught exception.
        assertEquals("[]", died.toString());
    }

    /** Starts the program from the launcher as in a new process (no city list, no page receiver), as the user does. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front. The city list is emptied and the static
        // qrReceiver set to null by reflection, as a new process would find them, before the
        // welcome screen runs for 3 s.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        com.pelvovo.smartmetro.Util.CityRegistry.cities = new java.util.ArrayList<>();
        org.robolectric.util.ReflectionHelpers.setStaticField(QrCodePayFragment.class, "qrReceiver", null);
        return AppRunner.run(new Intent(app, com.pelvovo.smartmetro.WelcomeAppActivity.class), 3000);
    }

    /** Picks a city in the QR page's city dialog; the first press loads the city list. */
    static void pickCity(Activity main, int cityView, String orgId) {
        View city = main.findViewById(cityView);
        // With an empty city list, the first press only loads it, allowing 2.5 s; the next press
        // opens the dialog.
        if (com.pelvovo.smartmetro.Util.CityRegistry.cities.isEmpty()) {
            AppRunner.press(city);
            AppRunner.idle(2500);
        }
        AppRunner.press(city);
        AppRunner.idle(300);
        int i = 0;
        while (!orgId.equals(com.pelvovo.smartmetro.Util.CityRegistry.cities.get(i).get("orgId"))) i++;
        android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.lv_city);
        // Dialog row i is taken to be entry i of CityRegistry.cities. The 3 s wait covers the new
        // city's page loading.
        list.performItemClick(null, i, i);
        AppRunner.idle(3000);
    }

    /** Waits up to 10 s for a dialog on the main screen with these texts. */
    private static boolean dialogShows(String texts) {
        // 40 tries of 250 ms make the 10 s. Only the latest dialog is read each time, so an older
        // dialog with these texts does not count.
        for (int i = 0; i < 40; i++) {
            AppRunner.idle(250);
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d != null && AppRunner.texts(d.getWindow().getDecorView(), new StringBuilder()).toString().contains(texts)) return true;
        }
        return false;
    }

    /** The code is redrawn on the page's refresh broadcast; an entry and an exit show their dialogs. */
    private static void refreshesAndShowsGatePasses(Activity main, String phone) {
        android.widget.ImageView code = qrFragment(main).getView().findViewById(R.id.iv_qr_image);
        // The drawable object is kept so that the redraw is detected by identity, not by comparing
        // images.
        Object shown = code.getDrawable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.ucity.action.qrrefresh")); // the page's timer
        for (int i = 0; i < 40 && code.getDrawable() == shown; i++) AppRunner.idle(250);
        org.junit.Assert.assertNotSame(shown, code.getDrawable());
        Backend.gateIn(phone, "0110");
        assertTrue(dialogShows("成功进站\n进站：鼓楼\n"));
        Backend.payTrade(Backend.gateOut(phone, "0114"));
        assertTrue(dialogShows("成功出站\n出站：樱花公园\n"));
    }

    @Test
    public void firstRunCodeRefreshesAndGatePassesShowBeforeAndAfterACityRoundTrip() throws Exception {
        String phone = login();
        Backend.bindCard(phone);
        Activity main = launch();
        Robolectric.buildService(GateRecordService.class).create();
        refreshesAndShowsGatePasses(main, phone);
        // Switches to Taizhou and back to Ningbo, the second pick pressing tv_city. The code
        // refresh and the gate dialogs must then work again.
        pickCity(main, R.id.tv_city_name, "taizhou_metro");
        pickCity(main, R.id.tv_city, "ningbo_metro");
        refreshesAndShowsGatePasses(main, phone);
    }

    @Test
    public void screenOffOnTheQrPageShowsTheLockScreenWithTheCachedCode() throws Exception {
        Backend.bindCard(login());
        reload(qrTab());
        // Turning the screen off while the code page is shown starts the lock screen, which is run
        // here and must show the cached code image.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRunner.idle(300);
        Activity lock = AppRunner.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 500);
        assertNotNull(((android.widget.ImageView) lock.findViewById(R.id.img_qrcode)).getDrawable());
    }
}
