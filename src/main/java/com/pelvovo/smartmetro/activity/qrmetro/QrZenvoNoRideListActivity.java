/*
 * Shows the signed-in user's ride records as a paged list read from the local DoorRecordDao. It
 * adds a footer row for the loading state, a floating date label for the top visible row, and
 * separate views for an empty list and for a user without a bound card. onCreate builds the views,
 * and after that loadRides is the one place that fills rideList. loadRides is reached from
 * pull-to-refresh, from scrolling to the bottom, and after the bind-card screen returns OK, which
 * first refreshes the bind state over HTTP. pageNumber and allLoaded are shared by these paths:
 * each load re-reads pageNumber × pageSize records from the start, and allLoaded stops further
 * bottom-scroll loads.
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
import com.pelvovo.smartmetro.Util.DateUtil;
import com.pelvovo.smartmetro.activity.BankCardBindNextActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.model.OrderRecord;
import com.pelvovo.smartmetro.model.RideItem;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.database.dao.DoorRecordDao;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class QrZenvoNoRideListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private HeaderAndFooterWrapper footerWrapper;
    private TextView footerText;
    private ProgressBar footerProgress;
    private QRMetroRideAdapter rideAdapter;
    /**
     * Filled in place by loadRides, which then notifies footerWrapper; the scroll listener reads
     * it by adapter position.
     */
    private List<RideItem> rideList = new ArrayList<>();
    /**
     * Starts at 0, so the first load from a bottom scroll asks for page 1; refresh and the
     * bind-card reload set it back to 1.
     */
    private int pageNumber = 0;
    /**
     * Records per page; a load for page n asks for n × pageSize rows, for example 40 for page 2.
     */
    private int pageSize = 20;
    /**
     * Set by loadRides once a load returns fewer rows than it asked for; while it is true the
     * bottom-scroll listener loads nothing more, and refresh clears it.
     */
    private boolean allLoaded = false;
    private LinearLayout firstTimeLayout;
    private TextView firstTimeText;
    private RelativeLayout noBindingCardLayout;
    private RelativeLayout emptyLayout;
    private Button bindCardButton;
    private DoorRecordDao rideService;
    private Callback.Cancelable loadTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a token the login flow is started and no layout is set, so initView never runs
        // and every view field stays null.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLoginFromResult427(activityContext);
        } else {
            rideService = new DoorRecordDao(this);
            setContentView(R.layout.activity_qr_metro_ride_list);
            setPaddingBar(findViewById(R.id.statusBar));
            initView();
        }
    }


    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(255, 255, 255, 255));
        }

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
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //初始化RecyclerView适配器
        View footer = getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        footerText = (TextView) footer.findViewById(R.id.footer_tv);
        footerText.setTextColor(Color.parseColor("#8ba0bf"));
        footerProgress = (ProgressBar) footer.findViewById(R.id.progressBar);
        // The adapter is wrapped so the loading or all-loaded footer comes after the last ride;
        // list changes are notified on footerWrapper, not on rideAdapter.
        rideAdapter = new QRMetroRideAdapter(rideList);
        footerWrapper = new HeaderAndFooterWrapper<>(rideAdapter);
        footerWrapper.addFootView(footer);

        firstTimeLayout = (LinearLayout) findViewById(R.id.layout_first_time);
        // Hidden until loadRides gets a non-empty first page.
        firstTimeLayout.setVisibility(View.GONE);
        firstTimeText = (TextView) findViewById(R.id.tv_first_time);
        recyclerView = (RecyclerView) findViewById(R.id.rv_qr_metro_ride);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(footerWrapper);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setFocusable(false);

        //设置recycleview滑动监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down. Each
                // scroll event at the bottom then advances one page, unless allLoaded is set or
                // the network check fails, in which case the empty view is shown instead.
                if (!recyclerView.canScrollVertically(1)) {
                    //已经到底了，加载数据
                    if (!allLoaded) {
                        if (NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
                            pageNumber++;
                            loadRides(pageNumber);
                        } else {
                            showEmpty();
                        }
                    }
                }
                //设置浮动title
                RecyclerView.LayoutManager m = recyclerView.getLayoutManager();
                if (m instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) m;
                    //找到当前第一个可见的item
                    int firstVisibleItemPosition = lm.findFirstVisibleItemPosition();
                    // The footer row after the records has no ride.
                    if (firstVisibleItemPosition < 0 || firstVisibleItemPosition >= rideList.size())
                        return;
                    // Adapter position maps straight to rideList because the wrapper gets only a
                    // footer and no header.
                    RideItem r = rideList.get(firstVisibleItemPosition);
                    firstTimeText.setText(DateUtil.formatDateTime(r.getTime()));
                    Log.e("TAG", DateUtil.formatDateTime(r.getTime()));
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_qr_metro_ride);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //在这里请求网络数据
                refreshLayout.setRefreshing(false);
                // loadRides reads the DAO synchronously, so the spinner is dismissed at once; a
                // refresh restarts from page 1 and allows bottom-scroll loads again.
                pageNumber = 1;
                allLoaded = false;
                if (NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
                    loadRides(pageNumber);
                }
            }
        });

        bindCardButton = (Button) findViewById(R.id.btn_binding_card);
        noBindingCardLayout = (RelativeLayout) findViewById(R.id.rl_no_binding_card);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_rv_empty);

        // This only sets the first visibility. No rides are loaded here, so the list stays empty
        // until a refresh, a bottom scroll or a bind-card result calls loadRides.
        if (!NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
            noBindingCardLayout.setVisibility(View.GONE);
            showEmpty();
        } else {
            noBindingCardLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        bindCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
                    MyApplication.showBindCardDialog(activityContext);
                } else {
                    Intent intent = new Intent(QrZenvoNoRideListActivity.this, BankCardBindNextActivity.class);
                    // Request code 425 is matched in onActivityResult to refresh the bind state
                    // when that screen returns OK.
                    startActivityForResult(intent, 425);
                }
            }
        });
    }

    /**
     * The three footer states: loading; all loaded, which also hides the empty view; and empty,
     * with a blank footer and the empty view shown.
     */
    private void showLoading() {
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText("加载中……");
    }

    private void showAllLoaded() {
        footerProgress.setVisibility(View.GONE);
        footerText.setText("已加载所有记录信息");
        emptyLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        footerProgress.setVisibility(View.GONE);
        footerText.setText("");
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds rideList from scratch by asking the DAO for the first pn × pageSize records of the
     * stored Guid, so page 3 re-reads up to 60 rows rather than appending 20. An empty result
     * shows the empty view, or the bind-card prompt for a user without a bound card. Otherwise the
     * first page sets the floating date and a short result marks the end of the data.
     */
    private void loadRides(int pn) {
        //显示加载框
        showLoading();
        String guid = MyApplication.userInfoPrefs.getString("Guid", "");
        List<OrderRecord> l = rideService.queryRecords(guid, "1", (pn * pageSize) + "");
        rideList.clear();
        for (OrderRecord r : l) {
            // Duration 1 maps to 7 and any other value maps to 8; the value becomes the first
            // RideItem argument.
            int imageResId = r.getDuration() == 1 ? 7 : 8;
            String title = r.getTitle();
            String m = DateUtil.formatTime(r.getDate());
            rideList.add(new RideItem(imageResId, title, m));
        }
        footerWrapper.notifyDataSetChanged();
        if (l.size() == 0) {
            firstTimeLayout.setVisibility(View.GONE);
            if (MyApplication.isBindCard()) {
                noBindingCardLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                showEmpty();
            } else {
                noBindingCardLayout.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);

            }
        } else {
            //将第一个记录显示到浮动title上
            if (pn == 1) {
                // Only the first page resets the floating date; on later pages the scroll listener
                // sets it.
                firstTimeLayout.setVisibility(View.VISIBLE);
                firstTimeText.setText(DateUtil.formatDateTime(rideList.get(0).getTime()));
            }
            // Example with pageSize 20: page 2 asks for 40 rows. If 35 come back, nothing is left,
            // so allLoaded is set and the footer says all records are loaded. If exactly 40 come
            // back, allLoaded stays false and the next bottom scroll asks for 60.
            if (l.size() < pn * pageSize) {
                allLoaded = true;
                showAllLoaded();
            } else {
                allLoaded = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadTask is cancelled only if it was set and is not already cancelled.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK return from the bind-card screen opened with 425 refreshes the bind state.
        if (requestCode == 425 && resultCode == RESULT_OK) {
            //从绑卡页面返回,更新绑卡状态
            fetchBindingStatus();
        }
    }

    /**
     * Fetches the profile with the session token, stores it together with its BindCard and
     * Extension values, then reloads the list from page 1 on the UI thread. onFailure is empty, so
     * a failed request leaves the screen as it was.
     */
    private void fetchBindingStatus() {
        //从网络获取信息并更新显示
        new HttpRequest(activityContext).
                setUrl("https://api.example/ucity/user/person/profile").
                addHeader("UCITY_USER_TOKEN", MyApplication.token).
                execute(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(Object response) {
                        try {
                            JSONObject jo = (JSONObject) response;
                            MyApplication.cacheManager.put("user_info_data", jo);
                            // commit writes synchronously. If a key is missing, getBoolean or
                            // getInt throws JSONException and the later steps, including the
                            // reload, are skipped, while earlier writes stay.
                            MyApplication.prefsEditor.putBoolean("BindCard",jo.getBoolean("BindCard")).commit();
                            int ext_code = jo.getInt("Extension");
                            MyApplication.prefsEditor.putInt("Extension", ext_code).commit();
                            // runOnUiThread moves the view changes to the main thread, whichever
                            // thread delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!NetworkUtil.isNetworkAvailable(MyApplication.getExtension())) {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        showEmpty();
                                    } else {
                                        noBindingCardLayout.setVisibility(View.GONE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                        // Reload from the first page and keep pageNumber in
                                        // step with the list.
                                        pageNumber = 1;
                                        loadRides(pageNumber);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
