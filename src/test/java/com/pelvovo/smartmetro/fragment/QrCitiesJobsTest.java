/*
 * Checks how the main screen's ride-code tab chooses and runs the page for cities other than the
 * default, against the test back end. Most tests log in a fresh user through QrJobsTest, store a
 * city and the tab index, then create MainActivity. They then find whichever of the five city page
 * fragments it attached. Checks read the page type, which of its layouts are visible and which
 * activity a tap starts. Other tests start from the launcher and pick the city in its dialog, as
 * on a first run.
 */
package com.pelvovo.smartmetro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import backend.Backend;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.http.HttpRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ride-QR tab's jobs for the other cities (J15-J17, ZenvoNo, Alipay) against the back end. */
@RunWith(RobolectricTestRunner.class)
public class QrCitiesJobsTest {
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    /**
     * Tab index 2 in userInfo makes MainActivity open on the ride-code tab. The city is written
     * both to the preferences and to the static field, because the application has already read
     * its start values.
     */
    private static Activity qrTab(String city) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("userInfo", 0).edit().putInt("settingChooseTabIndex", 2).commit();
        MyApplication.prefsEditor.putString("metro_area_defaults", city).commit();
        MyApplication.metroArea = city; // the city kept from an earlier run, as the application reads it at start
        return AppRunner.run(new Intent(app, MainActivity.class), 3000);
    }

    /**
     * Returns the first attached fragment of any of the five city page types, or null when none is
     * attached.
     */
    private static Fragment qrFragment(Activity main) {
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof WenZhouQrCodePayFragment || f instanceof HeFeiQrCodePayFragment || f instanceof InterflowFragment
                    || f instanceof ZenvoNoFragment || f instanceof AlipayFragment) return f;
        }
        return null;
    }

    private static String texts(Activity main) {
        return AppRunner.texts(qrFragment(main).getView(), new StringBuilder()).toString();
    }

    private static boolean shown(Activity main, int id) {
        return qrFragment(main).getView().findViewById(id).isShown();
    }

    /** Taps a view of the QR page and returns the class of the activity it started. */
    private static String tap(Activity main, int id) {
        AppRunner.press(qrFragment(main).getView().findViewById(id));
        AppRunner.idle(300);
        // The application shadow records starts from every context, so starts made from the
        // fragment are seen too. Reading the intent also takes it off the queue, and null means
        // the tap started nothing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void wenzhouCodeShowsOnceACardIsBound() throws Exception {
        String phone = QrJobsTest.login();
        Activity main = qrTab("wenzhou_metro");
        assertTrue(qrFragment(main) instanceof WenZhouQrCodePayFragment);
        assertFalse(shown(main, R.id.layout_qr_code));
        assertTrue(shown(main, R.id.layout_empty_unlogin)); // no card: the empty state, not a network fault
        assertFalse(shown(main, R.id.layout_empty_networking));
        assertEquals("com.pelvovo.smartmetro.activity.qrmetro.ChoosePayWayActivity", tap(main, R.id.btn_payway));

        Backend.bindCard(phone);
        // A new main screen is created after binding so the page loads from scratch. The extra 3 s
        // lets the code image arrive.
        main = qrTab("wenzhou_metro");
        AppRunner.idle(3000);
        assertTrue(shown(main, R.id.layout_qr_code));
        assertNotNull(((ImageView) qrFragment(main).getView().findViewById(R.id.image_qr_code)).getDrawable());
    }

    @Test
    public void hefeiStaysUnsignedAndOpensTheAgreementPage() throws Exception {
        Backend.bindCard(QrJobsTest.login());
        Activity main = qrTab("hefei_metro");
        AppRunner.idle(2000);
        // A bound card is not enough for Hefei: the unsigned layout stays, and its button leads to
        // card input.
        assertTrue(shown(main, R.id.layout_unsigned));
        assertFalse(shown(main, R.id.layout_qr));
        assertEquals("com.pelvovo.smartmetro.activity.BankCardInputActivity", tap(main, R.id.btn_pay));
    }

    @Test
    public void shanghaiAuthorizedShowsTheZenvoNoPageAndItsRides() throws Exception {
        QrJobsTest.login();
        // onActivityResult is not public, so the result below is delivered by reflection on the
        // activity. It must switch the Ningbo page to the ZenvoNo one.
        Activity main = qrTab("ningbo_metro");
        // The Shanghai authorization's result (16333), as the city choice hands it back.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(main, "onActivityResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 16333),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, null));
        AppRunner.idle(1000);
        assertTrue(qrFragment(main) instanceof ZenvoNoFragment);
        assertTrue(texts(main).contains("请打开蓝牙")); // Bluetooth is off on this device
        assertEquals("com.pelvovo.smartmetro.activity.qrmetro.QrZenvoNoRideListActivity", tap(main, R.id.tv_ride_record));
    }

    @Test
    public void shanghaiPageStaysWhenTheMainScreenIsCreatedAgain() throws Exception {
        QrJobsTest.login();
        // The first main screen on Ningbo fills CityRegistry.cities. The second, created on the
        // Shanghai city, must still pick the ZenvoNo page.
        qrTab("ningbo_metro");
        assertFalse(com.pelvovo.smartmetro.Util.CityRegistry.cities.isEmpty()); // the city list is loaded
        Activity main = qrTab("shanghai_metro"); // as after the Shanghai authorization
        assertTrue(qrFragment(main) instanceof ZenvoNoFragment);
    }

    @Test
    public void interconnectedCityOpensAnAccountThenShowsItsCodeOnceSigned() throws Exception {
        String phone = QrJobsTest.login();
        Backend.bindCard(phone); // Ningbo's code opened: the city can be switched
        com.pelvovo.smartmetro.Util.CityRegistry.cities = new java.util.ArrayList<>(); // as at the program's start: loaded with this user's SDK sign-in
        Activity main = qrTab("ningbo_metro");
        QrJobsTest.pickCity(main, R.id.tv_city_name, "taizhou_metro"); // account opened, registration polled, pay list read: unsigned
        assertTrue(qrFragment(main) instanceof InterflowFragment);
        assertTrue(texts(main).contains("您尚未授权使用"));
        assertEquals("com.pelvovo.smartmetro.activity.PaymentManagementActivity", tap(main, R.id.btn_binding));

        // Once the back end records the signing for this city, a fresh main screen on Taizhou
        // shows the code image, and its history row opens the record status screen.
        Backend.signInterPay(phone, "taizhou_metro");
        main = qrTab("taizhou_metro");
        AppRunner.idle(1000);
        assertNotNull(((ImageView) qrFragment(main).getView().findViewById(R.id.iv_qr_code)).getDrawable());
        assertEquals("com.pelvovo.smartmetro.activity.RecordStatusActivity", tap(main, R.id.tiv_qr_car_history));
    }

    /** A user with a bound card picks a city on the program's first run. */
    private static Activity firstRunPicking(String orgId) throws Exception {
        // Binds a card for a fresh user, starts from the launcher with an empty city list, then
        // picks orgId in the city dialog.
        Backend.bindCard(QrJobsTest.login());
        Activity main = QrJobsTest.launch();
        QrJobsTest.pickCity(main, R.id.tv_city_name, orgId);
        return main;
    }

    @Test
    public void firstRunPickedCityStaysPickedOnResume() throws Exception {
        Activity main = firstRunPicking("taizhou_metro");
        new android.app.Instrumentation().callActivityOnPause(main); // the user leaves the app and comes back
        new android.app.Instrumentation().callActivityOnResume(main);
        AppRunner.idle(1000);
        // After the pause and resume, the page must still be the InterflowFragment that picking
        // Taizhou gave.
        assertTrue(qrFragment(main) instanceof InterflowFragment);
    }

    @Test
    public void savedHefeiShowsItsPageAfterARestart() throws Exception {
        // Finishing the first main screen and launching again reads the saved city, so the Hefei
        // page must come back.
        firstRunPicking("hefei_metro").finish();
        assertTrue(qrFragment(QrJobsTest.launch()) instanceof HeFeiQrCodePayFragment);
    }

    @Test
    public void wenzhouIsAgreedToOnItsEmpowerPageThenShown() throws Exception {
        Activity main = firstRunPicking("wenzhou_metro");
        // Picking Wenzhou started an empower page for a result, which is run here as its own
        // activity.
        Intent empower = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity page = AppRunner.run(empower, 500);
        // The WebView shadow returns the object registered under the script name ucityApp.
        // agreeMetro is looked up and invoked on it by reflection, as the page's script would call
        // it, and setAccessible lets the call through even when the bridge's class is not public.
        Object bridge = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getJavascriptInterface("ucityApp");
        java.lang.reflect.Method agree = bridge.getClass().getMethod("agreeMetro", String.class);
        agree.setAccessible(true);
        agree.invoke(bridge, "温州地铁"); // the page's agree button
        AppRunner.idle(300);
        // The empower page's result code goes back to the main screen's pending request, which
        // should then show the Wenzhou page with its code.
        shadowOf(main).receiveResult(empower, shadowOf(page).getResultCode(), null);
        AppRunner.idle(3000);
        assertTrue(qrFragment(main) instanceof WenZhouQrCodePayFragment);
        assertTrue(shown(main, R.id.layout_qr_code));
    }
}
