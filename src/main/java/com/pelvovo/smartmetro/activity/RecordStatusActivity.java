/*
 * Shows a paged list of cross-network ride orders for the organisation and user IDs passed in the
 * "inter" bundle, with pull-to-refresh and load-more on scroll. onCreate reads those IDs and
 * requests page 1. loadRecords either starts a worker thread that calls
 * AcrossOrder.getAcrossOrderList, or, when no access token is stored, defers the load to
 * refreshAccessToken. That method obtains a UID, initialises the SDK, stores the new token and
 * then resumes the load. handleRecords runs on the UI thread, parses the JSON into OrderRecord2
 * rows and switches the footer and empty views. The page, loading, noMoreData and loadAfterToken
 * fields decide when the scroll listener may ask for another page.
 */
package com.pelvovo.smartmetro.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.QRMetroRecordInterAdapter;
import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.config.AppConfig;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.OrderRecord2;
import com.ucitychina.iafc.intercon.AcrossOrder;
import com.ucitychina.iafc.intercon.Comm;
import com.ucitychina.iafc.intercon.Model.RequestResultModel;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//第三方乘车记录界面
public class RecordStatusActivity extends BaseActivity {


    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyContainer;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private List<OrderRecord2> records = new ArrayList<>();
    private QRMetroRecordInterAdapter adapter;
    private HeaderAndFooterWrapper footerWrapper;
    private TextView loadingText;
    private ProgressBar loadingProgress;
    private TextView emptyText;
    /**
     * Current 1-based page. handleRecords compares each response against it so that replies for an
     * outdated page are dropped.
     */
    private int page = 1;
    /**
     * A response with fewer orders than this is treated as the last page. The request itself
     * passes the literal 10.
     */
    private int pageSize = 10;
    /**
     * Set when a short page arrives, which stops scroll-triggered loads. Cleared only by
     * pull-to-refresh.
     */
    private boolean noMoreData = false;
    /**
     * True from the start of a request until its matching response is handled. It keeps the scroll
     * listener from firing duplicate requests.
     */
    private boolean loading = false;
    /**
     * True while a load waits for a token. saveAccessToken clears it and resumes the load, and
     * onError clears it without loading.
     */
    private boolean loadAfterToken = false;
    private int maxItems = 12;
    private String orgId = "";
    private String targetUserId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_status);
        setPaddingBar(findViewById(R.id.rl_status));


        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);
        //状态栏颜色设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.argb(255, 255, 255, 255));
        }

        //导航按钮关闭界面
        toolbar.setNavigationOnClickListener(v -> finishWithAnimation(v));


        initViews();
        // getBundleExtra gives null when the extra is missing, so the launching intent must carry
        // an "inter" bundle or the next line throws.
        final Bundle bundle = getIntent().getBundleExtra("inter");
        orgId = bundle.getString("orgId");
        targetUserId= bundle.getString("targetUserID");;
        loadRecords(page);
    }


    //关闭界面动画
    private void finishWithAnimation(View v) {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_right_out);
    }


    private void initViews() {
        View footerView = getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        loadingText = footerView.findViewById(R.id.tv_loading);
        loadingText.setTextColor(Color.parseColor("#8ba0bf"));
        loadingProgress = footerView.findViewById(com.ucitychina.iafc.intercon.R.id.progress);
        emptyText = findViewById(R.id.tv_empty);
        emptyText.setText("暂无订单记录");


        // The adapter is built over the same records list that handleRecords mutates, so notifying
        // footerWrapper is enough to redraw the changed rows.
        adapter = new QRMetroRecordInterAdapter(records, maxItems);
        footerWrapper = new HeaderAndFooterWrapper(adapter);
        // The footer row sits after all records and holds the loading text and progress views that
        // the show* methods toggle.
        footerWrapper.addFootView(footerView);

        recyclerView = findViewById(R.id.rv_qr_metro_record);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setAdapter(footerWrapper);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires once the list cannot move further down, more pages may exist and no load
                // is pending; it advances the page and starts another load.
                if (!recyclerView.canScrollVertically(1) && !noMoreData && !loading && !loadAfterToken) {
                    page++;
                    loadRecords(page);
                }
            }
        });

        refreshLayout = findViewById(R.id.refresh_qr_metro_record);
        refreshLayout.setOnRefreshListener(() -> reloadRecords());
        emptyContainer = findViewById(R.id.ll_empty);

        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The swipe spinner is hidden at once and the footer progress shows instead. The old rows stay
     * visible until the page-1 response clears them.
     */
    private void reloadRecords() {
        refreshLayout.setRefreshing(false);
        page = 1;
        noMoreData = false;
        loadRecords(page);
    }

    /**
     * The token is read from shared preferences on every call, so a token stored by
     * saveAccessToken is picked up when the load is retried.
     */
    private void loadRecords(final int page) {
        final String accessToken = MyApplication.preferences.getString("accessToken", "");
        // Without a token it is fetched first and the page is loaded once the token is stored;
        // the loading footer is not shown meanwhile.
        if (TextUtils.isEmpty(accessToken)) {                           // 无accessToken时先获取token
            loadAfterToken = true;
            refreshAccessToken();
            return;
        }
        loading = true;
        showLoading();
        // The order query runs off the main thread, and its result is posted back through
        // runOnUiThread in fetchRecords.
        new Thread(() -> fetchRecords(page)).start();
    }

    private void fetchRecords(int page) {
        final RequestResultModel acrossOrderList = AcrossOrder.getAcrossOrderList(this, orgId, targetUserId, 10, page);
        //处理获取过闸信息
        runOnUiThread(() -> handleRecords(acrossOrderList, page));

    }

    private void handleRecords(RequestResultModel model, int page) {
        // This handles a refresh that overlaps a scroll load. With page 3 in flight and a refresh
        // that resets page to 1, the page-3 reply is ignored here.
        if (page != this.page) return;
        loading = false;

        // Success requires both HTTP 200 and a business code of 1000.
        if (model.getHttpResponseCode() == 200 && model.getCode() == 1000) {
            final String data = model.getData();
            if (!TextUtils.isEmpty(data)) {

                // A first-page response replaces the list, while later pages append to it.
                if (page == 1) records.clear();

                JSONObject record = null;
                try {
                    record = new JSONObject(data);
                    JSONArray orderList = record.getJSONArray("orderList");
                    // For example, 7 orders mark the end, while exactly 10 leave noMoreData false
                    // and allow one more request, which may return 0 orders.
                    if (orderList.length() < pageSize) {
                        noMoreData = true;
                        showAllLoaded();
                    }
                    for (int i = 0; i < orderList.length(); i++) {
                        JSONObject item = (JSONObject) orderList.get(i);
                        String tradeTime = item.getString("tradeTime");
                        String amount = item.getString("amount");
                        String status = item.getString("status");
                        JSONArray acrossInfoList = item.getJSONArray("acrossInfoList");
                        String enNumberName = "";
                        String exNumberName = "";
                        // acrossType 1 is taken as the entry station and 2 as the exit station. If
                        // a type appears twice, the later entry wins.
                        for (int j = 0; j < acrossInfoList.length(); j++) {
                            JSONObject item2 = (JSONObject) acrossInfoList.get(j);
                            int acrossType = item2.getInt("acrossType");
                            if (acrossType == 1) {
                                enNumberName = item2.getString("stationName");
                            }
                            if (acrossType == 2) {
                                exNumberName = item2.getString("stationName");
                            }
                        }
                        // Both an absent name and the literal text "null" get the placeholder
                        // label.
                        if (TextUtils.isEmpty(enNumberName) || TextUtils.equals(enNumberName,"null"))
                        enNumberName = "无进站记录";
                        if (TextUtils.isEmpty(exNumberName) || TextUtils.equals(exNumberName,"null"))
                        exNumberName = "无出站记录";
                        // The amount is divided by 100 and formatted to two decimals, so "350"
                        // becomes "3.50". The raw item JSON and the status are kept with the row.
                        records.add(new OrderRecord2(enNumberName, exNumberName, TimeUtil.formatTime(tradeTime), new DecimalFormat("0.00").format(Double.valueOf(amount) / 100).toString(), item.toString(), status));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                footerWrapper.notifyDataSetChanged();
                // An empty list here means the first page returned no orders, because later pages
                // only append to rows already present.
                if (records.size() == 0) {
                    refreshLayout.setVisibility(View.VISIBLE);
                    showEmpty();
                } else {
                    showRecords();
                }
            }
        } else {
            // Code 1104 fetches a new token, but this path does not set loadAfterToken. The empty
            // view is shown either way.
            if (model.getCode() == 1104) {      // 重新获取accessToken
                refreshAccessToken();
            }
            refreshLayout.setVisibility(View.VISIBLE);
            showEmpty();


        }


    }

    /**
     * A UID is fetched with the app's own token, then handed to Comm.initSDK. The returned data
     * carries the access token that the order queries depend on.
     */
    private void refreshAccessToken() {
        // 初始化SDK
        new HttpRequest(activityContext)
                .setUrl("https://qrsb.itvm.metro.example/itps/tp/identity/100/info")
                .addToken()
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        final JSONObject result = (JSONObject) obj;
                        try {
                            final String UID = result.getString("UID");
                            final RequestResultModel model = Comm.initSDK(RecordStatusActivity.this, "YOUR_MERCHANT_ID", UID, AppConfig.PRODUCE_CODE);
                            // Storing the token and resuming the load happen on the UI thread,
                            // because loadRecords touches the views.
                            runOnUiThread(() -> saveAccessToken(model));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int responseCode, String errorMsg) {
                        // Clearing the flag lets the scroll listener trigger loads again, and each
                        // of those loads retries the token fetch.
                        loadAfterToken = false;
                    }

                    private void saveAccessToken(RequestResultModel model) {
                        final String data = model.getData();
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject json = null;
                            try {
                                json = new JSONObject(data);
                                final String accessToken = json.getString("accessToken");
                                // commit writes synchronously, so the token is already stored when
                                // loadRecords reads it on the next line.
                                MyApplication.editor.putString("accessToken", accessToken).commit();
                                if (loadAfterToken && !TextUtils.isEmpty(accessToken)) {
                                    loadAfterToken = false;
                                    // The load resumes with the current page field, which is the
                                    // page whose request was deferred.
                                    loadRecords(page);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * The footer shows a spinner and loading text while a request is pending.
     */
    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingText.setText("加载中……");
    }

    /**
     * The footer is cleared and the empty view hidden once rows are present.
     */
    private void showRecords() {
        loadingProgress.setVisibility(View.GONE);
        loadingText.setText("");
        emptyContainer.setVisibility(View.GONE);
    }

    /**
     * The footer reports that every record has been loaded. It is called from handleRecords,
     * before the rows are drawn.
     */
    private void showAllLoaded() {
        loadingProgress.setVisibility(View.GONE);
        loadingText.setText("已加载所有记录信息");
        emptyContainer.setVisibility(View.GONE);
    }

    /**
     * The empty view is shown and the footer cleared, both for an empty first page and for a
     * failed request.
     */
    private void showEmpty() {
        loadingText.setText("");
        loadingProgress.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
    }


}
