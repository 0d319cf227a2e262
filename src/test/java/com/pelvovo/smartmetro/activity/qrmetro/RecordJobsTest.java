/*
 * Drives the record screens under Robolectric against the test back end. Each test logs in its own
 * phone number and makes trips with gate entry and exit calls. It may also pay or refund those
 * trips, then start a screen and check its adapter counts, texts and the intents it fires. The
 * back end starts once for the class, and open screens are closed after each test, so the
 * different phone numbers are what keep the tests' data apart. Item counts are written as records
 * plus one, because each list shows one row after its records.
 */
package com.pelvovo.smartmetro.activity.qrmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.CardJobsTest;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Payment records (J21), record detail (J22), gate records (J23) against the back end. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    /**
     * Makes one gate entry at the first station code and one exit at the second. The value gateOut
     * returns serves as the trip's order code, so a test can pay, refund or look for that trade on
     * screen.
     */
    private static String trip(String phone, String from, String to) {
        Backend.gateIn(phone, from);
        return Backend.gateOut(phone, to);
    }

    /** The list of the page the view pager shows. */
    private static RecyclerView shownList(Activity a) {
        // Several pages can be attached at once. The result is the page whose user-visible hint is
        // set, or the last such page if there are several, and null if none has it.
        RecyclerView list = null;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint()) list = f.getView().findViewById(R.id.rv_qr_metro_record);
        return list;
    }

    /** Presses the tab with the given position, as a finger would. */
    private static void tab(Activity a, int position) {
        // The tab container's first child holds one view per tab, so position 0, 1 or 2 presses
        // the first, second or third tab. The wait lets the newly selected page load its records.
        AppRunner.press(((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.record_tabs)).getChildAt(0)).getChildAt(position));
        AppRunner.idle(1500);
    }

    @Test
    public void recordListFiltersByStatus() throws Exception {
        CardJobsTest.login("13922220001");
        Activity empty = CardJobsTest.start(QrMetroRecordListActivity.class, new Intent());
        assertTrue(CardJobsTest.texts(empty).contains("绑定银行卡"));
        Backend.bindCard("13922220001");
        // The first trip is paid and the return trip is left unpaid, giving one record for each
        // status filter.
        Backend.payTrade(trip("13922220001", "0110", "0114"));
        trip("13922220001", "0114", "0110");
        Activity records = CardJobsTest.start(QrMetroRecordListActivity.class, new Intent());
        assertEquals(2 + 1, shownList(records).getAdapter().getItemCount());
        String all = CardJobsTest.texts(records);
        assertTrue(all, all.contains("全部") && all.contains("已完成") && all.contains("未完成"));
        // Tab 1 keeps only the paid trip and tab 2 only the unpaid one, so each shows 1 + 1 rows.
        tab(records, 1);
        assertEquals(1 + 1, shownList(records).getAdapter().getItemCount());
        tab(records, 2);
        RecyclerView unpaid = shownList(records);
        assertEquals(1 + 1, unpaid.getAdapter().getItemCount());
        // Pull to refresh picks up a new trip.
        trip("13922220001", "0110", "0114");
        SwipeRefreshLayout pull = ((View) unpaid.getParent()).findViewById(R.id.sl_record_refresh_layout);
        // SwipeRefreshLayout keeps the listener the screen set in its private field mListener.
        // Reading it by reflection and calling onRefresh runs the same code a pull gesture would.
        // The new unpaid trip then takes the unpaid page from 1 + 1 to 2 + 1.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppRunner.idle(1500);
        assertEquals(2 + 1, shownList(records).getAdapter().getItemCount());
    }

    @Test
    public void recordListPagesOnScroll() throws Exception {
        CardJobsTest.login("13922220002");
        Backend.bindCard("13922220002");
        // 25 trips are more than the first page holds. Each scroll to the last row and past it
        // brings one more page, giving 21 rows (20 records plus the extra row) and then 26.
        for (int i = 0; i < 25; i++) trip("13922220002", "0110", "0114");
        Activity records = CardJobsTest.start(QrMetroRecordListActivity.class, new Intent());
        RecyclerView list = shownList(records);
        // Each scroll to the bottom, once the page before has come in, asks for the next page.
        assertTrue(list.getAdapter().getItemCount() < 25 + 1);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.scrollBy(0, 5000);
        AppRunner.idle(1500);
        assertEquals(20 + 1, shownList(records).getAdapter().getItemCount());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.scrollBy(0, 5000);
        AppRunner.idle(1500);
        assertEquals(25 + 1, shownList(records).getAdapter().getItemCount());
        // Position 25 is the extra row, which carries the all-loaded notice once every record is
        // in.
        list.scrollToPosition(25);
        AppRunner.idle(300);
        assertTrue(CardJobsTest.texts(records).contains("已加载所有记录信息"));
    }

    @Test
    public void payAnUnpaidTradeFromItsDetail() throws Exception {
        CardJobsTest.login("13922220003");
        Backend.bindCard("13922220003");
        String order = trip("13922220003", "0110", "0114");
        Activity records = CardJobsTest.start(QrMetroRecordListActivity.class, new Intent());
        // Pressing the first row starts the detail screen for a result. That same intent creates
        // the detail screen here, so it carries the order code shown on it.
        AppRunner.press(shownList(records).getChildAt(0));
        Activity detail = CardJobsTest.start(QrMetroRecordDetailActivity.class, shadowOf(records).getNextStartedActivityForResult().intent);
        assertTrue(CardJobsTest.texts(detail).contains(order));
        AppRunner.press(detail.findViewById(R.id.btn_pay));
        AppRunner.idle(1000);
        // The back end marks the trade paid only after the pay button was pressed. The 3 s wait
        // that follows lets the screen pick up the new status and show its success dialog.
        Backend.payTrade(order);
        AppRunner.idle(3000);
        assertEquals("支付成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unpaidRepayEndsInPayFailureThatOffersTheWallet() throws Exception {
        CardJobsTest.login("13922220004");
        Backend.bindCard("13922220004");
        String order = trip("13922220004", "0110", "0114");
        Activity detail = CardJobsTest.start(QrMetroRecordDetailActivity.class, new Intent().putExtra("OrderCode", order));
        AppRunner.press(detail.findViewById(R.id.btn_pay));
        // The trade is never paid, so the screen gets 12 s before it reports failure.
        AppRunner.idle(12000);
        android.app.AlertDialog failed = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付失败", shadowOf(failed).getMessage().toString());
        AppRunner.press(failed.getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.idle(100);
        assertEquals("com.pelvovo.smartmetro.activity.BankInformationActivity", shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailOpensRefundsAppealAndHotline() throws Exception {
        CardJobsTest.login("13922220005");
        Backend.bindCard("13922220005");
        String order = trip("13922220005", "0110", "0114");
        Backend.payTrade(order);
        // A refund of 100 shows as ¥1.00 on the refund list, so the amount is given in hundredths.
        Backend.refund(order, 100);
        Activity detail = CardJobsTest.start(QrMetroRecordDetailActivity.class, new Intent().putExtra("OrderCode", order));
        AppRunner.press(detail.findViewById(R.id.rl_refund));
        Activity refunds = CardJobsTest.start(RefundListActivity.class, shadowOf(detail).getNextStartedActivity());
        RecyclerView list = refunds.findViewById(R.id.rv_refund_list);
        assertTrue(list.getAdapter().getItemCount() >= 1);
        assertTrue(CardJobsTest.texts(refunds), CardJobsTest.texts(refunds).contains("已退款 ¥1.00"));
        AppRunner.press(detail.findViewById(R.id.rl_submit_apply));
        Intent appeal = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), appeal.getComponent().getClassName());
        assertTrue(appeal.getStringExtra("URL").endsWith("Appeal.html"));
        AppRunner.press(detail.findViewById(R.id.rl_hotline));
        assertEquals("tel:4000000000", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void gateRecordsListEntriesAndExits() throws Exception {
        CardJobsTest.login("13922220006");
        Activity none = CardJobsTest.start(QrMetroRideListActivity.class, new Intent());
        assertTrue(CardJobsTest.texts(none).contains("绑定银行卡"));
        Backend.bindCard("13922220006");
        trip("13922220006", "0110", "0114");
        Activity rides = CardJobsTest.start(QrMetroRideListActivity.class, new Intent());
        RecyclerView list = rides.findViewById(R.id.rv_qr_metro_ride);
        // One trip is two gate passes, entry and exit, plus the extra row, which makes 3.
        assertEquals(2 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void applyDealScreensOpen() throws Exception {
        CardJobsTest.login("13922220007");
        Activity list = CardJobsTest.start(ApplyDealListActivity.class, new Intent());
        assertTrue(!list.isFinishing());
    }
}
