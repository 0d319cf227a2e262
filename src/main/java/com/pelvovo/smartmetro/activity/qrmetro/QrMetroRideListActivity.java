/*
 * Lists the user's QR metro ride records in a RecyclerView with a footer row, loading them by HTTP
 * POST page by page as the list is scrolled to its end. Each load asks for the first
 * pageIndex*pageSize rides and replaces the whole list. pageIndex, allLoaded and isLoading
 * together decide when another request may start. Depending on the response and on whether a card
 * is bound, the screen shows the list, an empty hint or a bind-card prompt. Returning from the
 * bank card binding screen refetches the user profile and then reloads the list.
 */
package com.pelvovo.smartmetro.activity.qrmetro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.QRMetroRideAdapter;
import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.activity.BankCardBindNextActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.model.RideItem;
import com.pelvovo.smartmetro.fragment.WenZhouQrCodePayFragment;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrMetroRideListActivity extends BaseActivity {
    /**
     * Zero until onRefresh sets it to 1. Each scroll-triggered load adds one, and the value times
     * pageSize gives the requested Count.
     */
    private int pageIndex = 0;
    private int pageSize = 20;
    /**
     * allLoaded stops scroll loads once the server total fits in what was fetched; isLoading stops
     * a second request while one is pending.
     */
    private boolean allLoaded = false;
    private boolean isLoading = false;
    private org.xutils.common.Callback.Cancelable requestHandle;
    private List<RideItem> rides = new ArrayList<>();
    private RecyclerView recyclerView;
    private QRMetroRideAdapter rideAdapter;
    private HeaderAndFooterWrapper headerFooterWrapper;
    private TextView footerText;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noBindingCardLayout;
    private RelativeLayout noRecordLayout;
    private Button bindCardButton;
    private LinearLayoutManager layoutManager;
    private int channel = ChannelType.宁波地铁.code();
    private boolean isElectronic = false;
    /**
     * Both values are read once, when the activity is constructed. The token key is the prefix
     * joined with the Guid, which turns into the text null when no Guid is stored. Only the
     * request for WenZhouQrCodePayFragment.channelId sends this token.
     */
    String guid = MyApplication.preferences.getString("Guid", null);
    String token = MyApplication.preferences.getString("nbwzitpstoken" + guid, "");
    private LinearLayout firstTimeLayout;
    private TextView first_time_text;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Without a token only login is started; the layout is never set and nothing loads.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLogin(activityContext);
            return;
        }
        int channel = getIntent().getIntExtra("channel", ChannelType.宁波地铁.code());
        isElectronic = getIntent().getBooleanExtra("isElectronic", false);
        // A channel extra of zero or less is ignored, so the field keeps its default channel.
        if (channel > 0) {
            this.channel = channel;
        }
        setContentView(R.layout.activity_qr_metro_ride_list);
        setPaddingBar(findViewById(R.id.layout_all));
        initViews();
    }

    private void initViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(255, 255, 255, 255));
        }

        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
            }
            return false;
        });

        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        // The footer becomes the last row of the wrapper, after every ride, and shows the loading,
        // all-loaded or blank text.
        View footerView = getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        footerText = footerView.findViewById(R.id.tv_footer);
        footerText.setTextColor(Color.parseColor("#8ba0bf"));
        loadingBar = footerView.findViewById(com.ucitychina.iafc.intercon.R.id.progress);

        rideAdapter = new QRMetroRideAdapter(rides);
        headerFooterWrapper = new HeaderAndFooterWrapper(rideAdapter);
        headerFooterWrapper.addFootView(footerView);

        firstTimeLayout=findViewById(R.id.layout_first_time);
        firstTimeLayout.setVisibility(View.GONE);
        first_time_text=findViewById(R.id.tv_first_time);

        recyclerView = findViewById(R.id.rv_qr_metro_ride);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(headerFooterWrapper);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);//不夺取焦点
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, so the
                // footer has been reached. The flags stop repeat loads while one is pending or
                // after the last page.
                if (!recyclerView.canScrollVertically(1) && !allLoaded && !isLoading) {
                    // Offline, pageIndex is not advanced, so the same page is tried again on the
                    // next scroll.
                    if (NetworkUtil.isConnected(MyApplication.getContext())) {
                        pageIndex++;
                        loadRides(pageIndex);
                    } else {
                        showEmptyHint();
                    }
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if(layoutManager instanceof LinearLayoutManager){
                    LinearLayoutManager linearLayoutManager=(LinearLayoutManager) layoutManager;
                    int firstPosition=linearLayoutManager.findFirstVisibleItemPosition();
                    // The list ends with the wrapper's footer row, which has no ride.
                    if(firstPosition<0 || firstPosition>=rides.size()){
                        return;
                    }
                    RideItem item=rides.get(firstPosition);
                    // Keeps the top bar showing the time of the topmost visible ride while
                    // scrolling.
                    first_time_text.setText(TimeUtil.formatDate(item.getTimeAcross()));
                    Log.d("TAG",TimeUtil.formatDate(item.getTimeAcross()));
                }
            }
        });

        refreshLayout = findViewById(R.id.srl_qr_metro_ride);
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        
        bindCardButton = findViewById(R.id.btn_binding_card);
        noBindingCardLayout = findViewById(R.id.rl_no_binding_card);
        noRecordLayout = findViewById(R.id.rl_no_record);
        // An offline start shows only the empty hint and sends no request; an online start loads
        // page 1 through onRefresh.
        if (!NetworkUtil.isConnected(MyApplication.getContext())) {
            noBindingCardLayout.setVisibility(View.GONE);
            showEmptyHint();
        } else {
            noBindingCardLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            onRefresh();
        }
        bindCardButton.setOnClickListener(view -> onBindCardClicked(view));
    }
    private void onBackClicked(View view) {
        onBackPressed();
    }
    private void onRefresh() {
        // The pull spinner stops at once, and loadRides shows progress in the footer instead.
        // Resetting to page 1 makes the next load fetch only the first pageSize rides and lets
        // scrolling load again. Offline, nothing is sent and the current list stays.
        refreshLayout.setRefreshing(false);
        pageIndex = 1;
        allLoaded = false;
        if (NetworkUtil.isConnected(MyApplication.getContext())) {
            loadRides(pageIndex);
        }
    }
    private void onBindCardClicked(View v) {
        if (!NetworkUtil.isConnected(MyApplication.getContext())) {
            MyApplication.showNetworkError(activityContext);

        } else {
            // onActivityResult matches request code 425 to refetch the profile after binding.
            startActivityForResult(new Intent(QrMetroRideListActivity.this,
                    BankCardBindNextActivity.class), 425);
        }
    }
    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        footerText.setText("加载中……");
    }
    /**
     * hideLoading and showAllLoaded both hide the empty-record layout; showEmptyHint is the only
     * one of the footer states that shows it.
     */
    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        footerText.setText("");
        noRecordLayout.setVisibility(View.GONE);
    }
    private void showAllLoaded() {
        loadingBar.setVisibility(View.GONE);
        footerText.setText("已加载所有记录信息");
        noRecordLayout.setVisibility(View.GONE);
    }
    private void showEmptyHint() {
        loadingBar.setVisibility(View.GONE);
        footerText.setText("");
        noRecordLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The parameter shadows the field. Callers pass the field's value, and the callback keeps this
     * copy for the all-loaded check.
     */
    private void loadRides(final int pageIndex) {
        showLoading();
        isLoading = true;
        HttpRequest request;
        // The channel equal to WenZhouQrCodePayFragment.channelId uses a per-channel path and the
        // stored ITPS_TOKEN header. Every other channel uses the shared endpoint with addToken.
        if (channel == WenZhouQrCodePayFragment.channelId) {
            request = new HttpRequest(activityContext)
                    .setUrl("http://203.0.113.10:10240/itps/api/sdk/"+channel+"/qr/across/list")
                    .addHeader("ITPS_TOKEN", token);
        } else {
            request = new HttpRequest(activityContext)
                    .setUrl("https://qr-api.example/itps/api/qr/across/list")
                    .addToken();
        }
        if (isElectronic) {
            request.addParam("ChannelOrder", Integer.valueOf(27));
        }
        // Index stays 1 and Count grows with the page: page 3 asks for 60 rides from the start,
        // and the response replaces the whole list.
        request.addParam("Index", "1")
                .addParam("Count", pageIndex * pageSize + "")
                .setCallback(new HttpRequest.RequestCallback() {
                    @Override
                    public void onError(int errcode, String errmsg) {
                        // Clearing isLoading lets the next scroll to the bottom retry.
                        isLoading = false;
                        refreshEmptyState();
                    }

                    private void refreshEmptyState() {
                        runOnUiThread(() -> {
                            // If rides are already shown, a failed load only clears the footer.
                            // With none, card binding decides between the empty hint and the
                            // bind-card prompt.
                            if (rides.size() == 0) {
                                firstTimeLayout.setVisibility(View.GONE);
                                if (MyApplication.isCardBound()) {
                                    noBindingCardLayout.setVisibility(View.GONE);
                                    refreshLayout.setVisibility(View.VISIBLE);
                                    showEmptyHint();
                                } else {
                                    noBindingCardLayout.setVisibility(View.VISIBLE);
                                    refreshLayout.setVisibility(View.GONE);
                                }
                            }else{
                                hideLoading();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object data) {
                        isLoading = false;
                        try {
                            JSONObject json = (JSONObject) data;
                            JSONArray items = json.getJSONArray("Items");
                            int totalCount = json.getInt("Count");
                            // Clearing before refilling is needed because each response holds
                            // every ride from the first one on, not just the new page.
                            rides.clear();
                            for (int i = 0; i < items.length(); ++i) {
                                JSONObject item = (JSONObject) items.get(i);
                                int type = item.getInt("Type");
                                String station = item.getString("Station");
                                String stationName = item.getString("StationName");
                                String timeAcross = item.getString("TimeAcross");
                                RideItem curItem = new RideItem(type, stationName, timeAcross);
                                rides.add(curItem);
                            }

                            // List and layout updates run on the UI thread. A missing key throws
                            // JSONException, which shows a toast and skips this step, so allLoaded
                            // and the footer keep their last state.
                            runOnUiThread(() -> applyLoadResult(totalCount, pageIndex));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyApplication.showToast("数据请求失败,请检查网络");
                        }
                    }

                    private void applyLoadResult(int totalCount, final int pageIndex) {
                        // The RecyclerView observes the wrapper rather than rideAdapter, so the
                        // change is announced there and the footer row moves after the new rides.
                        headerFooterWrapper.notifyDataSetChanged();

                        // A server total of zero means no rides at all. With a card bound, the
                        // empty hint shows inside the list; with no card, the bind-card prompt
                        // replaces the list.
                        if (totalCount == 0) {
                            firstTimeLayout.setVisibility(View.GONE);
                            if (MyApplication.isCardBound()) {
                                noBindingCardLayout.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                                showEmptyHint();
                            } else {
                                noBindingCardLayout.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            }
                            return;
                        }
                        // Only the first page sets the top bar, using the first ride's time; after
                        // that the scroll listener updates it.
                        if(pageIndex==1){
                            firstTimeLayout.setVisibility(View.VISIBLE);
                            first_time_text.setText(TimeUtil.formatDate(rides.get(0).getTimeAcross()));
                        }

                        // Example with pageSize 20 and a total of 45: page 2 asks for 40, and 45 <
                        // 40 is false, so scrolling may load again; page 3 asks for 60, and 45 <
                        // 60 sets allLoaded. A total of exactly 40 needs one extra request before
                        // allLoaded is set.
                        if (totalCount < pageIndex*pageSize) {
                            allLoaded = true;
                            showAllLoaded();
                        } else {
                            allLoaded = false;
                        }
                    }
                }).doPost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request held in requestHandle if one exists and is still running.
        if (requestHandle != null && !requestHandle.isCancelled()) {
            requestHandle.cancel();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 425 is the bank card binding request, and only a successful result triggers the profile
        // refetch.
        if (requestCode == 425) {
            if (resultCode == RESULT_OK) {
                fetchUserProfile();
            }
        }
    }
    private void fetchUserProfile() {
        new HttpRequest(activityContext)
                .setUrl("https://qruser.example/api/user/person/profile")
                .addHeader("UCITY_USER_TOKEN", MyApplication.token)
                .setCallback(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        try {
                            JSONObject json = (JSONObject) data;
                            // Caches the whole profile and commits BindCard and Extension before
                            // the list is reloaded. A missing key goes to the catch block, and the
                            // list is not reloaded.
                            MyApplication.cache.put("user_info_data", json);
                            boolean bindcardState = json.getBoolean("BindCard");
                            MyApplication.editor.putBoolean("BindCard", bindcardState).commit();
                            int extension = json.getInt("Extension");
                            MyApplication.editor.putInt("Extension", extension).commit();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Makes the same choice as the first load in initViews:
                                    // offline shows the empty hint, online reloads from page 1.
                                    if (!NetworkUtil.isConnected(MyApplication.getContext())) {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        showEmptyHint();
                                    } else {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                        onRefresh();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errcode, String errmsg) {
                        // A failed profile fetch still reloads the list from page 1.
                        runOnUiThread(() -> onRefresh());
                    }
                }).doPost();
    }
}
