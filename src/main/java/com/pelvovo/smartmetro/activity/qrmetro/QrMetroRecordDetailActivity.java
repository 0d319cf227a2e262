/*
 * Shows the details of one QR-code metro ride order and lets the user pay an outstanding amount
 * for it. onCreate requires a login token. initViews then fills the shared detailMap from the
 * "json" intent extra, or from the "OrderCode" extra alone, and loadOrderDetail refreshes it from
 * the server. Every update builds a new StringMapHolder from detailMap and rebinds it with
 * binding.setDetail. Each successful detail load also starts loadApplyList, and for electronic
 * orders loadCouponPrice. After pay() succeeds, a Timer sends message 1 to handler every 2 seconds
 * to reload the detail; a qualifying status change or the poll limit ends the polling with a
 * dialog.
 */
package com.pelvovo.smartmetro.activity.qrmetro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.activity.BankInformationActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.databinding.RecordDetailBinding;
import com.pelvovo.smartmetro.mapping.ApplyTagUtil;
import com.pelvovo.smartmetro.mapping.OrderStatusUtil;
import com.pelvovo.smartmetro.mapping.PayWayUtil;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model2.StringMapHolder;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码记录详情页
 */

public class QrMetroRecordDetailActivity extends BaseActivity {


    private LinearLayout contentLayout;
    private TextView titleText,errorView;
    private Button payButton;
    /**
     * orderCode and status start empty. While status is still empty, the change check in
     * loadOrderDetail cannot pass, so no success dialog can come from a first load that had no
     * status in the intent.
     */
    private String startStation, endStation, orderCode = "", status = "";
    /**
     * Raw order record passed by the caller as the "json" extra; initViews parses it once.
     */
    private String json;
    private boolean ready;
    /**
     * A single map that holds every value shown on the page. Later responses overwrite keys but
     * never clear them, so a key a later response leaves out keeps its earlier value.
     */
    private HashMap<String, String> detailMap = new HashMap<>();
    private StringMapHolder detailData;
    private RecordDetailBinding binding;
    private RelativeLayout submitLayout, refundLayout, questionLayout, hotlineLayout;
    private ProgressDialog progressDialog;
    /**
     * Drives the status polling after a repay request. pay() replaces it, and it is set to null
     * when polling stops or the activity is destroyed. loadOrderDetail shows its success dialog
     * only while this field is non-null.
     */
    private Timer timer = new Timer();
    /**
     * Counts the reloads the current polling timer has sent. pay() resets it to 0 on each
     * successful repay request.
     */
    private int pollCount = 0;
    /**
     * The "Pay" extra. The value 1 makes showPaySuccessDialog set RESULT_OK.
     */
    private int fromPay=0;
    /**
     * Defaults to ChannelType.宁波地铁.code() when the extra is absent. The values 15 and 16 change
     * the page in initViews.
     */
    private int channel;
    /**
     * The "isElectronic" extra. It selects the coupon repay endpoint in pay() and turns on coupon
     * price loading after each detail load.
     */
    private boolean electronic;

