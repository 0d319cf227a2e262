/*
 * Shows one tab of the user's QR metro trip orders for a status filter, with pull-to-refresh and
 * load-more paging. newInstance packs status, channel and an electronic flag into arguments that
 * onCreate reads. loadData builds the list, the footer and the empty and bind-card panels, then
 * issues the first request. Every request goes through loadPage, which picks the endpoint, headers
 * and parameters by channel and always asks from the first record for pageSize times the page
 * number, so each response replaces records wholesale. The fields page, isLoading and noMoreData
 * are shared between the scroll listener, the refresh listener and the response handler.
 */
package com.pelvovo.smartmetro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.Adapter.QRMetroRecordAdapter;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.BankCardBindNextActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordDetailActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.map.StationRegistry;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.QrRecordItem;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class RecordStatusFragment extends BasePageFragment {

    // Order status filter sent with the record request
    private String status;

    /**
     * Renders records; it is wrapped by wrapperAdapter, which adds the footer row, so data-change
     * notifications go to the wrapper.
     */
    private QRMetroRecordAdapter recordAdapter;
    private RecyclerView recordList;
    /**
     * Shared with the adapter and cleared and refilled on each successful response, so it holds
     * only the latest window of records.
     */
    private List<QrRecordItem> records = new ArrayList<>();
    /**
     * Page number starting at 1; loadPage multiplies it by pageSize, so page 3 requests 30
     * records.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Set when the server Count is below the requested window; it stops the scroll listener from
     * requesting again until a pull-to-refresh clears it.
     */
    private boolean noMoreData = false;
    /**
     * True from loadPage until a response or error is handled on the UI thread; it keeps the
     * scroll listener from starting overlapping requests.
     */
    private boolean isLoading = false;
    private Callback.Cancelable pendingRequest;
    private TextView footerText;
    private ProgressBar footerProgress;
    private View rootView;
    private TextView emptyText;
    private RelativeLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noBindingCardLayout;
    private Button bindCardButton;

    private LinearLayoutManager layoutManager;
    /**
     * Starts as the 宁波地铁 code, but onCreate overwrites it whenever arguments exist, and
     * Bundle.getInt yields 0 for a missing key.
     */
    private int channel = ChannelType.宁波地铁.getCode();
    private HeaderAndFooterWrapper wrapperAdapter;
    /**
     * Passed to the adapter and the detail screen; in the default channel branch it switches
     * ChannelOrder to 27.
     */
    private boolean electronic = false;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the recorded request if it is still pending.
        if (pendingRequest != null && !pendingRequest.isCancelled()) {
            pendingRequest.cancel();
        }
    }

    /**
     * The keys must match the ones read in onCreate; param1 must be a numeric string, because
     * loadData parses it with Integer.parseInt.
     */
    public static RecordStatusFragment newInstance(String param1, int param2, boolean isElectronic) {
        RecordStatusFragment fragment = new RecordStatusFragment();
        Bundle args = new Bundle();
        args.putString("record.status", param1);
        args.putInt("record.channel", param2);
        args.putBoolean("record.isElectronic", isElectronic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            status = getArguments().getString("record.status");
            channel = getArguments().getInt("record.channel");
            electronic = getArguments().getBoolean("record.isElectronic");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reloads the current page window without resetting page, so records already loaded stay in
     * range. It does nothing if the token is empty, the network is down or no card is bound, and
     * loadPage itself does nothing before loadData.
     */
    public void refresh() {
        if (refreshLayout != null) {
            // Clears any spinner first, so an early return never leaves it spinning.
            refreshLayout.setRefreshing(false);
        }

        if (MyApplication.token.equals("") || !NetworkUtil.isNetworkAvailable(MyApplication.getAppContext())) {
            return;
        }

        if (MyApplication.isCardBound()) {
            loadPage(page);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_record_status, container, false);
        return rootView;
    }

    @Override
    public void loadData() {
        // Builds the footer, adapters, listeners and panels, then starts the first request when
        // online.
        View footer = getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        footerText = footer.findViewById(R.id.txt_loading);
        footerText.setTextColor(Color.parseColor("#8ba0bf"));
        footerProgress = footer.findViewById(com.ucitychina.iafc.intercon.R.id.progress);
        emptyText = rootView.findViewById(R.id.tv_empty);
        // Status 0 gets the generic empty message; any other value picks one of two wordings by
        // comparing it with 280.
        if (Integer.parseInt(status) == 0)
            emptyText.setText("暂无订单记录");
        else
            emptyText.setText("暂无" + (Integer.parseInt(status) > 280 ? "已完成" : "未完成") +
                    "的订单");
        recordAdapter = new QRMetroRecordAdapter(records, channel, electronic);
        wrapperAdapter = new HeaderAndFooterWrapper(recordAdapter);
        wrapperAdapter.addFootView(footer);

        recordList = rootView.findViewById(R.id.rv_qr_metro_record);
        layoutManager = new LinearLayoutManager(getContext());
        recordList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recordList.setAdapter(wrapperAdapter);
        recordList.setItemAnimator(new DefaultItemAnimator());

        recordList.setFocusable(false);

        recordList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false at the bottom. With page 2 loaded, reaching the
                // end moves to page 3 and requests 30 records from the start.
                if (!recyclerView.canScrollVertically(1) && !noMoreData && !isLoading) {
                    if (NetworkUtil.isNetworkAvailable(MyApplication.getAppContext())) {
                        page += 1;
                        loadPage(page);
                    } else {
                        // Offline, the page counter is not advanced, so the same page is tried
                        // again on the next scroll.
                        showEmpty();
                    }
                }
            }
        });


        // SwipeRefreshLayout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sl_record_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the swipe spinner at once; progress shows in the footer instead.
                refreshLayout.setRefreshing(false);
                // Going back to page 1 shrinks the window to pageSize records; the list keeps its
                // current contents until the response replaces them.
                page = 1;
                noMoreData = false;
                if (NetworkUtil.isNetworkAvailable(MyApplication.getAppContext())) {
                    loadPage(page);
                }

            }
        });

        bindCardButton = rootView.findViewById(R.id.btn_binding_card);
        noBindingCardLayout = rootView.findViewById(R.id.rl_no_binding_card);
        emptyLayout = rootView.findViewById(R.id.rl_empty);
        // An offline start shows the empty panel without a request; an online start hides the
        // bind-card panel and loads page 1.
        if (!NetworkUtil.isNetworkAvailable(MyApplication.getAppContext())) {
            noBindingCardLayout.setVisibility(View.GONE);
            showEmpty();
        } else {
            noBindingCardLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            loadPage(page);
        }
        bindCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkUtil.isNetworkAvailable(MyApplication.getAppContext())) {
                    MyApplication.showNetworkUnavailable(getContext());
                } else {
                    Intent intent = new Intent(getContext(), BankCardBindNextActivity.class);
                    startActivityForResult(intent, 425);
                }
            }
        });

    }

    private void showLoading() {
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText("加载中……");
    }


    private void hideLoading() {
        footerProgress.setVisibility(View.GONE);
        footerText.setText("");
        emptyLayout.setVisibility(View.GONE);
    }

    private void showAllLoaded() {
        footerProgress.setVisibility(View.GONE);
        footerText.setText("已加载所有记录信息");
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the footer and shows the empty panel; it is used both when there is no data and when
     * the device is offline.
     */
    private void showEmpty() {
        footerText.setText("");
        footerProgress.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * limit is the page number; every branch requests from the first record with size pageSize *
     * limit, so limit 2 gives 20.
     */
    private void loadPage(int limit) {
        // footerProgress is created in loadData, so calls made before that return without a
        // request.
        if (footerProgress == null) {
            return;
        }
        showLoading();
        // Set before the request, so the scroll listener ignores further hits at the bottom until
        // a callback clears it.
        isLoading = true;

        HttpRequest request = new HttpRequest(getContext());
        switch (ChannelType.fromCode(channel)) {
            case 温州地铁:
                // This branch reads its token from preferences, keyed by the stored Guid, instead
                // of using MyApplication.token.
                String guid = MyApplication.preferences.getString("Guid", null);
                String token = MyApplication.preferences.getString("nbwzitpstoken" + guid, "");
                request.addHeader("ITPS_TOKEN", token).setUrl("http://203.0.113.10:10240/itps/api/sdk/" + channel + "/qr/trade/list")
                        .addParam("Index", "1")
                        .addParam("Count", "" + (pageSize * limit))
                        .addParam("ChannelOrder", channel)
                        .addParam("Status", status);
                break;
            case 合肥地铁:
                request.addHeader("ITPS_TOKEN", MyApplication.token)
                        .setUrl("https://trade-api.example/itps/tp/trade/mobile/" + channel + "/list")
                        .addParam("Page", "1")
                        .addParam("Size", "" + (pageSize * limit))
                        .addParam("ChannelOrder", channel)
                        .addParam("Status", status);
                break;
            // This branch sends Identity from Util.mGetString in place of Status and ChannelOrder.
            case 杭州地铁:
                request.addHeader("ITPS_TOKEN", MyApplication.token)
                        .setUrl("https://trade-api.example" + String.format("/itps/tp/trade/%d/list", ChannelType.杭州地铁.getCode()))
                        .addParam("Page", 1)   //从第1页开始
                        .addParam("Size", pageSize * limit)   //每页pageSize*limit条订单信息
                        .addParam("Identity", Util.mGetString("cardno"));
                break;
            case 宁波地铁:
            default:
                // The default branch also serves 宁波地铁 and any unlisted channel; electronic records
                // use ChannelOrder 27 in place of the channel code.
                request.addToken()
                        .setUrl("https://trade-api.example/itps/api/qr/trade/list")
                        .addParam("Index", "1")
                        .addParam("Count", "" + (pageSize * limit))
                        .addParam("Status", status);
                if (electronic) {
                    request.addParam("ChannelOrder", 27);
                } else {
                    request.addParam("ChannelOrder", channel);
                }
        }

        request.setCallback(new HttpRequest.RequestCallback() {
            @Override
            public void onError(int code, String message) {
                // Callbacks move to the UI thread and are dropped when the fragment has no
                // activity.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> this.handleFailure());
            }

            private void handleFailure() {
                isLoading = false;
                // With nothing shown, the bind-card panel appears if no card is bound, otherwise
                // the empty panel. With records shown, they stay and only the footer is reset. A
                // toast follows in both cases.
                if (records.size() == 0) {
                    if (MyApplication.isCardBound()) {
                        noBindingCardLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        showEmpty();
                    } else {
                        noBindingCardLayout.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                    }

                } else {
                    hideLoading();
                }
                MyApplication.showToast("数据请求失败,请检查网络");
            }

            @Override
            public void onSuccess(Object data) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> this.parseRecords(data, limit));
            }

            private void parseRecords(Object obj, int limit) {
                // Expects Items and Count. The list is cleared before the loop, so a failure
                // midway leaves only the records parsed so far.
                JSONObject data = (JSONObject) obj;
                isLoading = false;
                try {
                    //全部数据
                    JSONArray temparray = data.getJSONArray("Items");
                    //条数
                    int count = data.getInt("Count");
                    records.clear();
                    for (int i = 0; i < temparray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) temparray.get(i);
                        //部分数据
                        String fromStation = jsonObject.getString("StationBeginName");

                        String toStation = jsonObject.getString("StationEndName");

                        String time = jsonObject.getString("TimeCreate");
                        String cost = jsonObject.getString("PriceActually");
                        int status = jsonObject.getInt("Status");

                        int priceRefund = jsonObject.getInt("PriceRefund");

                        StationRegistry registry = MyApplication.stationRegistry;
                        // An empty station name, or the literal text "null", gets placeholder
                        // text.
                        if (TextUtils.isEmpty(fromStation) || TextUtils.equals(fromStation, "null")) {
                            fromStation = "无进站记录";
                        }
                        if (TextUtils.isEmpty(toStation) || TextUtils.equals(toStation, "null")) {
                            toStation = "无出站记录";
                        }
                        // PriceActually is divided by 100 and formatted to two decimals, so "350"
                        // shows as 3.50; the raw item JSON is kept for the detail screen.
                        records.add(new QrRecordItem(
                                fromStation,
                                toStation,
                                TimeUtil.formatTime(time),
                                new DecimalFormat("0.00").format(Double.valueOf(cost) / 100).toString(),
                                jsonObject.toString(),
                                status,
                                priceRefund,
                                channel));
                    }

                    wrapperAdapter.notifyDataSetChanged();

                    // bindMode is a static flag on the list activity. The first non-empty
                    // successful load opens the first record's detail once and then clears the
                    // flag.
                    if (records.size() > 0 && QrMetroRecordListActivity.bindMode) {
                        QrMetroRecordListActivity.bindMode = false;
                        QrRecordItem item = records.get(0);
                        Intent intent = new Intent(getContext(), QrMetroRecordDetailActivity.class);
                        intent.putExtra("json", item.getJson());
                        intent.putExtra("Pay", 1);
                        intent.putExtra("isElectronic", electronic);
                        ((Activity) getContext()).startActivityForResult(intent, 426);
                    }

                    // For Count 0, the 宁波地铁 channel without a bound card shows the bind-card panel
                    // in place of the list; otherwise the empty panel shows. Returning here skips
                    // the tab update.
                    if (count == 0) {

                        if (!MyApplication.isCardBound()
                                && ChannelType.fromCode(channel) == ChannelType.宁波地铁) {
                            noBindingCardLayout.setVisibility(View.VISIBLE);
                            refreshLayout.setVisibility(View.GONE);
                        } else {
                            noBindingCardLayout.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                            showEmpty();
                        }
                        return;

                    } else if (count < limit * pageSize) {
                        // Reached when Count is below the window, as with 14 of a requested 20;
                        // scrolling then stops requesting until a pull-to-refresh.
                        noMoreData = true;
                        showAllLoaded();
                    } else {
                        // A Count at or above the window keeps paging on.
                        noMoreData = false;
                    }
                    // The host is cast to QrMetroRecordListActivity, and any other host throws
                    // ClassCastException. The tabs are asked to show only when this response had
                    // no items.
                    if (getActivity() != null) {
                        ((QrMetroRecordListActivity) getActivity()).setTabsVisible(temparray.length() == 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Notifies first, because records may already have been cleared or partly
                    // refilled, then takes the shared failure path.
                    wrapperAdapter.notifyDataSetChanged();
                    handleFailure();
                }
            }
        }).doPost();
    }


    /**
     * Fetches the profile, caches it and stores the BindCard flag through preferencesEditor, then
     * repeats the online and offline branch of loadData; errors are ignored.
     */
    public void loadUserProfile() {
        new HttpRequest(getContext())
                .setUrl("https://user-api.example/ucity/user/person/profile")
                .addHeader("UCITY_USER_TOKEN", MyApplication.token)
                .setCallback(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {

                        JSONObject profileJson = (JSONObject) data;
                        MyApplication.cache.put("user_info_data", profileJson);
                        try {
                            MyApplication.preferencesEditor.putBoolean("BindCard", profileJson.getBoolean("BindCard"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!NetworkUtil.isNetworkAvailable(MyApplication.getAppContext())) {
                            noBindingCardLayout.setVisibility(View.GONE);
                            showEmpty();
                        } else {
                            noBindingCardLayout.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                            loadPage(page);
                        }

                    }

                    @Override
                    public void onError(int code, String message) {

                    }
                })
                .doPost();
    }
}
