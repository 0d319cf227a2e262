/*
 * Lists payment methods for the org and user IDs passed in the "inter" bundle and lets the user
 * pick one as the payment contract. Each SignPay call runs on a new thread, and its result comes
 * back through runOnUiThread, where payItems and the adapter are changed. With no stored access
 * token, fetchAccessToken first gets a UID, initialises the SDK with it, saves the returned token
 * and only then loads the list. A list result with code 1104 goes back through that same path. A
 * successful pick sets result 10000 and finishes.
 */
package com.pelvovo.smartmetro.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.pelvovo.smartmetro.Adapter.PaymentManagementAdapter;
import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.config.AppConfig;
import com.pelvovo.smartmetro.customview.MyLayoutManage;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.LabeledEntry;
import com.ucitychina.iafc.intercon.Comm;
import com.ucitychina.iafc.intercon.Model.RequestResultModel;
import com.ucitychina.iafc.intercon.Model.ResultInterconModel;
import com.ucitychina.iafc.intercon.SignPay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManagementActivity extends BaseActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PaymentManagementAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Shared with the adapter, so indexes here match the positions passed to onPayItemClicked. It
     * is changed only on the UI thread.
     */
    private List<LabeledEntry> payItems = new ArrayList<>();
    /**
     * Both IDs come from the intent bundle and are reused for every list and contract request.
     */
    private String orgId = "";
    private String targetUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_management);
        setPaddingBar(findViewById(R.id.ll_payment));
        toolbar = (Toolbar) findViewById(R.id.pay_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.rv_payment);

        Intent intent = getIntent();
        // getBundleExtra returns null when there is no "inter" extra, so callers must supply it or
        // the next line throws.
        Bundle bundle = intent.getBundleExtra("inter");
        orgId = bundle.getString("orgId");
        targetUserId = bundle.getString("targetUserID");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        }
        toolbar.setNavigationOnClickListener(v -> {
            this.finish();
            // Closes with a slide animation instead of the default transition.
            this.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out);
        });

        adapter = new PaymentManagementAdapter(payItems);
        // The adapter reports the tapped position, which onPayItemClicked uses as an index into
        // payItems.
        adapter.setOnPaymentClickListener(this::onPayItemClicked);

        layoutManager = new MyLayoutManage(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);

        // With no stored access token, one is fetched first. That path stores the token and then
        // loads the list.
        String accessToken = MyApplication.preferences.getString("accessToken", "");
        if (TextUtils.isEmpty(accessToken)) {
            fetchAccessToken();
        } else {
            loadPayList(orgId, targetUserId);
        }
    }

    /**
     * Looks up the tapped entry. Tapping position 0 does nothing when that entry's count, filled
     * from isBind, is 1. Otherwise the entry's key, value and description (payInfoID, payChannel
     * and cardType) are passed on.
     */
    private void onPayItemClicked(int i) {
        LabeledEntry mLabeledEntry = payItems.get(i);
        if (i == 0 && mLabeledEntry.getCount() == 1) {
            return;
        }
        setPayContact(mLabeledEntry.getKey(), mLabeledEntry.getValue(), mLabeledEntry.getDescription());
    }

    private void setPayContact(String value, String label, String description) {
        // SignPay.setPayContact returns its result directly, so it runs off the UI thread.
        new Thread(() -> {
            requestSetPayContact(value, label, description);
        }).start();
    }

    private void requestSetPayContact(String value, String label, String description) {
        String orgID = orgId;
        String targetUserID = targetUserId;
        String payInfoID = value;
        String reserve = "";
        String payChannel = label;
        String cardType = description;
        // Passed to SignPay as the callback URL, together with an empty reserve field.
        String callBackUrl = "smartmetro://";
        ResultInterconModel mResultInterconModel = SignPay.setPayContact(PaymentManagementActivity.this, orgID, targetUserID, payInfoID, reserve, payChannel, callBackUrl, cardType);
        // The result is handled on the UI thread, because handling it shows toasts or finishes the
        // activity.
        runOnUiThread(() -> {
            handleSetPayContactResult(mResultInterconModel);
        });
    }

    /**
     * Codes are compared as strings. 1101 gets its own toast, and any other code is logged and its
     * message is shown as a toast.
     */
    private void handleSetPayContactResult(ResultInterconModel mResultInterconModel) {
        // 1000 means success, 706 is accepted as well
        if (mResultInterconModel.getCode().equals(String.valueOf(1000)) || mResultInterconModel.getCode().equals("706")) {
            // The caller receives result code 10000 when a contract is set.
            setResult(10000);
            this.finish();
        } else if (mResultInterconModel.getCode().equals("1101")) {
            MyApplication.showToast("当前方式暂不支持");
        } else {
            Log.v("UTAG_onResponse", mResultInterconModel.getCode() + ":" + mResultInterconModel.getMessage());
            MyApplication.showToast(mResultInterconModel.getMessage());
        }
    }

    /**
     * Called from onCreate, from the retry dialog and after an access token is saved. The list is
     * emptied before the worker thread starts the fetch.
     */
    private void loadPayList(String orgId, String targetUserId) {
        payItems.clear();
        new Thread(() -> fetchPayList(orgId, targetUserId)).start();;
    }

    private void fetchPayList(String orgId, String targetUserId) {
        // The blocking SDK call runs on the worker thread, and the result is passed to the UI
        // thread with the same IDs so a retry can reuse them.
        RequestResultModel mRequestResultModel = SignPay.getPayList(this, orgId, targetUserId);
        runOnUiThread(() -> handlePayListResult(mRequestResultModel, orgId, targetUserId));;
    }

    /**
     * Success needs both HTTP 200 and SDK code 1000. Each payList element becomes a LabeledEntry.
     * A missing field throws a JSONException, which is only printed; entries added before it stay
     * in payItems, but the adapter is not notified.
     */
    private void handlePayListResult(RequestResultModel mRequestResultModel, String orgId, String targetUserId) {
        try {
            if (mRequestResultModel.getHttpResponseCode() == 200 && mRequestResultModel.getCode() == 1000) {
                JSONObject dataJson = new JSONObject(mRequestResultModel.getData());
                JSONArray mJsonArray = dataJson.getJSONArray("payList");
                // Cleared again just before refilling, so the list holds only this response's
                // entries even if another load has run in the meantime.
                payItems.clear();
                for (int i = 0; i < mJsonArray.length(); i++) {
                    LabeledEntry mLabeledEntry = new LabeledEntry();
                    JSONObject jsonObject = mJsonArray.getJSONObject(i);
                    String payInfoID = jsonObject.getString("payInfoID");
                    String payChannel = jsonObject.getString("payChannel");
                    String payType = jsonObject.getString("payType");
                    // Stored as the entry's count, which onPayItemClicked reads to skip the first
                    // row.
                    int isBind = jsonObject.getInt("isBind");
                    String extendJson = jsonObject.getString("extendJson");
                    String cardType = "";
                    // extendJson is itself a JSON string, parsed a second time. When it is
                    // non-empty it must contain cardType; when it is empty, cardType stays "".
                    if (!TextUtils.isEmpty(extendJson)) {
                        JSONObject mJSONObject = new JSONObject(extendJson);
                        cardType = mJSONObject.getString("cardType");
                    }
                    mLabeledEntry.setDescription(cardType);
                    mLabeledEntry.setKey(payInfoID);
                    mLabeledEntry.setValue(payChannel);
                    mLabeledEntry.setLabel(payType);
                    mLabeledEntry.setCount(isBind);
                    payItems.add(mLabeledEntry);
                }
                adapter.notifyDataSetChanged();
            } else {
                // 1104: the access token has to be fetched again
                if (mRequestResultModel.getCode() == 1104) {
                    // fetchAccessToken reloads the list itself on success. The dialog below is
                    // still shown, so confirming it can start a second load.
                    fetchAccessToken();
                }
                // The dialog cannot be dismissed by tapping outside it. The positive button reruns
                // loadPayList with the same IDs, and the negative button only closes it.
                new AlertDialog.Builder(activityContext).setMessage("数据获取失败，是否重新获取？").setCancelable(false).setNegativeButton("取消", null).setPositiveButton("确定", (dialog, which) -> {
                    loadPayList(orgId, targetUserId);
                }).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts with addToken and expects a JSONObject holding UID. Comm.initSDK is called with that
     * UID and AppConfig.PRODUCE_CODE, and its result is saved on the UI thread.
     */
    private void fetchAccessToken() {
        new HttpRequest(activityContext).setUrl("https://identity.example/itps/tp/identity/100/info").addToken().postAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                JSONObject json = (JSONObject) o;
                try {
                    String uid = json.getString("UID");
                    RequestResultModel result = Comm.initSDK(PaymentManagementActivity.this, "YOUR_APP_ID", uid, AppConfig.PRODUCE_CODE);
                    runOnUiThread(() -> {
                        saveAccessToken(result);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> MyApplication.showToast("数据获取失败"));
                }
            }

            // When the SDK result has empty data, nothing is saved, the list is not loaded and no
            // message appears. Otherwise the token is committed under "accessToken", the key
            // onCreate checks, and the list is loaded.
            private void saveAccessToken(RequestResultModel result) {
                String accessTokenData = result.getData();
                if (!TextUtils.isEmpty(accessTokenData)) {
                    try {
                        JSONObject accessTokenJson = new JSONObject(accessTokenData);
                        String accessToken = accessTokenJson.getString("accessToken");
                        MyApplication.editor.putString("accessToken", accessToken).commit();
                        loadPayList(orgId, targetUserId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On a request error only a toast is shown; no list load is attempted.
                runOnUiThread(() -> MyApplication.showToast("数据获取失败"));
            }
        });
    }
}
