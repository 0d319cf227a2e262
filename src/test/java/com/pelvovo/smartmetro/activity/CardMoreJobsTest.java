/*
 * Tests the first step of the two-step bank-card bind, the payment SMS verification screen,
 * interconnected-city payment methods and ride records, and the apply-deal detail page under
 * Robolectric. The login, start and texts helpers come from CardJobsTest, and Backend is started
 * once before the class. The inter helper builds the intent extras the city screens expect. Each
 * inter-city test first clears "accessToken" through MyApplication.editor, then seeds rides
 * through Backend.interTrip, and finally opens the screen.
 */
package com.pelvovo.smartmetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.qrmetro.ApplyDealDetailActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bank card two-step bind, payment SMS code, interconnected cities' pay way and records, apply deal detail. */
@RunWith(RobolectricTestRunner.class)
public class CardMoreJobsTest {
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    /** As InterflowFragment starts the interconnected city's screens. */
    private static Intent inter(String org) {
        // The city's screens read a Bundle under "inter". targetUserID is derived from the org, so
        // "shaoxing_metro" gives "u-shaoxing_metro".
        Bundle bundle = new Bundle();
        bundle.putString("orgId", org);
        bundle.putString("targetUserID", "u-" + org);
        return new Intent().putExtra("inter", bundle);
    }

    /**
     * Fills only the name and card number, unlike CardJobsTest.fill, because the first bind step
     * asks for nothing else. It then waits for the card check the press sends.
     */
    private static void enterCard(Activity a, String card) {
        ((EditText) a.findViewById(R.id.tv_name)).setText("张三");
        ((EditText) a.findViewById(R.id.tv_bank_card)).setText(card);
        AppRunner.press(a.findViewById(R.id.tv_next));
        AppRunner.idle(1500);
    }