    /**
     * Created on the main thread during construction, so work posted from the Timer thread runs on
     * the UI thread. Message 1 reloads the detail and message 2 means polling gave up.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadOrderDetail(orderCode);
                    break;
                case 2:
                    // status holds the last Status read by loadOrderDetail. If the final poll left
                    // it at "260", the user sees a toast telling them to check the result later
                    // instead of the failure dialog.
                    if ("260".equals(status)) {
                        MyApplication.showToast("订单补款中,请稍后查看补款结果。");
                    } else {
                        showPayFailDialog();
                    }
                    break;
                case 3:
                    showPaySuccessDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a token the user is sent to log in and no layout is inflated, so binding stays
        // null and nothing else in onCreate runs.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.toLogin(activityContext);
        } else {
            binding = DataBindingUtil.setContentView(this, R.layout.activity_qr_metro_record_detail);
            ready = true;
            json = getIntent().getStringExtra("json");
            fromPay=getIntent().getIntExtra("Pay",0);
            channel=getIntent().getIntExtra("channel",ChannelType.宁波地铁.code());
            electronic=getIntent().getBooleanExtra("isElectronic",false);
            setPaddingBar(findViewById(R.id.rl_top_bar));
            initViews();
            // This first load uses the orderCode that initViews took from the extras. If neither
            // "json" nor "OrderCode" was given, it is still the empty string.
            if (ready) loadOrderDetail(orderCode);
        }
    }

    /**
     * Sets up the toolbar and the tappable rows, then fills detailMap from the intent before any
     * network call. It must run after binding is set, because both intent paths call
     * binding.setDetail.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.argb(255, 255, 255, 255));//修改状态栏颜色
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        contentLayout = findViewById(R.id.layout1);
        errorView=findViewById(R.id.tv_type_error);
        payButton = findViewById(R.id.btn_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay();
            }
        });
        submitLayout = findViewById(R.id.rl_submit_apply);
        questionLayout = findViewById(R.id.rl_question_suggestions);
        hotlineLayout = findViewById(R.id.rl_hotline);

        // The appeal row reads orderCode when tapped, not when the listener is attached.
        submitLayout.setOnClickListener(this::openAppeal);
        titleText= (TextView) findViewById(R.id.text1);
        // For channel 15 or 16 the appeal row is hidden and the title text is replaced. Every
        // other channel keeps the layout's own title and the appeal row.
        if(channel==15||channel==16){
            submitLayout.setVisibility(View.GONE);
            titleText.setText("上海地铁二维码乘车");
        }

        questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QrMetroRecordDetailActivity.this, WebViewActivity.class)
                        .putExtra("URL", "https://info.example/static/Questions&Suggestions.html")
                        .putExtra("hideMenu", true)
                        .putExtra("title", "问题及建议");
                startActivity(intent);
            }
        });
        hotlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });

        // Every field is read with getString or getInt, which throw JSONException when a key is
        // missing. The catch below then skips binding.setDetail, leaving detailMap partly filled
        // and unbound until loadOrderDetail binds it.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                startStation = jsonObject.getString("StationBeginName");
                endStation = jsonObject.getString("StationEndName");
                String sFare = jsonObject.getString("PriceActually");
                orderCode = jsonObject.getString("OrderCode");
                int channelPay = jsonObject.getInt("ChannelPay");
                status = jsonObject.getString("Status");
                String statusName = OrderStatusUtil.getStatusName(jsonObject.getString("Status"));
                String PriceRefund=jsonObject.getString("PriceRefund");
                detailMap.put("StatusName", statusName);
                // org.json turns a JSON null into the text "null" in getString, so that text is
                // treated like a missing station and shown as the no-entry message.
                detailMap.put("Start", TextUtils.isEmpty(startStation) || TextUtils.equals(startStation, "null") ? "无进站信息" : startStation);
                detailMap.put("End", TextUtils.isEmpty(endStation) || TextUtils.equals(endStation, "null") ? "无出站信息" : endStation);
                detailMap.put("Status", status);
                // Amounts arrive in cents and are shown with two decimals, for example "350"
                // becomes 3.5 and then "3.50".
                double fare = Double.valueOf(sFare) / 100;
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                detailMap.put("Price", decimalFormat.format(fare));
                detailMap.put("PayWay", PayWayUtil.getPayWayName(channelPay));
                detailMap.put("OrderCode", orderCode);
                // The refund amount gets the rmb string resource as a prefix, for example "120"
                // becomes that prefix followed by "1.20".
                detailMap.put("PriceRefund", getString(R.string.rmb)+decimalFormat.format(Double.valueOf(PriceRefund) / 100).toString());
                detailData = new StringMapHolder(detailMap);
                binding.setDetail(detailData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra("OrderCode"))) {
            orderCode = getIntent().getStringExtra("OrderCode");
            detailMap.put("OrderCode", orderCode);
            detailData = new StringMapHolder(detailMap);
            binding.setDetail(detailData);
        }

        // The refund list receives orderCode as it stands at tap time, which includes any value
        // loadOrderDetail has since stored from the server.
        refundLayout = findViewById(R.id.rl_refund);
        refundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QrMetroRecordDetailActivity.this, RefundListActivity.class);
                intent.putExtra("OrderCode", orderCode);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the appeal web page with the current order code, so the page can identify the order.
     */
    private void openAppeal(View v) {
        startActivity(new Intent(QrMetroRecordDetailActivity.this, WebViewActivity.class)
                .putExtra("URL", "https://info.example/static/Appeal.html")
                .putExtra("hideMenu", true)
                .putExtra("title", "订单申诉")
                .putExtra("OrderCode", orderCode));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timer currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        timer = null;
    }

