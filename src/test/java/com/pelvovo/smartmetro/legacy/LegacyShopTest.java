/*
 * Drives the older shop, after-sale, ticket-page, message-centre and pay-result screens under
 * Robolectric against a back end started once for the whole class, asserting on views, toasts and
 * the intents each screen starts. Tests that need an account call LegacyScreensTest.signIn first.
 * They then create orders by posting straight to the CreateSingleOrder endpoint with
 * MyApplication.token, so the screens open on order ids the test knows. Since started() pops
 * intents off the application's queue one at a time, several tests empty that queue with a loop
 * right before the press whose launch they check. That way an intent left over from an earlier
 * launch can't be read in its place.
 */
package com.pelvovo.smartmetro.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import backend.Backend;
import com.pelvovo.smartmetro.AppRunner;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.ItvmTicketActivity;
import com.pelvovo.smartmetro.activities.MyOrderDetailActivity;
import com.pelvovo.smartmetro.activities.MyOrderListActivity;
import com.pelvovo.smartmetro.activities.PayBackActivity;
import com.pelvovo.smartmetro.activities.MyReturnOrderListActivity;
import com.pelvovo.smartmetro.activities.TicketStoreActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.function.mine.MineInformationCenterActivity;
import com.pelvovo.smartmetro.mainactivity.TabTopActivity;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older generation's orders, after-sale and tickets, from the screens that start them, against the back end. */
@RunWith(RobolectricTestRunner.class)
public class LegacyShopTest {

    /**
     * Runs once for the class rather than per test, so every test, and every order or refund it
     * makes, goes to the same back end started here.
     */
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    /**
     * Runs after each test, passing or failing, so screens a test left running are handed to
     * AppRunner.finishAll even when an assertion stopped it early.
     */
    @After
    public void finishScreens() {
        AppRunner.finishAll();
    }

    /**
     * Returns the next intent the application was asked to start, or null when none is queued, and
     * removes it from the queue. Each intent can therefore be read only once, and a loop until
     * null empties the queue.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Orders a good for the signed-in user (express, to a typed address); returns the order id. */
    private static String order(int quantity) throws Exception {
        // The quantity is spliced in unquoted, as a JSON number, and every other field is fixed.
        // SendType 1 with SendId 0 is the typed-address case; the pick-up test instead sends
        // SendType 2 with SendId 11.
        String sales = "{\"GoodsID\":1,\"Quantity\":" + quantity + ",\"SendType\":1,\"DetailAddress\":\"中山路1号\",\"EquipmentID\":\"\",\"SendId\":0}";
        // Posts the Token and SalesJson pairs without going through any screen, so the test gets
        // an order without driving the order form.
        JSONObject r = new JSONObject(Utils.getSSLPost("https://api.smartmetro.example/ESS/OM/CreateSingleOrder",
                Arrays.asList(new BasicNameValuePair("Token", MyApplication.token), new BasicNameValuePair("SalesJson", sales))));
        // The id arrives as Data.PaySumOrderID, and toString gives it as the string the detail
        // screen's extras carry, whatever JSON type it was sent as.
        return r.getJSONObject("Data").get("PaySumOrderID").toString();
    }