    @Test
    public void twoStepBindChecksTheCardThenOpensTheForm() throws Exception {
        CardJobsTest.login("13933330001");
        Activity bind = CardJobsTest.start(BankCardBindActivity.class, new Intent());
        enterCard(bind, "6222021234567891111");
        // A card that passes the check opens BankCardBindNextActivity for a result.
        Intent next = shadowOf(bind).getNextStartedActivityForResult().intent;
        assertEquals(BankCardBindNextActivity.class.getName(), next.getComponent().getClassName());
        CardJobsTest.start(BankCardBindNextActivity.class, next);
        // Delivering RESULT_OK from the form must close this first step with RESULT_OK as well,
        // passing the result back to whoever opened it.
        shadowOf(bind).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(bind.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
    }

    @Test
    public void twoStepBindRefusesOthersCardsOwnCardsAndBadNumbers() throws Exception {
        CardJobsTest.login("13933330002");
        Backend.bindCard("13933330002");
        CardJobsTest.login("13933330003");
        Activity bind = CardJobsTest.start(BankCardBindActivity.class, new Intent());
        // The number is checked three ways in turn: held by another account gives a dialog; held
        // by this user gives an on-screen text; too short (14 digits) gives another text.
        enterCard(bind, "6222020000000000000");
        assertEquals(bind.getString(R.string.canNotBindCard), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After this user binds, the same number must read as the user's own card instead of
        // another account's.
        Backend.bindCard("13933330003");
        enterCard(bind, "6222020000000000000");
        assertTrue(CardJobsTest.texts(bind).contains(bind.getString(R.string.isBindCardSelf)));
        enterCard(bind, "62220212345678");
        assertTrue(CardJobsTest.texts(bind).contains(bind.getString(R.string.bindCardNoExist)));
        // None of the three refused entries may start the form.
        assertEquals(null, shadowOf(bind).getNextStartedActivityForResult());
    }

    @Test
    public void paymentSmsCodeIsSentAndTheConfirmedStepClosesTheScreen() throws Exception {
        CardJobsTest.login("13933330004");
        Activity verify = CardJobsTest.start(PhoneVerificationActivity.class, new Intent());
        ((EditText) verify.findViewById(R.id.et_username)).setText("13933330004");
        AppRunner.press(verify.findViewById(R.id.tv_get_code));
        AppRunner.idle(1500);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // The press must have reached the server, which now holds a code for this number.
        assertNotNull(Backend.lastSmsCode("13933330004"));
        // A RESULT_OK result for this request code must finish the verification screen with
        // RESULT_OK.
        shadowOf(verify).callOnActivityResult(0x1a9, Activity.RESULT_OK, null);
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void interCityPayWayListsMethodsAndTheContractStaysUnsigned() throws Exception {
        CardJobsTest.login("13933330005");
        MyApplication.editor.putString("accessToken", "").commit();
        CardJobsTest.start(PaymentManagementActivity.class, inter("shaoxing_metro"));
        // The screen is started twice and the second instance is inspected;
        // interCityPayWayListsMethodsOnTheFirstOpen checks a single start.
        Activity pay = CardJobsTest.start(PaymentManagementActivity.class, inter("shaoxing_metro"));
        RecyclerView list = pay.findViewById(R.id.rv_payment);
        assertEquals(1, list.getAdapter().getItemCount());
        // The only payment method listed for this city is the Alipay password-free row.
        assertEquals("支付宝免密支付", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_inter_name)).getText().toString());
        AppRunner.press(list.getChildAt(0).findViewById(R.id.cl_card));
        AppRunner.idle(1500);
        // Pressing it shows the toast that the signing service is unavailable, and the screen
        // stays open.
        assertEquals("签约服务不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(!pay.isFinishing());
    }

    @Test
    public void interCityPayWayListsMethodsOnTheFirstOpen() throws Exception {
        CardJobsTest.login("13933330007");
        MyApplication.editor.putString("accessToken", "").commit();
        Activity pay = CardJobsTest.start(PaymentManagementActivity.class, inter("shaoxing_metro"));
        assertEquals(1, ((RecyclerView) pay.findViewById(R.id.rv_payment)).getAdapter().getItemCount());
    }

    @Test
    public void interCityRecordsListOnTheFirstOpen() throws Exception {
        CardJobsTest.login("13933330008");
        MyApplication.editor.putString("accessToken", "").commit();
        Backend.interTrip("13933330008", "shaoxing_metro", "绍兴站", "大禹陵", 250);
        Activity records = CardJobsTest.start(RecordStatusActivity.class, inter("shaoxing_metro"));
        // One ride for this city gives two adapter items.
        assertEquals(1 + 1, ((RecyclerView) records.findViewById(R.id.rv_qr_metro_record)).getAdapter().getItemCount());
    }

    @Test
    public void interCityRecordsListTheCitysRides() throws Exception {
        CardJobsTest.login("13933330006");
        MyApplication.editor.putString("accessToken", "").commit();
        CardJobsTest.start(RecordStatusActivity.class, inter("shaoxing_metro"));
        Activity none = CardJobsTest.start(RecordStatusActivity.class, inter("shaoxing_metro"));
        assertTrue(CardJobsTest.texts(none).contains("暂无订单记录"));
        Backend.interTrip("13933330006", "shaoxing_metro", "绍兴站", "大禹陵", 250);
        // A ride in a different city is seeded so the assertion below can show that only the
        // chosen city's rides are listed.
        Backend.interTrip("13933330006", "taizhou_metro", "台州站", "椒江", 400);
        Activity records = CardJobsTest.start(RecordStatusActivity.class, inter("shaoxing_metro"));
        RecyclerView list = records.findViewById(R.id.rv_qr_metro_record);
        assertEquals(1 + 1, list.getAdapter().getItemCount());
        String shown = AppRunner.texts(list, new StringBuilder()).toString();
        // The amount 250 passed to interTrip must show as "2.50", so the screen divides by 100 and
        // keeps two decimals; the route shows as start → end.
        assertTrue(shown, shown.contains("绍兴站 → 大禹陵") && shown.contains("2.50"));
    }

    @Test
    public void applyDealDetailDialsTheHotline() {
        Activity detail = CardJobsTest.start(ApplyDealDetailActivity.class, new Intent());
        AppRunner.press(detail.findViewById(R.id.rl_contact));
        // Pressing the contact row must start an intent whose data is a tel: URI for the hotline.
        assertEquals("tel:4000000000", shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