    /**
     * 获取券价格
     */
    private void loadCouponPrice(String orderCode){
        // Called only from loadOrderDetail, and only for electronic orders. It adds the coupon
        // keys and rebinds, on top of the binding loadOrderDetail has just made.
        new HttpRequest(activityContext)
                .setUrl("https://qr.example/itps/api/h5/rubbishcoupon/coupon/trade/query")
                .addToken()
                .addParam("QROrderCode", orderCode)
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        runOnUiThread(() -> {
                            try {
                                JSONObject jsonObject = (JSONObject) response;
                                // A missing IsUseExtra, CouponPrice or ExtraPrice throws
                                // JSONException. The catch then shows the network toast and leaves
                                // the map without coupon values.
                                int isUseExtra = jsonObject.getInt("IsUseExtra");
                                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                // Both prices are in cents, for example "200" becomes "2.00",
                                // shown with a ￥ prefix.
                                String couponPrice=decimalFormat.format(Double.valueOf(jsonObject.getString("CouponPrice")) / 100);
                                String extraPrice=decimalFormat.format(Double.valueOf(jsonObject.getString("ExtraPrice")) / 100);

                                // The map holds only strings, so the flag is stored as "true" or
                                // "false".
                                detailMap.put("isElectronic", String.valueOf(electronic));
                                detailMap.put("IsUseExtra", String.valueOf(isUseExtra));
                                detailMap.put("CouponPrice", "￥"+couponPrice);
                                detailMap.put("ExtraPrice", "￥"+extraPrice);
                                detailData = new StringMapHolder(detailMap);
                                binding.setDetail(detailData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MyApplication.showToast("数据请求失败,请检查网络");
                            }

                        });
                    }
                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
    }

