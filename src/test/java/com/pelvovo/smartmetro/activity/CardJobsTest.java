/*
 * Drives the bank-card screens under Robolectric: the bind form, the bank web page, the wallet
 * list, the card setting screen and the pay-way chooser, all against the local Backend, which is
 * started once before the class. The login helper calls the server over HTTP and writes the token
 * and profile flags into MyApplication's static fields and preferences, which the screens then
 * read. Screens are started through start, and AppRunner.idle gives their requests time to answer
 * before any assertion. Each test logs in with its own phone number, so the cards bound on the
 * shared Backend differ per account. CardMoreJobsTest and HomeSettingsJobsTest reuse login, start
 * and texts.
 */
package com.pelvovo.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.qrmetro.ChoosePayWayActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Bank cards: bind (J18), wallet (J19), pay way (J20), against the back end. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    @BeforeClass
    public static void backend() {
        // Runs once before any test in the class, because call and every screen below need the
        // server answering on 127.0.0.1.
        Backend.start();
    }

    @After
    public void finishScreens() {
        // Closes the screens AppRunner kept, so the next test does not meet an activity left over
        // from this one.
        AppRunner.finishAll();
    }

    static String call(String path) throws Exception {
        // Uses plain HTTP on the default port with the path appended, so the path must start with
        // "/" and carry a query that is already encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        // getInputStream throws for an error status (400 or above), so a failed request fails the
        // test instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs in by SMS code and stores the token and profile flags as LoginActivity does. */
    public static void login(String phone) throws Exception {
        // The code request must come first: Backend.lastSmsCode on the next line only has a code
        // to hand back after this call.
        call("/app/push/passcode/mobilephone?Mobilephone=" + phone);
        String token = new JSONObject(call("/app/user/open/login?LoginName=" + phone + "&Passcode=" + Backend.lastSmsCode(phone)))
                .getJSONObject("Data").getString("Token");
        // The token is kept in both the static field and the "token" preference; commit writes
        // synchronously, so a screen created right after sees it.
        MyApplication.token = token;
        MyApplication.prefsEditor.putString("token", token).commit();
        JSONObject profile = new JSONObject(call("/app/user/person/profile?Token=" + token)).getJSONObject("Data");
        // BindCard and Guid come from the live profile rather than being set by hand;
        // wenzhouOffersTheAlipayRow reads Guid back to build its token key.
        MyApplication.prefsEditor.putBoolean("BindCard", profile.getBoolean("BindCard")).putString("Guid", profile.getString("Guid")).commit();
    }

    public static String texts(Activity a) {
        // Flattens the visible texts of the whole window into one string, so tests can check for a
        // label with contains.
        return AppRunner.texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    /** Creates the screen as the system does and lets its first requests answer. */
    public static Activity start(Class<? extends Activity> type, Intent intent) {
        // setClass changes the caller's intent to target this type. setup() runs create, start and
        // resume, and keep registers the activity so finishAll can close it after the test.
        Activity a = AppRunner.keep(Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup()).get();
        AppRunner.idle(1500);
        return a;
    }

    /**
     * Fills all four form fields, presses next, then waits for the check the press sends to the
     * server.
     */
    private static void fill(Activity a, String card, String name, String id, String phone) {
        ((EditText) a.findViewById(R.id.tv_bank_card)).setText(card);
        ((EditText) a.findViewById(R.id.tv_name)).setText(name);
        ((EditText) a.findViewById(R.id.tv_id_card)).setText(id);
        ((EditText) a.findViewById(R.id.tv_phone)).setText(phone);
        AppRunner.press(a.findViewById(R.id.tv_next));
        AppRunner.idle(1500);
    }

    /** The bank page's own bridge call, as its button makes it. */
    private static void bankPageConfirms(Activity web) throws Exception {
        // Takes the object the screen added to its WebView under the name "ucityApp" and calls
        // onBindBankCardSuccess by reflection, because that object's class is not referenced here.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("ucityApp");
        bridge.getClass().getMethod("onBindBankCardSuccess").invoke(bridge);
    }

    @Test
    public void bindCardThroughTheBankPage() throws Exception {
        login("13911110001");
        Activity form = start(BankCardBindNextActivity.class, new Intent());
        fill(form, "6222021234567890123", "张三", "11010519491231002X", "13911110001");
        // The form starts the bank page for a result; htmlData must name the last four digits of
        // the entered number, which are 0123 for this card.
        Intent next = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(next.getStringExtra("htmlData").contains("尾号0123"));
        Activity web = start(WebViewActivity.class, next);
        // The card is bound on the server before the bridge call, so whatever the app checks after
        // the callback finds it and reports success.
        Backend.bindCard("13911110001");
        bankPageConfirms(web);
        AppRunner.idle(2000);
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("绑定银行卡成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bankThatNeverConfirmsLeavesTheCardUnbound() throws Exception {
        login("13911110002");
        Activity form = start(BankCardBindNextActivity.class, new Intent());
        fill(form, "6222021234567890456", "张三", "11010519491231002X", "13911110002");
        Activity web = start(WebViewActivity.class, shadowOf(form).getNextStartedActivityForResult().intent);
        bankPageConfirms(web);
        // Nothing is bound before the callback here, and the wait is much longer than in the
        // success case before the failure toast is expected.
        AppRunner.idle(7000);
        assertTrue(web.isFinishing());
        assertFalse(shadowOf(web).getResultCode() == Activity.RESULT_OK);
        assertEquals("绑定银行卡失败", ShadowToast.getTextOfLatestToast());
        // The server's card list for this token must still be empty after the failed bind.
        assertTrue(call("/app/user/bind/card/detail?Token=" + MyApplication.token).contains("\"Items\":[]"));
    }

    @Test
    public void formRejectsBadIdNumberAndACardBoundElsewhere() throws Exception {
        login("13911110003");
        // Binds a card to another account first, then switches the session to a fresh user who
        // tries to bind a number from the form.
        Backend.bindCard("13911110003");
        login("13911110004");
        Activity form = start(BankCardBindNextActivity.class, new Intent());
        // The ID number differs from the one accepted above in its last character, and the form
        // must reject it locally: a toast, and no bank page started.
        fill(form, "6222021234567890789", "张三", "110105194912310021", "13911110004");
        assertEquals("不正确的身份证号码", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(form).getNextStartedActivityForResult());
        // The card number field losing focus asks whether the card can be bound.
        ((EditText) form.findViewById(R.id.tv_bank_card)).setText("6222020000000000000");
        form.findViewById(R.id.tv_bank_card).requestFocus();
        form.findViewById(R.id.tv_name).requestFocus();
        AppRunner.idle(1500);
        assertEquals(form.getString(R.string.canNotBindCard), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void walletListsSetsDefaultAndUnbinds() throws Exception {
        login("13911110005");
        // The controller is kept rather than calling start, so that pause().resume() below can
        // make the wallet reload after cards change on the server.
        org.robolectric.android.controller.ActivityController<BankInformationActivity> shown = Robolectric.buildActivity(BankInformationActivity.class).setup();
        Activity wallet = shown.get();
        AppRunner.idle(1500);
        assertTrue(texts(wallet).contains("暂无银行卡"));
        Backend.bindCard("13911110005");
        Backend.bindCard("13911110005");
        // The two cards were bound after the screen first loaded, so this resume is what brings
        // them into the list.
        shown.pause().resume();
        AppRunner.idle(2000);
        RecyclerView list = wallet.findViewById(R.id.rv_bank_card_info);
        assertEquals(2, list.getAdapter().getItemCount());
        // Opens the second row; the setting screen it leads to shows the card ending 0001.
        AppRunner.press(list.getChildAt(1).findViewById(R.id.cl_bind_bank_card));
        Intent open = shadowOf(wallet).getNextStartedActivity();
        Activity setting = start(BankCardSettingActivity.class, open);
        assertTrue(texts(setting).contains("尾号 0001"));
        AppRunner.press(setting.findViewById(R.id.rl_use_card));
        AppRunner.idle(2500);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        AppRunner.press(setting.findViewById(R.id.tv_remove_card));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Removal only goes ahead after the positive button of the confirmation dialog is pressed.
        AppRunner.press(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        AppRunner.idle(2500);
        assertEquals("移除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        // After the removal and another resume, the list drops from two cards to one.
        shown.pause().resume();
        AppRunner.idle(2000);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void choosePayWayPicksACardAndOffersTheSingleTicketOnlyToAHolder() throws Exception {
        login("13911110006");
        Backend.bindCard("13911110006");
        Backend.bindCard("13911110006");
        MyApplication.prefsEditor.putBoolean("electronicsingle", false).commit();
        Activity choose = start(ChoosePayWayActivity.class, new Intent());
        RecyclerView list = choose.findViewById(R.id.rv_card_pay_way);
        // Two bound cards give three rows, so the adapter holds one row besides the cards.
        assertEquals(3, list.getAdapter().getItemCount());
        AppRunner.press(list.getChildAt(1).findViewById(R.id.rl_choose_card));
        AppRunner.idle(2500);
        assertEquals("更换成功", ShadowToast.getTextOfLatestToast());
        assertTrue(choose.isFinishing());
        // The regex requires IsMaster true inside the same JSON object as EndCardCode 0001,
        // because [^}]* cannot cross that object's closing brace.
        assertTrue(call("/app/user/bind/card/detail?Token=" + MyApplication.token).matches(".*\"EndCardCode\":\"0001\"[^}]*\"IsMaster\":true.*"));

        choose = start(ChoosePayWayActivity.class, new Intent()); // this user holds no single ticket
        assertFalse(choose.findViewById(R.id.rl_choose_electronic).isShown());
    }

    @Test
    public void wenzhouOffersTheAlipayRow() throws Exception {
        login("13911110007");
        String guid = MyApplication.preferences.getString("Guid", "");
        // Logs the user into channel 102 with the profile Guid and stores that token under a key
        // built from the same Guid, before the chooser is opened for that channel.
        String itps = new JSONObject(call("/itps/api/sdk/user/tp/102/login?guiduser=" + guid)).getJSONObject("Data").getString("Token");
        MyApplication.prefsEditor.putString("nbwzitpstoken" + guid, itps).commit();
        Activity choose = start(ChoosePayWayActivity.class, new Intent().putExtra("channel", 102));
        assertTrue(texts(choose).contains("支付宝"));
        AppRunner.press(choose.findViewById(R.id.rl_choose_card_alipay));
        // The Alipay row leads to the card input screen.
        assertEquals(BankCardInputActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }
}