    /**
     * Passes the same id as both orderid and orderSumID, with businessType "1". Each call starts a
     * new screen, which is why the refund test opens it again after paying instead of reusing the
     * unpaid one.
     */
    private static Activity detail(String id) throws Exception {
        return AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), MyOrderDetailActivity.class)
                .putExtra("orderid", id).putExtra("orderSumID", id).putExtra("businessType", "1"), 1500);
    }

    /**
     * Caps refunds at the paid total. A 30 request goes through, then 10 is refused because only
     * 36.0 − 30 = 6.0 is left, and the return list ends with the single 30 request.
     */
    @Test
    public void paidOrderTakesARefundRequestUpToWhatWasPaid() throws Exception {
        LegacyScreensTest.signIn();
        String id = order(1);
        Activity unpaid = detail(id);
        // While unpaid, the screen must show the Alipay pay row and hide the after-sale request
        // button.
        assertTrue(unpaid.findViewById(R.id.ll_createsingleorder_alipay).isShown());
        assertTrue(!unpaid.findViewById(R.id.btn_request).isShown());
        // The trade is addressed as the order id with an E prefix, the same form the order list
        // shows as the order number.
        assertTrue(Backend.payTrade("E" + id));
        Activity paid = detail(id);
        assertEquals("36.0", ((TextView) paid.findViewById(R.id.tv_myorderdetail_total)).getText().toString());
        while (started() != null) ;
        // Each round sends 40 first and then the real amount.
        for (String amount : new String[]{"30", "10"}) {
            AppRunner.press(paid.findViewById(R.id.btn_request));
            // Reads the after-sale screen from the intent the request button just queued.
            Activity sale = AppRunner.run(started(), 300);
            // A reason has to be chosen before submitting; this clicks position 0 in the reason
            // dialog's list.
            AppRunner.press(sale.findViewById(R.id.tv_reason_choose));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            ((EditText) sale.findViewById(R.id.et_amount)).setText("40");
            // 40 is refused by the screen itself with 36.0 as the limit in both rounds, so this
            // check compares against the order's total, not against what is still left.
            AppRunner.press(sale.findViewById(R.id.btn_submit));
            assertEquals("您当前最多可退 36.0 元", ShadowToast.getTextOfLatestToast());
            ((EditText) sale.findViewById(R.id.et_amount)).setText(amount);
            // After the real amount is submitted, AppRunner.idle(1500) comes before the next round
            // presses the request button again.
            AppRunner.press(sale.findViewById(R.id.btn_submit));
            AppRunner.idle(1500);
        }
        // Only the second round's server refusal is left as the latest toast; 10 is over the 6.0
        // that remains.
        assertEquals("退款金额不能超过6.0元", ShadowToast.getTextOfLatestToast()); // 30 of 36 already asked back
        ListView list = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), MyReturnOrderListActivity.class), 1500).findViewById(R.id.xlv_myorderliset);
        // One row, because the refused 10 produced no request.
        assertEquals(1, list.getAdapter().getCount());
        // The row's texts are collected through AppRunner.texts, and the joined string doubles as
        // the assertion message so a failure shows what the row held.
        String row = AppRunner.texts(list.getAdapter().getView(0, null, list), new StringBuilder()).toString();
        assertTrue(row, row.contains("退款审核中") && row.contains("合计：¥30.0"));
    }

    /**
     * A pick-up order must appear at the top of the order list with its E-prefixed number, and its
     * detail must name the pick-up point.
     */
    @Test
    public void orderListShowsItsNumberAndAPickUpOrderItsPoint() throws Exception {
        LegacyScreensTest.signIn();
        // SendType 2 with SendId 11 is the pick-up case; the detail screen must show 自提-望江路 rather
        // than the full DetailAddress sent here.
        String sales = "{\"GoodsID\":1,\"Quantity\":1,\"SendType\":2,\"DetailAddress\":\"望江路站服务中心\",\"EquipmentID\":\"\",\"SendId\":11}";
        String id = new JSONObject(Utils.getSSLPost("https://api.smartmetro.example/ESS/OM/CreateSingleOrder", Arrays.asList(new BasicNameValuePair("Token", MyApplication.token),
                new BasicNameValuePair("SalesJson", sales)))).getJSONObject("Data").get("PaySumOrderID").toString();
        ListView list = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), MyOrderListActivity.class), 1500).findViewById(R.id.xlv_myorderliset);
        // Relies on row 0 being the order just placed, even though the shared back end holds
        // orders from other tests.
        assertEquals("E" + id, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_myorderlist_number)).getText().toString());
        assertEquals("自提-望江路", ((TextView) detail(id).findViewById(R.id.tv_myorderdetail_addname)).getText().toString());
    }

    @Test
    public void ticketPageOrderLinkOpensTheOrders() throws Exception {
        // The page's address in the app's unpacked asset folder; relative links are resolved
        // against it below.
        String index = "file:///data/data/com.pelvovo.smartmetro/SmartMetro/assets/htmlTicket/Index.html";
        Activity page = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), ItvmTicketActivity.class).putExtra("url", index), 500);
        // Reads the same page out of assets.zip so the test follows the href the page really uses.
        // If no entry ends with htmlTicket/Index.html, getNextEntry returns null at the end and
        // the loop fails with a NullPointerException.
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("assets.zip"));
        while (!zip.getNextEntry().getName().endsWith("htmlTicket/Index.html")) ;
        // readAllBytes reads only the current zip entry. The regex captures the href written
        // directly before the link text 我的订单.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*)\">我的订单").matcher(new String(zip.readAllBytes(), "UTF-8"));
        assertTrue(link.find());
        WebView web = page.findViewById(R.id.wv_add);
        // The captured href is relative, so it replaces Index.html in the page address before
        // being given to the screen's WebViewClient.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, index.replace("Index.html", link.group(1))); // the link pressed
        Intent orders = started();
        assertTrue(orders.getStringExtra("url").contains("htmlTicket/OrderList.html"));
        // The screen started for it must carry the OrderList.html url and a which extra of 1; the
        // default of 0 would mean the extra was missing.
        assertEquals(1, orders.getIntExtra("which", 0));
    }

    @Test
    public void ticketPageLinkWithoutAQueryOpensIt() throws Exception {
        String index = "file:///data/data/com.pelvovo.smartmetro/SmartMetro/assets/htmlTicket/Index.html";
        Activity page = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), ItvmTicketActivity.class).putExtra("url", index), 500);
        WebView web = page.findViewById(R.id.wv_add);
        while (started() != null) ;
        // For a link without a query string, shouldOverrideUrlLoading must return true, meaning
        // the app handles it instead of the WebView, and it must start a screen for that page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, index.replace("Index.html", "OrderList.html")));
        assertTrue(started().getStringExtra("url").contains("htmlTicket/OrderList.html"));
    }

    @Test
    public void ticketPageHandsTheFareToAlipayWhichStaysUnpaid() throws Exception {
        LegacyScreensTest.signIn();
        Activity home = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), TabTopActivity.class), 1000);
        while (started() != null) ;
        // The ticket screen is read from the intent this press queues, after the queue was emptied
        // just above.
        AppRunner.press(home.findViewById(R.id.ll_tt_ticket)); // 购票
        Activity page = AppRunner.run(started(), 500);
        // The object the page script would call, as registered on the WebView under the name
        // android.
        Object android = shadowOf((WebView) page.findViewById(R.id.wv_add)).getJavascriptInterface("android");
        // Methods are looked up by name and String parameter types on the bridge's runtime class.
        // setAccessible lets them be invoked even if that class is not public.
        Method add = android.getClass().getMethod("addOrderCode", String.class), alipay = android.getClass().getMethod("goToAlipay", String.class, String.class, String.class, String.class, String.class);
        add.setAccessible(true);
        alipay.setAccessible(true);
        add.invoke(android, "T1"); // as the page's pay button does: 2 tickets of 2 yuan, in cents
        // The fare is passed in cents, so 400 must reach the pay screen as the price extra 4.0 in
        // yuan.
        alipay.invoke(android, "", "T1", "单程票", "单程票 x2", "400");
        Intent pay = started();
        assertEquals("4.0", pay.getStringExtra("price"));
        AppRunner.run(pay, 1000);
        // The pay screen ends with a 支付失败 toast here, yet T1, the code given to addOrderCode, must
        // still be stored under orderCode in the userInfo preferences.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("T1", RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("orderCode", ""));
        AppRunner.press(page.findViewById(R.id.layout_right)); // 购票记录
        assertTrue(started().getStringExtra("url").contains("htmlTicket/OrderList.html"));
    }

    @Test
    public void messageCentreTellsOfThePaymentBeforeTheSystemNotices() throws Exception {
        LegacyScreensTest.signIn();
        // Paying a fresh order gives the payment message that must sort ahead of the system
        // notice.
        Backend.payTrade("E" + order(1));
        ListView list = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), MineInformationCenterActivity.class), 1500).findViewById(R.id.lv_message);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name)).getText().toString().contains("已付款"));
        assertTrue(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name)).getText().toString().contains("系统维护"));
        while (started() != null) ;
        // getChildAt counts laid-out row views, so 1 is the second row, the notice. Its url extra
        // is fetched with Utils.getSSL to check the notice page's text.
        AppRunner.press(list.getChildAt(1));
        assertTrue(Utils.getSSL(started().getStringExtra("url")).contains("6月30日0:00-2:00系统维护"));
    }

    @Test
    public void ticketStoreListsTheTicketsAndOpensOne() throws Exception {
        ListView list = AppRunner.run(new Intent(RuntimeEnvironment.getApplication(), TicketStoreActivity.class), 1500).findViewById(R.id.xlv_ticketstore_goods);
        assertEquals(1, list.getAdapter().getCount());
        while (started() != null) ;
        android.view.View row = list.getChildAt(0);
        assertTrue(AppRunner.texts(row, new StringBuilder()).toString().contains("一日票"));
        AppRunner.press(row);
        // The started screen gets the good's id as the string "3".
        assertEquals("3", started().getStringExtra("id"));
    }

    @Test
    public void payResultShowsTheReceiverAndAmountOrTheFailure() throws Exception {
        // what the order screen keeps for this page when it hands the order to WeChat Pay (CreateSingleOrderActivity)
        RuntimeEnvironment.getApplication().getSharedPreferences("receive", 0).edit().putString("receiveName", "张三")
                .putString("receivePlace", "浙江省宁波市海曙区中山路1号").putString("receiveMoney", "36.0").commit();
        // One base intent is copied for each case, and the copies differ only in the type extra.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), PayBackActivity.class);
        Activity failed = AppRunner.run(new Intent(result).putExtra("type", -2), 200); // WeChat's code: cancelled
        String shown = AppRunner.texts(failed.getWindow().getDecorView(), new StringBuilder()).toString();
        // A failure must not show the receiver saved above.
        assertTrue(shown, shown.contains("支付失败") && !shown.contains("张三"));
        Activity paid = AppRunner.run(new Intent(result).putExtra("type", 0), 200);
        shown = AppRunner.texts(paid.getWindow().getDecorView(), new StringBuilder()).toString();
        // On success the receiver, address and 36.0 come from the receive preferences written at
        // the start of the test.
        assertTrue(shown, shown.contains("支付成功") && shown.contains("张三") && shown.contains("中山路1号") && shown.contains("￥: 36.0"));
        while (started() != null) ;
        // The detail link must open the order list and finish this screen.
        AppRunner.press(paid.findViewById(R.id.tv_Detail));
        assertEquals(MyOrderListActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(paid.isFinishing());
        // a payment that WeChat ends with its general error closes the callback screen with a failure
        WXPayEntryActivity callback = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // BaseResp needs getType implemented, so an anonymous subclass is built here with errCode
        // set in its instance initializer.
        callback.onResp(new BaseResp() {
            {
                errCode = -1;
            }

            @Override
            public int getType() {
                return 5;
            }
        });
        assertTrue(callback.isFinishing());
        // The callback screen must set 18124 as its result code before finishing.
        assertEquals(18124, shadowOf(callback).getResultCode());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }
}