    /**
     * 获取订单详情
     */
    private void loadOrderDetail(String orderCode) {
        // Runs on the first open and again on each poll message. It rebuilds the trip, status and
        // price keys, and may end polling with the success dialog.
        new HttpRequest(activityContext)
                .setUrl("https://qr.example/itps/api/qr/trade/detail")
                .addToken()
                .addParam("OrderCode", orderCode)
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // All reads and writes of detailMap, the status field and binding happen
                        // inside this runnable on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = (JSONObject) response;
                                    String beginTime = jsonObject.getString("BeginTimeAcross");
                                    String endTime = jsonObject.getString("EndTimeAcross");
                                    jsonObject.getInt("MatchType");
                                    String stationBegin = jsonObject.getString("BeginStation");
                                    String stationEnd = jsonObject.getString("EndStation");
                                    // When not opened with from=message_center, the station names
                                    // come from the intent json and the times from this response.
                                    // If only an OrderCode extra was given, startStation is null
                                    // and the no-entry text is shown. From the message centre, the
                                    // station codes in the response are turned into names by
                                    // stationManager.
                                    if (!TextUtils.equals(getIntent().getStringExtra("from"), "message_center")) {
                                        if (TextUtils.isEmpty(startStation) || TextUtils.equals(startStation, "null")) {
                                            detailMap.put("Start", "无进站信息");
                                        } else {
                                            detailMap.put("Start", startStation + " " + TimeUtil.formatTime(beginTime));
                                        }
                                        if (TextUtils.isEmpty(endStation) || TextUtils.equals(endStation, "null")) {
                                            detailMap.put("End", "无出站信息");
                                        } else {
                                            detailMap.put("End", endStation + " " + TimeUtil.formatTime(endTime));
                                        }
                                    } else {
                                        // An empty name from stationManager for the code is shown
                                        // as the no-entry message, and the same applies to the
                                        // exit below.
                                        if (MyApplication.stationManager.getStationName(stationBegin).equals("")) {
                                            detailMap.put("Start", "无进站信息");
                                        } else {
                                            detailMap.put("Start", MyApplication.stationManager.getStationName(stationBegin) + " " + TimeUtil.formatTime(beginTime));
                                        }
                                        if (MyApplication.stationManager.getStationName(stationEnd).equals("")) {
                                            detailMap.put("End", "无出站信息");
                                        } else {
                                            detailMap.put("End", MyApplication.stationManager.getStationName(stationEnd) + " " + TimeUtil.formatTime(endTime));
                                        }
                                    }
                                    // The server's order code replaces the field, so later
                                    // apply-list, refund, appeal and repay requests use it.
                                    QrMetroRecordDetailActivity.this.orderCode = jsonObject.getString("OrderCode");
                                    int channelPay = jsonObject.getInt("ChannelPay");
                                    String Status = jsonObject.getString("Status");
                                    // Success needs a known earlier status, a different new Status
                                    // of "300", "550" or "290", and a non-null timer. For example,
                                    // "280" followed by "300" during polling dismisses the
                                    // progress dialog, shows success and stops the timer, so the
                                    // remaining ticks do not run.
                                    if (!status.equals(Status) && !status.equals("") && (Status.equals("300") || Status.equals("550") || Status.equals("290"))) {
                                        if (timer != null) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            showPaySuccessDialog();
                                            timer.cancel();
                                            timer = null;
                                        }
                                    }
                                    // The field is updated only after the comparison, so the next
                                    // poll compares against this response.
                                    status = Status;
                                    String statusName = OrderStatusUtil.getStatusName(jsonObject.getString("Status"));
                                    String PriceRefund = jsonObject.getString("PriceRefund");
                                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                    detailMap.put("PriceRefund", getString(R.string.rmb) + decimalFormat.format(Double.valueOf(PriceRefund) / 100));
                                    detailMap.put("StatusName", statusName);
                                    detailMap.put("Status", Status);
                                    detailMap.put("PayWay", PayWayUtil.getPayWayName(channelPay));
                                    detailMap.put("OrderCode", QrMetroRecordDetailActivity.this.orderCode);
                                    // TradeMemo is stored only for status "280" when the response
                                    // has it. A memo stored earlier is not removed for other
                                    // statuses.
                                    if ("280".equals(Status) && jsonObject.has("TradeMemo")) {
                                        detailMap.put("TradeMemo", jsonObject.getString("TradeMemo"));
                                    }
                                    // Unlike the intent path, PriceActually is optional here.
                                    // Without it, the earlier Price value stays.
                                    if (jsonObject.has("PriceActually")) {
                                        double fare = Double.valueOf(jsonObject.getString("PriceActually")) / 100;
                                        detailMap.put("Price", decimalFormat.format(fare));
                                    }
                                    // Electronic orders get a label that depends on whether the
                                    // status is "280". The coupon request then runs asynchronously
                                    // and rebinds once more when it returns.
                                    if(electronic){
                                        String extraStr;
                                        if(!TextUtils.equals(Status,"280")){
                                            extraStr="补款金额";
                                        }else {
                                            extraStr="待支付";
                                        }
                                            detailMap.put("ExtraStr", extraStr);
                                        loadCouponPrice(QrMetroRecordDetailActivity.this.orderCode);
                                    }
                                    detailData = new StringMapHolder(detailMap);
                                    binding.setDetail(detailData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    MyApplication.showToast("数据请求失败,请检查网络");
                                }
                            }
                        });
                        // Started on every successful detail response, including each poll. It is
                        // called from the callback itself, not from the UI runnable above.
                        loadApplyList();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
    }

    /**
     * Fetches only the first entry of the order's abnormal-trip application list (Index 1, Count
     * 1) and adds it to detailMap under the Apply keys.
     */
    private void loadApplyList() {
        new HttpRequest(activityContext)
                .setUrl("https://qr.example/itps/api/qr/trade/abnormal/apply/list").addToken()
                .addParam("OrderCode", orderCode)
                .addParam("Index", "1")
                .addParam("Count", "1")
                .setCallback(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        runOnUiThread(() -> {
                        try {
                            JSONObject jsonObject = (JSONObject) response;
                            JSONArray jsonArray = jsonObject.getJSONArray("Items");
                            // An empty Items array leaves the apply keys unchanged and does not
                            // rebind.
                            if (jsonArray.length() > 0) {
                                JSONObject item = jsonArray.getJSONObject(0);
                                String stationBegin = item.getString("StationBegin");
                                String beginTime = item.getString("TimeBegin");
                                if (MyApplication.stationManager.getStationName(stationBegin).equals("")) {
                                    detailMap.put("ApplyStart", "无进站信息");
                                } else {
                                    detailMap.put("ApplyStart", MyApplication.stationManager.getStationName(stationBegin) + " " + TimeUtil.formatTime(beginTime));
                                }
                                String stationEnd = item.getString("StationEnd");
                                String endTime = item.getString("TimeEnd");
                                if (MyApplication.stationManager.getStationName(stationEnd).equals("")) {
                                    detailMap.put("ApplyEnd", "无出站信息");
                                } else {
                                    detailMap.put("ApplyEnd", MyApplication.stationManager.getStationName(stationEnd) + " " + TimeUtil.formatTime(endTime));
                                }
                                detailMap.put("ApplySubmit", item.getString("TimeCreate"));
                                String flag = item.getString("TagCode");
                                detailMap.put("ApplyTagCode", ApplyTagUtil.getTagName(flag));
                                String description = item.getString("Description");
                                detailMap.put("ApplyDescription", description);
                                // The apply result is stored only when the last loaded status is
                                // "710".
                                if (status.equals("710"))
                                    detailMap.put("ApplyResult", item.getString("ApplyResult"));
                                detailData = new StringMapHolder(detailMap);
                                onApplyListLoaded();
                                binding.setDetail(detailData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        });
                    }

                    private void onApplyListLoaded() {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                }).doPost();
    }

    /**
     * Shows a non-dismissable progress dialog, then asks the server to charge the outstanding
     * amount. Electronic orders use the coupon endpoint, which takes the code as QROrderCode
     * instead of OrderCode.
     */
    private void pay() {
        progressDialog = ProgressDialog.show(QrMetroRecordDetailActivity.this, "", "支付中...");
        progressDialog.setCanceledOnTouchOutside(false);
        HttpRequest httpRequest=new HttpRequest(activityContext);
        if(electronic){
             httpRequest.setUrl("https://qr.example/itps/api/h5/rubbishcoupon/coupon/repay");
             httpRequest.addParam("QROrderCode", orderCode);
        }else {
             httpRequest.setUrl("https://qr.example/itps/api/qr/trade/repay");
             httpRequest.addParam("OrderCode", orderCode);
        }
        httpRequest.addToken();
        httpRequest.postAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                // Resetting the count and cancelling any earlier timer keeps only one polling run
                // active, so repeated taps do not stack timers.
                pollCount = 0;
                Timer oldTimer = timer;
                if (oldTimer != null) {
                    oldTimer.cancel();
                }
                timer = new Timer();
                // 每2秒查询一次订单状态，最多5次
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Worked timeline: the first run at 0 ms raises the count to 1 and posts a
                        // reload, and so on up to the run at 8000 ms, which raises it to 5. The
                        // run at 10000 ms sees 5 and stops polling, so there are five reloads
                        // before giving up.
                        if (pollCount == 5) {
                            Timer currentTimer = timer;
                            if (currentTimer != null) {
                                // Message 2 is sent only when a progress dialog exists. Because
                                // pay() always creates one before the request, polling that runs
                                // out ends in the toast or the failure dialog.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    handler.sendEmptyMessage(2);
                                }
                                currentTimer.cancel();
                                timer = null;
                            }
                            return;
                        }
                        pollCount++;
                        handler.sendEmptyMessage(1);
                    }
                }, 0, 2000);
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed repay request goes to the UI thread to dismiss the progress dialog and
                // offer a card change. No polling is started.
                runOnUiThread(() -> onPayFailed());
            }

            private void onPayFailed() {
                progressDialog.dismiss();
                showPayFailDialog();
            }
        });
    }

    /**
     * Used when the repay request fails or polling gives up on a status other than "260". It
     * offers to open BankInformationActivity or to close the dialog.
     */
    public void showPayFailDialog() {
        AlertDialog.Builder bankDialog = new AlertDialog.Builder(activityContext);
        bankDialog.setTitle("提示").setMessage("支付失败")
                .setPositiveButton("更换银行卡", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(QrMetroRecordDetailActivity.this, BankInformationActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        bankDialog.create().show();
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can use it. When opened with Pay=1, the
     * result is set to RESULT_OK before the dialog shows, so a caller that started this screen for
     * a result sees success when it finishes.
     */
    public void showPaySuccessDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(fromPay==1){
                    setResult(RESULT_OK);
                }
                AlertDialog.Builder bankDialog = new AlertDialog.Builder(activityContext);
                bankDialog.setTitle("提示").setMessage("支付成功")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                            }
                        });
                bankDialog.create().show();
            }
        });
    }

}
