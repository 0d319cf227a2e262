/*
 * Robolectric tests of the account screens against the back end. Each test builds screens, presses
 * views with AppRunner.press, reads SMS codes from Backend.lastSmsCode, and checks toasts, results
 * and the token held in MyApplication and its preferences. Screens started for a result are
 * created by follow, and their results are returned by back, as the system would do. logIn and
 * mineTab set up a logged-in state and the main screen on tab 4 for the tests that need them.
 */
package com.pelvovo.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Service.GateRecordService;
import com.pelvovo.smartmetro.activity.personal.ChangeMobilePhoneActivity;
import com.pelvovo.smartmetro.activity.personal.ChangeNickNameActivity;
import com.pelvovo.smartmetro.activity.personal.CheckUserActivity;
import com.pelvovo.smartmetro.activity.personal.PersonalSettingsActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: log in, WeChat sign-in, agreement, daily sign-in, profile, account settings, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        // Only screens kept through mineTab are closed here; screens built directly are not kept.
        AppRunner.finishAll();
    }

    static ActivityController<MainActivity> mineTab() {
        // Tab 4 is set directly, and 2 s of idling lets the back end's answers arrive before any
        // assertion.
        ActivityController<MainActivity> main = AppRunner.keep(Robolectric.buildActivity(MainActivity.class).setup());
        main.get().setCurrentTab(4);
        AppRunner.idle(2000);
        return main;
    }

    /** The activity that {@code from} started for a result, created as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes the next pending for-result intent, so calls must follow the order in which
        // screens started them; the assertion fails on a different class.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        // The screen is built from that same intent, but its result is not linked back; back must
        // be called to deliver it.
        return Robolectric.buildActivity(type, next.intent).setup();
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void back(Activity from, Activity finished) {
        ShadowActivity done = shadowOf(finished);
        // The finished screen was built from the started intent itself, so passing its getIntent()
        // lets Robolectric match it to from's request code.
        shadowOf(from).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in on the login screen by SMS code. */
    static LoginActivity logIn(String phone) {
        // A separate login screen that is not kept; the token it stores stays in MyApplication for
        // the rest of the test.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, phone);
        AppRunner.press(login.findViewById(R.id.tv_get_code));
        AppRunner.idle(1000);
        // The code is read from the back end after 1 s of idling, so the send request has arrived.
        type(login, R.id.et_sms_verification, Backend.lastSmsCode(phone));
        AppRunner.press(login.findViewById(R.id.btn_login));
        AppRunner.idle(1500);
        return login;
    }

    static boolean serviceStarted(Class<?> type) {
        // Consumes started services in order until one of the given type is found; any before it
        // are dropped from the queue, and false means none matched.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return true;
        return false;
    }

    @Test
    public void logInBySmsCodeFromTheMineHeader() {
        ActivityController<MainActivity> main = mineTab();
        // With no token, the header is expected to open LoginActivity for a result.
        AppRunner.press(main.get().findViewById(R.id.layout_login));
        LoginActivity login = follow(main.get(), LoginActivity.class).get();
        type(login, R.id.et_username, "13800000001");
        AppRunner.press(login.findViewById(R.id.tv_get_code));
        AppRunner.idle(1000);
        type(login, R.id.et_sms_verification, Backend.lastSmsCode("13800000001"));
        AppRunner.press(login.findViewById(R.id.btn_login));
        AppRunner.idle(1500);
        // The login screen is expected to finish itself with RESULT_OK once the code checks out.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // After login, the token is in memory with the same value in preferences, and the phone
        // number is cached under user_info_data.
        assertTrue(MyApplication.token.length() > 0);
        assertEquals(MyApplication.token, MyApplication.prefs.getString("token", ""));
        assertEquals("13800000001", MyApplication.cacheManager.getAsJSONObject("user_info_data").optString("Mobilephone"));
        assertTrue(serviceStarted(GateRecordService.class));
        back(main.get(), login);
        // Resumes the main screen after the result, as returning from login would, before the
        // header is checked.
        main.pause().resume();
        AppRunner.idle(1500);
        assertEquals("用户13800000001", text(main.get(), R.id.tv_username));
    }

    @Test
    public void weChatSignInBindsAPhone() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AppRunner.press(login.get().findViewById(R.id.tiv_setting));
        AppRunner.idle(200);
        // No WeChat client is installed under Robolectric, so the button is expected to show a
        // toast instead.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // A sign-in that WeChat ends with its general error closes the callback screen with a message.
        WXEntryActivity failed = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp error = new SendAuth.Resp();
        error.errCode = -1;
        // onResp is called directly, as the WeChat SDK would call it.
        failed.onResp(error);
        AppRunner.idle(100);
        assertTrue(failed.isFinishing());
        assertEquals("微信授权登录失败", ShadowToast.getTextOfLatestToast());
        // What WeChat hands back after the user's consent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-auth-code";
        // A response carrying an auth code is expected to finish the callback screen and make the
        // login screen start the binding screen once resumed.
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        login.pause().resume();
        LoginBindingWechatActivity bind = follow(login.get(), LoginBindingWechatActivity.class).get();
        type(bind, R.id.et_username, "13800000002");
        AppRunner.press(bind.findViewById(R.id.tv_get_code));
        AppRunner.idle(1000);
        type(bind, R.id.et_sms_verification, Backend.lastSmsCode("13800000002"));
        AppRunner.press(bind.findViewById(R.id.btn_login));
        AppRunner.idle(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        back(login.get(), bind);
        // The binding screen's OK result is expected to finish the login screen with OK as well.
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertEquals(MyApplication.token, MyApplication.prefs.getString("token", ""));
        assertTrue(MyApplication.token.length() > 0);
    }

    @Test
    public void agreementOpensFromTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppRunner.press(login.findViewById(R.id.tv_registration_agreement));
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The agreement opens in WebViewActivity, with a versioned URL in the URL extra.
        assertTrue(web.getStringExtra("URL").startsWith("https://info.transit-app.example/static/Agreement.html?version="));
    }

    @Test
    public void dailySignInOnTheMineTab() {
        logIn("13800000003");
        MainActivity main = mineTab().get();
        assertEquals("用户13800000003", text(main, R.id.tv_username));
        // A fresh account starts at 0 points; one sign-in adds 1 and disables the button for the
        // day.
        assertEquals("0", text(main, R.id.tv_cur_integral));
        AppRunner.press(main.findViewById(R.id.btn_sign_integral));
        AppRunner.idle(1000);
        assertEquals("+ 1", text(main, R.id.tv_add_integral));
        assertEquals("今日已签到", text(main, R.id.btn_sign_integral));
        assertTrue(!main.findViewById(R.id.btn_sign_integral).isEnabled());
    }

    @Test
    public void mineHeaderOpensPersonalSettingsToRenameAndLogOut() {
        logIn("13800000004");
        ActivityController<MainActivity> main = mineTab();
        AppRunner.press(main.get().findViewById(R.id.layout_login));
        // When logged in, the same header opens personal settings instead of login.
        PersonalSettingsActivity personal = follow(main.get(), PersonalSettingsActivity.class).get();
        AppRunner.idle(1000);
        assertEquals("13800000004", text(personal, R.id.tv_mobile_phone));
        AppRunner.press(personal.findViewById(R.id.tv_nick_name));
        ChangeNickNameActivity rename = follow(personal, ChangeNickNameActivity.class).get();
        type(rename, R.id.et_nickname, "小张");
        AppRunner.press(rename.findViewById(R.id.btn_change_nickname));
        AppRunner.idle(1000);
        // The nickname result is handed back before the settings screen is checked for the new
        // name.
        back(personal, rename);
        AppRunner.idle(1000);
        assertEquals("昵称：小张", text(personal, R.id.tv_nick_name));
        AppRunner.press(personal.findViewById(R.id.btn_logout));
        // Handing the log-out result to main is expected to clear the token and show the login
        // prompt again.
        back(main.get(), personal);
        assertEquals("", MyApplication.token);
        assertEquals("立即登录", text(main.get(), R.id.tv_username));
    }

    @Test
    public void changeOfPhoneFromAccountSettings() {
        logIn("13800000005");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppRunner.press(settings.findViewById(R.id.rl_account));
        ActivityController<SettingAccountActivity> account = Robolectric.buildActivity(SettingAccountActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        AppRunner.idle(1000);
        assertEquals("13800000005", text(account.get(), R.id.tv_mobile_phone));
        // Alipay's ride code is never signed here: no unbinding row.
        assertEquals(View.GONE, account.get().findViewById(R.id.rl_alipay_hz).getVisibility());
        AppRunner.press(account.get().findViewById(R.id.rl_mobile_phone));
        AppRunner.press(ShadowAlertDialog.getLatestDialog().findViewById(R.id.tv_ok));
        AppRunner.idle(1000);
        CheckUserActivity check = follow(account.get(), CheckUserActivity.class).get();
        type(check, R.id.et_sms_verification, Backend.lastSmsCode("13800000005"));
        AppRunner.press(check.findViewById(R.id.btn_check_user));
        ChangeMobilePhoneActivity change = follow(check, ChangeMobilePhoneActivity.class).get();
        type(change, R.id.et_username, "13800000006");
        AppRunner.press(change.findViewById(R.id.tv_get_code));
        AppRunner.idle(1000);
        type(change, R.id.et_sms_verification, Backend.lastSmsCode("13800000006"));
        AppRunner.press(change.findViewById(R.id.btn_login));
        AppRunner.idle(1000);
        // Results go back in reverse order: the change screen's to the check screen, then the
        // check screen's to the account screen.
        back(check, change);
        back(account.get(), check);
        AppRunner.idle(1000);
        // The account screen is expected to show the new number once both results are back.
        assertEquals("13800000006", text(account.get(), R.id.tv_mobile_phone));
    }

    @Test
    public void logOutFromSettings() {
        logIn("13800000007");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppRunner.press(settings.findViewById(R.id.rl_exit_login));
        // Confirms the log-out dialog with its positive button.
        AppRunner.press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.idle(100);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("", MyApplication.token);
        // Both the in-memory token and the saved one are expected to be cleared.
        assertEquals("", MyApplication.prefs.getString("token", ""));
    }

    @Test
    public void registerBySmsCodeAndPassword() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_phonenum, "13800000008");
        AppRunner.press(register.findViewById(R.id.btn_regist01));
        AppRunner.idle(1000);
        // The code input holds one EditText with id et inside icv; each digit is set in turn, as
        // typing would.
        EditText codeKeys = register.findViewById(R.id.icv).findViewById(R.id.et);
        for (char c : Backend.lastSmsCode("13800000008").toCharArray()) codeKeys.setText(String.valueOf(c));
        AppRunner.press(register.findViewById(R.id.btn_regist02));
        type(register, R.id.et_password, "secret1");
        type(register, R.id.et_repassword, "secret1");
        // Registration takes three steps: phone and send, then the code, then the password twice.
        // Success is expected to store a token.
        AppRunner.press(register.findViewById(R.id.btn_regist03));
        AppRunner.idle(1000);
        assertTrue(register.isFinishing());
        assertTrue(MyApplication.prefs.getString("token", "").length() > 0);
    }

    @Test
    public void loginRejectsMalformedPhoneAndEmptyOrWrongCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A 7-digit number gives different messages for getting a code and for logging in.
        type(login, R.id.et_username, "1380000");
        AppRunner.press(login.findViewById(R.id.tv_get_code));
        AppRunner.idle(100);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        AppRunner.press(login.findViewById(R.id.btn_login));
        AppRunner.idle(100);
        assertEquals("手机号长度不正确", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_username, "13800000009");
        AppRunner.press(login.findViewById(R.id.btn_login));
        AppRunner.idle(100);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        AppRunner.press(login.findViewById(R.id.tv_get_code));
        AppRunner.idle(1000);
        // Picks a wrong code that differs from the real one: 111111 if the real code is 000000,
        // else 000000.
        String wrong = Backend.lastSmsCode("13800000009").equals("000000") ? "111111" : "000000";
        type(login, R.id.et_sms_verification, wrong);
        AppRunner.press(login.findViewById(R.id.btn_login));
        AppRunner.idle(1000);
        // The back end's error is expected inside the unknown-error toast, with the screen left
        // open and no token.
        assertTrue(ShadowToast.showedToast("未知错误: 验证码错误"));
        assertTrue(!login.isFinishing());
        assertEquals("", MyApplication.token);
    }

    @Test
    public void aStaleTokenIsLoggedOutOnCode4123() {
        // Sets a token the back end doesn't know, in memory and in preferences, before building a
        // screen that calls the back end.
        MyApplication.token = "stale";
        MyApplication.prefsEditor.putString("token", "stale").commit();
        Robolectric.buildActivity(SettingAccountActivity.class).setup();
        AppRunner.idle(1000);
        // The 4123 answer is expected to clear both copies and show the expiry toast.
        assertEquals("", MyApplication.token);
        assertEquals("", MyApplication.prefs.getString("token", ""));
        assertTrue(ShadowToast.showedToast("登录状态已过期，请重新登录")); // a token was stored
    }
}
