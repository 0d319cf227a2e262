package com.pelvovo.smartmetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Adapter.ChooseMetroAdapter;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.Util.CityRegistry;
import com.pelvovo.smartmetro.Util.DialogUtil;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.Util.qrcode.QrCodeEncoder;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.activity.qrmetro.ChoosePayWayActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.common.CardTypeHelper;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.config.AppConfig;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.ucitychina.iafc.intercon.Comm;
import com.ucitychina.iafc.intercon.Model.RequestResultModel;
import com.ucitychina.iafc.intercon.User;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WenZhouQrCodePayFragment extends BasePageFragment {
    /**
     * Static, so every instance of this class shares it. It is written in setUserVisibleHint and
     * read on the NFC timer thread, in onResume, in showQrLayout and in checkNfcState.
     */
    public static boolean visibleToUser;
    /**
     * Goes into every itps URL path and is passed as the "channel" extra to the activities this
     * page opens.
     */
    public static final int channelId = ChannelType.温州地铁.getCode();
    /**
     * Starts true because isBindAssumed returns true, so the receiver's refresh gate and
     * refreshQrDisplay's error check let display go ahead before hasBoundCards has answered.
     */
    private boolean hasBoundCard = isBindAssumed();
    /**
     * Stays true until onActivityCreated; while it is true, setUserVisibleHint only records
     * visibility and does not register the receiver or start timers.
     */
    private boolean layoutPending = true;
    private boolean receiverRegistered = false;//广播是否注册了
    private boolean pendingFlag = false;
    /**
     * Stays true until loadData runs; showQrLayout, showEmptyState, showQrCode and
     * refreshIfPageActive all return early while it is set.
     */
    private boolean pageInactive = true;
    private ImageLoader imageLoader;
    private ArrayList cardList = new ArrayList();
    /**
     * Empty means no itps authorization: requestQrRefresh and refreshQrDisplay then show the empty
     * state instead of making any request. It is filled by loadUserTokens, either from the
     * preference "nbwzitpstoken" + guid or from a login request.
     */
    private String itpsToken = "";
    /**
     * Holds the last error code from the QR build request and is reset to 0 on success. Values
     * above 999 stop showQrLayout, and together with an unbound card they send refreshQrDisplay to
     * the empty state.
     */
    private int qrStatusCode = 0;
    private View rootView;
    private OnFragmentInteractionListener listener;
    private TextView bankInfoText;
    private Button goToPayButton;
    private RelativeLayout selectBankLayout;
    private RelativeLayout qrContentLayout;
    private LinearLayout instructionShortcut;
    private LinearLayout rideShortcut;
    private LinearLayout recordShortcut;
    private LinearLayout qrLayout;
    private LinearLayout networkErrorLayout;
    private ImageView qrCodeImage;
    private LinearLayout noTokenLayout;
    private LinearLayout noExtensionLayout;
    private LinearLayout noPayOrderLayout;
    private Button reloadButton;
    /**
     * Drives QrRefreshTask from onCreateView until onDestroy cancels it and sets it to null.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Bound to the looper of the thread that constructs the fragment; QrRefreshTask posts through
     * it to leave the timer thread before broadcasting.
     */
    private Handler mainHandler = new Handler();
    /**
     * Replaced in onCreateView because a TimerTask instance can be scheduled only once.
     */
    private QrRefreshTask qrRefreshTask = new QrRefreshTask();
    private Toolbar toolbar;
    /**
     * Guard for requestQrRefresh; a delayed runnable clears it 1.5 seconds after it is set.
     */
    private boolean refreshing = false;
    private boolean userInfoRefreshed = false;

    private TextView cityText;

    private TextView titleText;

    /**
     * Kept so showCityDialog can skip opening a second dialog while one is showing; onCitySelected
     * and onCityDialogClose dismiss it.
     */
    private AlertDialog cityDialog = null;

    private ConstraintLayout contentLayout;


    /*nfc检查相关*/
    Timer nfcCheckTimer = new Timer();
    private boolean enabled = true;
    /**
     * Period in milliseconds for the NFC-check broadcasts; 5000 means one check every 5 seconds
     * while the page is visible.
     */
    private int refreshInterval = 5000;

    /*所在区域*/
    private String cityName = "";
    /**
     * Passed to CityRegistry.getCitiesFor when the city dialog is built.
     */
    private String orgId = "";
    private String userId = "";

    /**
     * Runs on nfcCheckTimer's thread and broadcasts only while the page is visible; the receiver
     * turns the broadcast into checkNfcState on the main thread. setUserVisibleHint rebuilds it
     * after hiding has cancelled it and set it to null.
     */
    TimerTask nfcCheckTask = new TimerTask() {
        @Override
        public void run() {
            if (visibleToUser) {
                Intent intent = new Intent();
                intent.setAction("android.ucity.action.checkNfc");
                getContext().sendBroadcast(intent);
            }
        }
    };
    private Banner banner;

    /**
     * Creates a new instance of this fragment for the given area.
     *
     * @param param1 area name
     * @param param2 org id
     * @param param3 user id
     * @return A new instance of WenZhouQrCodePayFragment.
     */
    public static WenZhouQrCodePayFragment newInstance(String param1, String param2, String param3) {
        // The three values travel in the arguments Bundle, so onCreate reads them back, including
        // after the fragment is recreated; the keys here must match the ones used in onCreate.
        WenZhouQrCodePayFragment fragment = new WenZhouQrCodePayFragment();
        Bundle args = new Bundle();
        args.putString("paramName", param1);
        args.putString("paramOrgId", param2);
        args.putString("paramuserId", param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be built through newInstance; without arguments, getArguments
        // returns null and this line throws.
        cityName = getArguments().getString("paramName");
        orgId = getArguments().getString("paramOrgId");
        userId = getArguments().getString("paramuserId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_qr_code_pay_wenzhou, container, false);
        Button btnPayway = rootView.findViewById(R.id.btn_payway);
        contentLayout = rootView.findViewById(R.id.cl_content);
        // One linear interpolator is shared by both image animations, so they run at a constant
        // speed.
        LinearInterpolator lin = new LinearInterpolator();
        ImageView ivAnimOne = rootView.findViewById(R.id.iv_anim_one);
        Animation animationOne = AnimationUtils.loadAnimation(getContext(), R.anim.animation01);
        animationOne.setInterpolator(lin);
        ivAnimOne.startAnimation(animationOne);
        ImageView ivAnimTwo = rootView.findViewById(R.id.iv_anim_two);
        Animation animationTwo = AnimationUtils.loadAnimation(getContext(), R.anim.animation02);
        animationTwo.setInterpolator(lin);
        ivAnimTwo.startAnimation(animationTwo);
        banner = rootView.findViewById(R.id.banner_wenzhou);
        //设置banner样式
        banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.Default);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(5000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(BannerConfig.CENTER);
        // ImageLoader is a process-wide singleton; it is initialised here and onDestroy clears its
        // memory and disk caches.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        btnPayway.setOnClickListener(view -> {
            onPayWayClick(view);
        });
        // A TimerTask cannot be scheduled twice, so a fresh one is created whenever the view is
        // inflated again on the same timer.
        qrRefreshTask.cancel();
        qrRefreshTask = new QrRefreshTask();
        // Delay 0 and period 18 * 1000 ms: the first refresh broadcast is sent at once, then one
        // every 18 seconds. It has an effect only while a receiver is registered, that is, while
        // the page is visible.
        refreshTimer.schedule(qrRefreshTask, 0, 18 * 1000);

        titleText = rootView.findViewById(R.id.title_text);
        cityText = rootView.findViewById(R.id.tv_city);

        // Must come after cityText is looked up, because initViews attaches the city click
        // listener to it.
        initViews(rootView);

        // loadUserTokens makes blocking network calls, so it runs on its own thread and posts its
        // UI work back through runOnUiThread.
        new Thread(() -> {
            loadUserTokens();
        }).start();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super runs loadData when visible, so a recorded visible hint is applied after it.
        super.onActivityCreated(savedInstanceState);
        // layoutPending is cleared before the replay, so the replayed setUserVisibleHint gets past
        // its early return. Without this, a visible hint delivered before the views existed would
        // never register the receiver or start the timers.
        boolean wasPending = layoutPending;
        layoutPending = false;
        if (wasPending && getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }


    private void onPayWayClick(View view) {
        // An empty "token" preference means the user is not logged in, so the login flow is opened
        // instead of the payment-method screen.
        if (MyApplication.preferences.getString("token", "").equals("")) {
            MyApplication.startLogin(getContext());
        } else {
            startActivity(new Intent(getContext(), ChoosePayWayActivity.class).putExtra("channel", channelId));
        }
    }

    /**
     * 加载用户账号，并绑定
     */
    private void loadUserTokens() {
        //获取用户guid，该guid为user信息的一部分
        String guid = MyApplication.preferences.getString("Guid", null);
        // With no cached guid, the profile is fetched, cached and committed. If the request gives
        // no body, or the body lacks Guid, guid stays null and fetchWzRelationId returns null, so
        // no itps login is attempted.
        if (guid == null) {//用户guid为空
            //请求用户信息
            HttpRequest.ResponseResult responseResult = new HttpRequest(getActivity(), "https://qruserapi.transit.example/user/person/profile").addUserToken().execute();
            //获取返回的json
            JSONObject body = (JSONObject) responseResult.getData();
            if (body != null) {
                try {
                    //获取用户guid
                    guid = body.getString("Guid");
                    //保存用户信息到本地
                    MyApplication.cache.put("user_info_data", body);
                    //保存用户guid到本地
                    MyApplication.editor.putString("Guid", guid).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        //温州用户的relationId
        String guidUser = fetchWzRelationId(guid);
        //温州用户的itps_token
        itpsToken = MyApplication.preferences.getString("nbwzitpstoken" + guid, "");
        //如果itps_token为空
        if (TextUtils.isEmpty(itpsToken)) {
            //如果guidUser不为空
            if (!TextUtils.isEmpty(guidUser)) {
                //itps_token
                itpsToken = "";
                // Clears the cached token entry for this guid before trying a fresh login.
                MyApplication.editor.remove("nbwzitpstoken" + guid);
                //请求itps平台
                String itpsUrl = "http://203.0.113.10:10240/itps/api/sdk/user/tp/" + channelId + "/login";
                HttpRequest.ResponseResult responseResult = new HttpRequest(getActivity(), itpsUrl).addParam("guiduser", guidUser).
                        addParam("channel", channelId).execute();
                try {
                    //请求成功则保存token
                    if (responseResult.getCode() == 200 && responseResult.getData() != null) {
                        JSONObject bodyLogin = (JSONObject) responseResult.getData();
                        itpsToken = bodyLogin.getString("Token");
                        MyApplication.editor.putString("nbwzitpstoken" + guid, itpsToken).apply();
                    } else {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                MyApplication.showToast("获取温州授权失败，请重试," + responseResult.getMessage());
                            });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Posted whether or not a token was obtained; with an empty token, refreshQrDisplay shows
        // the empty state.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshQrDisplay();
                }
            });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to a visible page triggers a refresh, which requestQrRefresh throttles to at
        // most one per 1.5 seconds.
        if (visibleToUser) {
            requestQrRefresh();
        }
        // The arrow icon and the city and title texts depend only on whether a login token exists;
        // refreshQrDisplay repeats the same update.
        Drawable drawable = !MyApplication.preferences.getString("token", "").equals("") ?
                getContext().getResources().getDrawable(R.mipmap.tv_city_down) : null;
        cityText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        cityText.setText(!MyApplication.preferences.getString("token", "").equals("") ? "温州市" : "");
        titleText.setText(!MyApplication.preferences.getString("token", "")
                .equals("") ? "温州乘车码" : "乘车二维码");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returning true makes setUserVisibleHint and showEmptyState set the banner to GONE.
     */
    protected boolean isBannerHidden() {
        return true;
    }

    /**
     * Does nothing until loadData has marked the page active.
     */
    public void refreshIfPageActive() {
        if (pageInactive) {
            return;
        }
        refreshWhenAttached();
    }

    public void refreshWhenAttached() {
        // Skips the refresh when the fragment is not attached, since the refresh path needs a
        // Context.
        if (getContext() == null) {
            return;
        }
        requestQrRefresh();
    }

    /**
     * Runs on the background thread of loadUserTokens. An empty guid returns null without any
     * request; otherwise the result is the cached relation id or the one returned by the open
     * request.
     */
    private String fetchWzRelationId(String guidUser) {
        if (TextUtils.isEmpty(guidUser)) {
            return null;
        }
        //查询本地是否保存过
        String guidRelate = MyApplication.preferences.getString("WZ_RelationId" + guidUser, null);
        // The id is cached per guid under "WZ_RelationId" + guid, so the open request is made only
        // once per user while the request keeps succeeding.
        if (TextUtils.isEmpty(guidRelate)) {
            //请求开通接口
            HttpRequest.ResponseResult responseResult = new HttpRequest(getContext()).setUrl("https://qrsb.transit.example/user/thirdparty/open").
                    addHeader("UCITY_USER_TOKEN", MyApplication.token).addParam("Channel", "104").execute();
            // On HTTP 200 the GuidUser field is cached and returned. On any other status the
            // message is shown on the UI thread and the method returns the empty or null cached
            // value, so loadUserTokens skips the login.
            if (responseResult.getCode() == 200) {
                JSONObject metroJson = null;
                try {
                    metroJson = (JSONObject) responseResult.getData();
                    String guidUserId = metroJson.getString("GuidUser");
                    MyApplication.editor.putString("WZ_RelationId" + guidUser, guidUserId).apply();
                    guidRelate = guidUserId;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    showBindError(responseResult);
                });
            }
        }
        return guidRelate;
    }

    /**
     * Static helper: it shows only the server message of the failed response as a toast.
     */
    private static void showBindError(HttpRequest.ResponseResult responseResult) {
        MyApplication.showToast(responseResult.getMessage());
    }

    /**
     * Entry point for a full refresh from onResume, setUserVisibleHint, the reload button and
     * refreshWhenAttached.
     */
    private void requestQrRefresh() {
        // Calls within 1.5 seconds of an accepted call are dropped. For example, calls at 0 s, 0.8
        // s and 1.6 s: the first and third run.
        if (refreshing) {
            return;
        }
        refreshing = true;
        // new Handler() uses the calling thread's looper; all callers shown run on the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
            }
        }, 1500);
        // Without an itps token there is nothing to check, so the empty state is shown without any
        // network call.
        if (TextUtils.isEmpty(itpsToken)) {
            showEmptyState();
            return;
        }
        // hasBoundCards blocks on the network, so it runs on a worker thread and hands its result
        // to applyBindState on the UI thread.
        new Thread(() -> checkBindStateAsync()).start();
    }

    private void checkBindStateAsync() {
        // Written on the worker thread and then read on the UI thread by applyBindState after the
        // runOnUiThread hop.
        hasBoundCard = hasBoundCards();
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> applyBindState());
    }

    /**
     * With a bound card, NFC being on and the network connected, a prompt asks the user to turn
     * NFC off. The QR layout is then shown and the current code refreshed. Without a bound card
     * the empty state is shown.
     */
    private void applyBindState() {
        if (hasBoundCard) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            if (nfcAdapter != null && nfcAdapter.isEnabled() && NetworkUtil.isConnected(MyApplication.getAppContext())) {
                // DialogUtil.dialog is a shared static field, so checking isShowing keeps repeated
                // refreshes from stacking prompts.
                boolean isShowing = DialogUtil.dialog != null && DialogUtil.dialog.isShowing();
                if (!isShowing) {
                    DialogUtil.show(getContext(), "提示", "请关闭NFC,以便正常使用二维码乘车", "去设置", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                            DialogUtil.dialog.dismiss();
                        }
                    });
                }
            } else if (DialogUtil.dialog != null && DialogUtil.dialog.isShowing()) {
                DialogUtil.dialog.dismiss();
            }
            showQrLayout();
            refreshQrDisplay();
        } else
            showEmptyState();
    }

    /**
     * Blocking network call, to be made off the main thread. It reads the Items array and posts
     * the bank text to the UI for each card. Cards with IsMaster true use showMasterCard, cards
     * without IsMaster use showCardSummary, and cards with IsMaster false post nothing. With
     * several cards, the last posted update wins.
     */
    public boolean hasBoundCards() {
        String url = "http://203.0.113.10:10240/itps/api/sdk/user/tp/" + channelId + "/binddetail";
        HttpRequest.ResponseResult responseResult = new HttpRequest(getActivity()).setUrl(url).addHeader("itps_token", itpsToken).execute();
        int statusCode = responseResult.getCode();
        if (statusCode == 200) {
            try {
                JSONArray cardlist = ((JSONObject) responseResult.getData()).getJSONArray("Items");//绑定的卡列表
                for (int i = 0; i < cardlist.length(); i++) {
                    JSONObject card = cardlist.getJSONObject(i);
                    if (cardlist.length() == 0) {
                        return false;
                    } else {
                        String endCardCode = "";
                        String cardBank = "";
                        int cardOp = 0;
                        int cardPay = 0;
                        if (card.has("IsMaster")) {
                            if (card.getBoolean("IsMaster")) {
                                endCardCode = card.getString("EndCardCode");
                                cardBank = card.getString("BankName");
                                cardOp = card.getInt("CardType");
                                cardPay = card.getInt("ChannelPay");
                                cardBank = cardBank.replace("\n", "");
                                // Keeps the last four characters only when the code has five or
                                // more. For example, "6222021234" becomes "1234", while "1234" or
                                // "123" stays unchanged.
                                endCardCode = endCardCode.length() >= 5 ? endCardCode.substring(endCardCode.length() - 4) : endCardCode;
                                String finalEndCardCode = endCardCode;
                                String finalCardBank = cardBank;
                                int finalCardOp = cardOp;
                                int finalCardPay = cardPay;
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(() -> showMasterCard(finalCardBank, finalCardOp, finalCardPay, finalEndCardCode));
                            }
                        } else {
                            endCardCode = card.getString("EndCardCode");
                            cardBank = card.getString("BankName");
                            cardOp = card.getInt("CardType");
                            cardBank = cardBank.replace("\n", "");
                            endCardCode = endCardCode.length() >= 5 ? endCardCode.substring(endCardCode.length() - 4) : endCardCode;
                            String finalCardBank1 = cardBank;
                            int finalCardOp1 = cardOp;
                            String finalEndCardCode1 = endCardCode;
                            if (getActivity() != null)
                                getActivity().runOnUiThread(() -> showCardSummary(finalCardBank1, finalCardOp1, finalEndCardCode1));
                        }
                    }
                }
                // Bound means at least one item in the list. A non-200 status or any JSON error
                // counts as not bound.
                return cardlist.length() > 0;
            } catch (JSONException e) {
                return false;
            }
        }

        return false;
    }


    private void showMasterCard(String bankName, int cardType, int channelPay, String lastCardCode) {
        // For example, bankName "X Bank" with lastCardCode "1234" gives "X Bank " + the type name
        // + " (尾号 1234)". When channelPay is 25, the tail-number suffix is left off.
        bankInfoText.setText(bankName + " " + CardTypeHelper.getTypeName(cardType) + (channelPay == 25 ? "" : " (尾号 " + lastCardCode + ")"));
    }

    private void showCardSummary(String bankName, int cardType, String lastCardCode) {
        // Same text as showMasterCard, but the tail-number suffix is always included.
        bankInfoText.setText(bankName + " " + CardTypeHelper.getTypeName(cardType) + " (尾号 " + lastCardCode + ")");
    }

    /**
     * Sets the flag once; later calls return at once.
     */
    private void markUserInfoRefreshed() {
        if (userInfoRefreshed) {
            return;
        }
        userInfoRefreshed = true;
    }

    /**
     * May be called before the view exists. The static visibleToUser is updated before the
     * layoutPending check, so the NFC task sees the latest value even then.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both sides are evaluated with the non-short-circuit &, and the banner is touched only
        // once both views exist.
        if (banner != null & qrLayout != null) {
            banner.setVisibility(isBannerHidden() ? View.GONE : View.VISIBLE);
        }
        visibleToUser = isVisibleToUser;
        if (layoutPending) {
            return;
        }
        // Becoming visible registers the receiver, refreshes the code and starts the periodic NFC
        // check; becoming hidden undoes all three and restores the system brightness.
        if (isVisibleToUser) {
            registerQrReceiver();
            requestQrRefresh();
            //初始化定时检查nfc的定时器
            if (nfcCheckTimer == null)
                nfcCheckTimer = new Timer();
            if (nfcCheckTask == null)
                nfcCheckTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (visibleToUser) {
                            Intent intent = new Intent();
                            intent.setAction("android.ucity.action.checkNfc");
                            getContext().sendBroadcast(intent);
                        }
                    }
                };

            // Starts at once and repeats every refreshInterval milliseconds; each run broadcasts
            // only while visibleToUser is true.
            nfcCheckTimer.schedule(nfcCheckTask, 0, refreshInterval);

        } else {
            // -1 hands brightness back to the system; showQrLayout had raised it to full.
            setScreenBrightness(-1);
            if (nfcCheckTimer != null) {
                nfcCheckTimer.cancel();
                nfcCheckTimer = null;
            }
            if (nfcCheckTask != null) {
                nfcCheckTask.cancel();
                nfcCheckTask = null;
            }
            // The receiver is static, so it is set to null after unregistering; the next
            // registerQrReceiver then creates and registers a new one.
            if (receiverRegistered && getContext() != null) {
                getContext().unregisterReceiver(receiver);
                receiverRegistered = false;
                receiver = null;
            }
        }
    }

    @Override
    public void loadData() {
        // Until this runs, every display method returns early, so requests that finish before it
        // take no visible effect.
        pageInactive = false;
    }


    /**
     * Shared by every instance; registerQrReceiver creates one only when this is null, and the
     * unregister paths set it back to null.
     */
    private static QrCodeBroadcastReceiver receiver = null;
    /**
     * lastReceiveTime limits refresh broadcasts to one display update per second; lastBuildTime
     * limits requestQrCode.
     */
    private static long lastReceiveTime = 0;
    private static long lastBuildTime = 0;

    /**
     * One receiver handles five actions: QR refresh, gate record message, user-info refresh,
     * no-effective code and NFC check.
     */
    private void registerQrReceiver() {
        if (receiver == null) {
            Log.e("qrCodeBroadcastReceiver", "register");
            receiver = new QrCodeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.ucity.wenzhou.action.qrrefresh");
            filter.addAction("com.pelvovo.smartmetro.gate.record.new_message");
            filter.addAction("android.ucity.wenzhou.action.refreshuserinfo");
            filter.addAction("android.ucity.wenzhou.action.noeffective");
            filter.addAction("android.ucity.action.checkNfc");
            getContext().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    private void showQrLayout() {
        // Order matters: an inactive page does nothing, a hidden page gets the empty state, and a
        // stored error code above 999 leaves the current error layout in place.
        if (pageInactive) {
            return;
        }
        if (!visibleToUser) {
            showEmptyState();
            return;
        }
        if (qrStatusCode > 999) {
            return;
        }
        qrContentLayout.setVisibility(View.VISIBLE);
        noTokenLayout.setVisibility(View.GONE);
        noExtensionLayout.setVisibility(View.GONE);
        noPayOrderLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.VISIBLE);
        // 255 maps to a window brightness of 1.0, full brightness, so the code scans more easily.
        setScreenBrightness(255);
    }

    /**
     * Returns early while the page is inactive or detached. Otherwise it chooses the layout by
     * login state, then binding, then the stored code 4217, and finally hides the QR content and
     * restores system brightness.
     */
    private void showEmptyState() {
        if (pageInactive) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        contentLayout.setVisibility(View.GONE);
        boolean noToken = MyApplication.preferences.getString("token", "")
                .equals("");
        // Logged out and logged in without a bound card show the same layout; only the bank text
        // differs.
        if (noToken) {//未登录
            bankInfoText.setText("");
            noExtensionLayout.setVisibility(View.GONE);
            noTokenLayout.setVisibility(View.VISIBLE);
            noPayOrderLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
        } else if (!hasBoundCard) {//已登陆未绑定乘车卡
            bankInfoText.setText("暂无可用");
            noExtensionLayout.setVisibility(View.GONE);
            noTokenLayout.setVisibility(View.VISIBLE);
            noPayOrderLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
        } else if (qrStatusCode == 4217) {//有可用乘车卡但是卡欠费，
            noExtensionLayout.setVisibility(View.GONE);
            noTokenLayout.setVisibility(View.GONE);
            noPayOrderLayout.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.VISIBLE);
            networkErrorLayout.setVisibility(View.GONE);
            if (banner != null & qrLayout != null) {
                banner.setVisibility(isBannerHidden() ? View.GONE : View.VISIBLE);
            }
        } else {
            bankInfoText.setText("暂无可用");
            noExtensionLayout.setVisibility(View.GONE);
            noTokenLayout.setVisibility(View.VISIBLE);
            noPayOrderLayout.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
        }
        qrContentLayout.setVisibility(View.GONE);
        setScreenBrightness(-1);
    }

    /**
     * Unlike showEmptyState, this leaves qrLayout and brightness unchanged and changes only the
     * four inner layouts.
     */
    private void showNetworkError() {
        qrContentLayout.setVisibility(View.GONE);
        noExtensionLayout.setVisibility(View.GONE);
        noTokenLayout.setVisibility(View.GONE);
        noPayOrderLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * -1 restores the system setting. Any other value is raised to at least 1 and divided by 255:
     * 255 gives 1.0, 128 gives about 0.502, and 0 or a negative value gives 1/255.
     */
    public void setScreenBrightness(int value) {
        if (getActivity() == null) {
            return;
        }
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (value == -1) {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            value = value <= 0 ? 1 : value;
            params.screenBrightness = value / 255.0f;
        }
        window.setAttributes(params);
    }

    /**
     * Requires the host activity to be MainActivity; the casts throw ClassCastException for any
     * other host.
     */
    private void initViews(View rootView) {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        //修改顶部状态栏颜色，只能在5.0及以上使用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().getWindow().setStatusBarColor(Color.argb(0, 255, 255, 255));

        qrCodeImage = (ImageView) rootView.findViewById(R.id.image_qr_code);
        qrContentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_qr_content);//有二维码内容

        noTokenLayout = (LinearLayout) rootView.findViewById(R.id.layout_empty_unlogin);//未登陆
        noExtensionLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_extension);//没有流水
        selectBankLayout = (RelativeLayout) rootView.findViewById(R.id.layout_select_bank);
        selectBankLayout.setOnClickListener((v) -> {
            onSelectBankClick(v);
        });
        noPayOrderLayout = (LinearLayout) rootView.findViewById(R.id.layout_have_no_pay_order);//有未支付订单
        goToPayButton = (Button) rootView.findViewById(R.id.btn_go_to_pay);//去缴费
        // Starts hidden; no shown code makes this button visible again.
        goToPayButton.setVisibility(View.GONE);
        goToPayButton.setOnClickListener((v) -> {
            onGoToPayClick(v);
        });
        bankInfoText = (TextView) rootView.findViewById(R.id.text_bank_info);//银行信息

        qrLayout = (LinearLayout) rootView.findViewById(R.id.layout_qr_code);//二维码

        networkErrorLayout = (LinearLayout) rootView.findViewById(R.id.layout_empty_networking);//网络连接错误
        reloadButton = (Button) rootView.findViewById(R.id.btn_reload);//重新获取
        reloadButton.setOnClickListener((v) -> {
            onReloadClick(v);
        });

        recordShortcut = (LinearLayout) rootView.findViewById(R.id.layout_shortcut_record);
        instructionShortcut = (LinearLayout) rootView.findViewById(R.id.layout_shortcut_instruction);
        rideShortcut = (LinearLayout) rootView.findViewById(R.id.layout_shortcut_ride);


        recordShortcut.setOnClickListener((v) -> {
            onRecordShortcutClick(v);
        });
        instructionShortcut.setOnClickListener((v) -> onInstructionClick(v));

        rideShortcut.setOnClickListener((v) -> {
            onRideShortcutClick(v);
        });
        // cityText was looked up in onCreateView before this method was called, so it is not null
        // here.
        cityText.setOnClickListener(v -> {
            onCityClick(v);
        });
    }

    private void onSelectBankClick(View view) {
        // Same login check and destination as onPayWayClick.
        if (MyApplication.preferences.getString("token", "").equals("")) {
            MyApplication.startLogin(getContext());
        } else {
            startActivity(new Intent(getContext(), ChoosePayWayActivity.class).putExtra("channel", channelId));
        }
    }

    private void onGoToPayClick(View view) {
        // type 2 is passed to the record list along with the channel.
        Intent i = new Intent(getContext(), QrMetroRecordListActivity.class);
        i.putExtra("type", 2);
        i.putExtra("channel", channelId);
        startActivity(i);
    }


    private void onReloadClick(View view) {
        requestQrRefresh();
    }

    private void onRecordShortcutClick(View view) {
        // The index0, index1 and index2 labels tell the three shortcuts apart in the analytics
        // event.
        AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index0");
        Intent i = new Intent(getContext(), QrMetroRecordListActivity.class);
        i.putExtra("channel", channelId);
        startActivity(i);
    }

    private void onInstructionClick(View view) {
        AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index1");
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("URL", "https://metroinfo.transit.example/static/InstructionsList.html").putExtra("title", "使用说明");
        startActivity(intent);
    }


    private void onRideShortcutClick(View view) {
        AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index2");
        Intent i = new Intent(getContext(), QrMetroRideListActivity.class);
        i.putExtra("channel", channelId);
        startActivity(i);
    }

    private void onCityClick(View v) {
        // Needs a login token. A cached city list opens the dialog at once. Otherwise the list is
        // loaded, directly if an accessToken exists and through loginThirdParty if not. Loading
        // only fills CityRegistry.cities, so the dialog opens on the next tap.
        if (TextUtils.isEmpty(MyApplication.token)) return;
        if (CityRegistry.cities.size() != 0) {
            showCityDialog();
        } else {
            if (TextUtils.isEmpty(MyApplication.preferences.getString("accessToken", ""))) {
                loginThirdParty();
            } else {
                loadOrgListAsync();
            }
        }
    }

    private void loginThirdParty() {
        // Asynchronous post. On success, the UID from the response initialises the SDK through
        // Comm.initSDK, and only HTTP 200 with result code 1000 goes on to save the access token.
        // Errors are ignored.
        new HttpRequest(getActivity()).setUrl("https://qrsb.transit.example/itps/tp/identity/100/info").addToken().postAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                RequestResultModel resultModel;
                try {
                    String uid = jsonObject.getString("UID");
                    resultModel = Comm.initSDK(getActivity(), "YOUR_APP_KEY", uid, AppConfig.PRODUCE_CODE);
                    if (resultModel.getHttpResponseCode() == 200 && resultModel.getCode() == 1000) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            saveAccessToken(resultModel);
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Runs on the UI thread. It reads accessToken from the SDK result data, commits it and
            // then starts loading the org list; empty data or a JSON error stops the chain.
            private void saveAccessToken(RequestResultModel model) {
                String data = model.getData();
                if (!TextUtils.isEmpty(data)) {
                    try {
                        String accessToken = new JSONObject(data).getString("accessToken");
                        MyApplication.editor.putString("accessToken", accessToken).commit();
                        loadOrgListAsync();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * User.getOrgList is a blocking call, so it runs on a new thread and its result is handled on
     * the UI thread.
     */
    private void loadOrgListAsync() {
        new Thread(() -> fetchOrgList()).start();
    }

    private void fetchOrgList() {
        RequestResultModel orgListResult = User.getOrgList(getActivity());
        if (getActivity() != null) getActivity().runOnUiThread(() -> handleOrgList(orgListResult));
    }

    /**
     * Builds the city list only for HTTP 200 with result code 1000 and non-empty data; result code
     * 1104 restarts the third-party login, whose success loads the list again.
     */
    private void handleOrgList(RequestResultModel result) {
        if (result.getHttpResponseCode() == 200 && result.getCode() == 1000) {
            if (!TextUtils.isEmpty(result.getData())) {
                try {
                    JSONObject body = new JSONObject(result.getData());
                    JSONArray orgList = body.getJSONArray("orgList");
                    List<HashMap<String, Object>> list = new ArrayList<>();
                    for (int i = 0; i < orgList.length(); i++) {
                        JSONObject o = orgList.getJSONObject(i);
                        String orgName = o.getString("orgName");
                        String orgID = o.getString("orgID");
                        String targetUserID = o.getString("targetUserID");
                        String logo = o.getString("logo");
                        // "ningbo_metro" is always placed first and the rest keep their order. For
                        // example, orgs [A, ningbo_metro, B] become [ningbo_metro, A, B], followed
                        // by the two fixed entries appended below.
                        if (orgID.equals("ningbo_metro")) {
                            list.add(0, CityRegistry.createCityItem(orgName, 0, orgID, targetUserID, true, R.mipmap.ic_pelvovo, logo));
                        } else {
                            list.add(CityRegistry.createCityItem(orgName, 0, orgID, targetUserID, true, R.mipmap.ic_pelvovo, logo));
                        }
                    }
                    list.add(CityRegistry.createCityItem("温州地铁", 0, "wenzhou_metro", "", false, R.mipmap.ic_wz_metro, ""));
                    list.add(CityRegistry.createCityItem("合肥地铁", 0, "hefei_metro", "", false, R.mipmap.ic_hf_metro, ""));
                    // The whole shared list is replaced only after parsing succeeds; a JSON error
                    // leaves the previous list in place.
                    CityRegistry.cities = list;

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        } else if (result.getCode() == 1104) {
            loginThirdParty();
        }

    }

    private void showCityDialog() {
        // Returns at once if the dialog is already showing, so repeated taps do not open a second
        // one.
        if (cityDialog != null && cityDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Dialog);
        ChooseMetroAdapter adapter = new ChooseMetroAdapter(getContext(), CityRegistry.getCitiesFor(orgId));
        View dialog = LayoutInflater.from(getContext()).inflate(R.layout.alertdialog_city, null);
        // Not cancelable, so the dialog closes only through the dismiss button or a selection.
        builder.setCancelable(false);
        cityDialog = builder.create();
        cityDialog.show();
        Window window = cityDialog.getWindow();
        // The custom view is set on the window after show(), and the list is looked up in that
        // inflated view.
        window.setContentView(dialog);
        window.setGravity(Gravity.CENTER);
        ListView lv = (ListView) dialog.findViewById(R.id.lv_city);
        TextView btnDismiss = (TextView) dialog.findViewById(R.id.btn_dismiss);
        lv.setAdapter(adapter);
        DialogUtil.resizeDialog(getActivity(), cityDialog, lv);
        lv.setOnItemClickListener((parent, view, position, id) -> onCitySelected(parent, view, position, id));
        btnDismiss.setOnClickListener((v) -> onCityDialogClose(v));

    }

    private void onCitySelected(AdapterView parent, View view, int position, long id) {
        // Reads the selected entry by position from CityRegistry.cities. Nothing happens unless
        // its orgId differs from the saved default, and the dialog is dismissed in every case.
        String areaName;
        String defaultOrgId = MyApplication.preferences.getString("metro_area_defaults", "");
        String guid = MyApplication.preferences.getString("Guid", "");
        areaName = CityRegistry.cities.get(position).get("title").toString();
        String orgId = CityRegistry.cities.get(position).get("orgId").toString();
        String userId = CityRegistry.cities.get(position).get("userId").toString();//userId为targetUserID
        if (!defaultOrgId.equals(orgId)) {
            // For the Ningbo and Hefei entries, the saved default is updated before the host
            // replaces this fragment with the matching page.
            if (orgId.equals("ningbo_metro")) {
                MyApplication.editor.putString("metro_area_defaults", orgId).commit();
                ((MainActivity) getActivity()).replaceQrFragment(QrCodePayFragment.newInstance(areaName, orgId, userId));
            } else if (orgId.equals("wenzhou_metro")) {
                // Switching to this channel needs both a guid and a cached relation id; otherwise
                // the authorization flow is started with request code 16335 and the default is
                // left unchanged.
                if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(MyApplication.preferences.getString("WZ_RelationId" + guid, null))) {
                    getActivity().startActivityForResult(MineFragment.createEmpowerIntent(
                            getContext(), ChannelType.温州地铁), 16335);
                } else {
                    MyApplication.editor.putString("metro_area_defaults", orgId).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(WenZhouQrCodePayFragment.newInstance(areaName, orgId, userId));
                }
            } else if (orgId.equals("hefei_metro")) {
                MyApplication.editor.putString("metro_area_defaults", orgId).commit();
                ((MainActivity) getActivity()).replaceQrFragment(HeFeiQrCodePayFragment.newInstance(areaName, orgId, userId));
            } else {
                //userId为空时先查询公告
                if (TextUtils.isEmpty(userId)) {
                    new Thread(() -> fetchAnnouncement(orgId, areaName, userId)).start();
                } else {
                    MyApplication.editor.putString("metro_area_defaults", orgId).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(InterflowFragment.newInstance(areaName, orgId, userId));
                }
            }
        }
        cityDialog.dismiss();
    }

    /**
     * User.getOrgAnnouncement is a blocking call, run here on a worker thread; the result goes to
     * handleAnnouncement on the UI thread.
     */
    private void fetchAnnouncement(String orgString, String areaNameString, String userId) {
        //当userID为空时,请求通告api
        RequestResultModel result = User.getOrgAnnouncement(getActivity(), orgString);
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            handleAnnouncement(result, orgString, areaNameString, userId);
        });
    }

    private void handleAnnouncement(RequestResultModel result, String orgString, String areaNameString, String userId) {
        // An empty announcement switches org directly and saves it as the default. A non-empty one
        // opens the terms screen with request code 17335 instead. A failed result or a JSON error
        // does nothing.
        if (result.getHttpResponseCode() == 200 && result.getCode() == 1000) {
            try {
                String ann = new JSONObject(result.getData()).getString("announcement");
                if (TextUtils.isEmpty(ann)) {
                    MyApplication.editor.putString("metro_area_defaults", orgString).commit();
                    ((MainActivity) getActivity()).replaceQrFragment((InterflowFragment.newInstance(areaNameString, orgString, userId)));
                } else {
                    getActivity().startActivityForResult(QrCodePayFragment.buildTermsIntent(getActivity(), orgString, userId, areaNameString, ann), 17335);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void onCityDialogClose(View v) {
        cityDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns early while the page is inactive or detached. The layouts are switched before the
     * isAdded check, and getResources needs the fragment to be added.
     */
    private void showQrCode(String qrString) {
        Log.e("显示二维码", "update");
        if (pageInactive || getContext() == null) {
            return;
        }
        contentLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.VISIBLE);
        qrContentLayout.setVisibility(View.VISIBLE);
        noTokenLayout.setVisibility(View.GONE);
        if (!isAdded()) {
            return;
        }
        if (TextUtils.isEmpty(qrString)) {
            // An empty content string is replaced by a fixed fallback text, so a bitmap is still
            // drawn.
            qrString = "https://www.metro.example/";
        }
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_logo_wz);
        // The code is drawn 210 dp wide with the channel logo in the middle, in the QR colour on
        // white.
        Bitmap bitmap = QrCodeEncoder.createQrCodeBitmap(qrString, Util.convertDpToPixel(210, getContext()), null, "L"
                , "0", getResources().getColor(R.color.qr_code_color), Color.WHITE, null, logo,
                15);
        qrCodeImage.setImageBitmap(bitmap);
    }

    /**
     * Asynchronous POST that fetches a batch of codes and shows the first one still valid.
     */
    private void requestQrCode() {

        long currentTime = System.currentTimeMillis();
        // 1秒内重复请求只记录时间，不再请求
        if (currentTime - lastBuildTime <= 1 * 1000) {
            lastBuildTime = currentTime;
            return;
        }
        lastBuildTime = currentTime;

        final String buildQrUrl = "http://203.0.113.10:10240/itps/api/sdk/" + channelId + "/qr/build";

        // The itps token goes in the ITPS_TOKEN header and the channel in the ChannelOrder
        // parameter.
        new HttpRequest(getContext()).setUrl(buildQrUrl).addHeader("ITPS_TOKEN", itpsToken).
                addParam("ChannelOrder", channelId).setCallback(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                JSONObject body = (JSONObject) data;
                //在主线程里处理UI逻辑
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Success clears any earlier error code, so showQrLayout and
                                // refreshQrDisplay no longer treat the page as failed.
                                qrStatusCode = 0;
                                String itpsTimeInvalid = body.getString("TimeBeginBuild");
                                // The offset is the server's build time minus local time, cached
                                // as a string. For example, if the server is 5 seconds ahead, a
                                // code whose TimeInvalid is 30 seconds after the build stays
                                // usable until 25 seconds of local time have passed.
                                final long itpsTimeDifference = TimeUtil.parseTime(itpsTimeInvalid) - TimeUtil.now();
                                MyApplication.cache.put("QR_TIME_DIFFERENCE_WENZHOU", itpsTimeDifference + "");
                                int effectiveSeconds = body.getInt("EffectiveSeconds");
                                JSONArray qrCodeList = body.getJSONArray("ListQRCodeDetail");
                                // The whole list is cached, so refreshQrDisplay can rotate through
                                // later codes without another request.
                                MyApplication.cache.put("QR_DATA_LIST_WENZHOU", qrCodeList);
                                for (int j = 0; j < qrCodeList.length(); j++) {
                                    JSONObject qrCodeItem = (JSONObject) qrCodeList.get(j);
                                    String qrText = qrCodeItem.getString("Content");
                                    String timeInvalid = qrCodeItem.getString("TimeInvalid");
                                    long qrTimeInvalid = TimeUtil.parseTime(timeInvalid);
                                    // Stops at the first code not yet expired in server time; if
                                    // none is valid, nothing is shown here.
                                    boolean ifUseful = qrTimeInvalid > TimeUtil.now() + itpsTimeDifference;
                                    if (ifUseful) {
                                        //显示二维码
                                        showQrCode(qrText);
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // With a bad response, the cached list is tried first, and the
                                // network-error layout is shown only if it has no valid code.
                                MyApplication.showToast("数据请求失败,请检查网络");
                                if (showValidCode() == 0) //如果二维码展示为0,则没有有效二维码展示
                                    showNetworkError();
                            }
                        }
                    });
            }

            @Override
            public void onError(int code, String message) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> handleErrorCode(code));
            }

            // Stores the error code. Codes 4216 and 4217 go to the empty state, whose 4217 branch
            // shows the unpaid-order layout; any other error falls back to the cache and shows the
            // network error only when no cached code is valid.
            private void handleErrorCode(int code) {
                qrStatusCode = code;
                if (code == 4216) {
                    showEmptyState();
                } else if (code == 4217) {
                    showEmptyState();
                } else {
                    if (showValidCode() == 0) //如果二维码展示为0,则没有有效二维码展示
                        showNetworkError();
                }
            }
        }).doPost();

    }

    /**
     * Main refresh path: check the token and error state, update the header texts, then read the
     * cached offset and list, show the first valid code and request more when few remain.
     */
    private void refreshQrDisplay() { // show valid qr code
        if (getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(itpsToken)) {
            showEmptyState();
            return;
        }
        // An error code above 999 is acted on here only when no card is bound; with a bound card,
        // the cached codes are still shown.
        if (!hasBoundCard && qrStatusCode > 999) { // 二维码请求返回了错误码
            showEmptyState();
            return;
        }
        Drawable drawable = !MyApplication.preferences.getString("token", "").equals("") ?
                getContext().getResources().getDrawable(R.mipmap.tv_city_down) : null;
        cityText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        cityText.setText(!MyApplication.preferences.getString("token", "").equals("") ? "温州市" : "");
        titleText.setText(!MyApplication.preferences.getString("token", "")
                .equals("") ? "温州乘车码" : "乘车二维码");
        String timeDifferenceStr = MyApplication.cache.getAsString("QR_TIME_DIFFERENCE_WENZHOU");
        // A missing offset means nothing has been fetched yet, so a fresh batch is requested and
        // the method ends; its callback shows the code.
        if (timeDifferenceStr == null) {
            requestQrCode();
            return;
        }
        JSONArray qrCodeList = MyApplication.cache.getAsJSONArray("QR_DATA_LIST_WENZHOU");
        // With an offset but no cached list, the method returns without requesting.
        if (qrCodeList == null) {
            return;
        }

        long timeDifference = 0;
        try {
            timeDifference = Long.parseLong(MyApplication.cache.getAsString("QR_TIME_DIFFERENCE_WENZHOU"));

        } catch (Exception e) {
            return;
        }
        // Counts the codes from the valid one to the end of the list. For example, with 10 codes
        // and index 6 as the first valid one, num is 10-6-1+1 = 4. If index 7 is the first valid
        // one, num is 3, and a new batch is requested.
        int num = 0;//剩余可用二维码数量
        for (int j = 0; j < qrCodeList.length(); j++) {//轮询二维码
            try {
                JSONObject qrCodeItem = (JSONObject) qrCodeList.get(j);
                long time = TimeUtil.parseTime(qrCodeItem.getString("TimeInvalid"));
                num = qrCodeList.length() - j - 1;
                if (time > TimeUtil.now() + timeDifference) {
                    showQrCode(qrCodeItem.getString("Content"));
                    num = num + 1;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Also true when no code is valid, because the last pass leaves num at 0, and when the
        // list is empty.
        if (num <= 3) {
            requestQrCode();
        }
    }


    /**
     * Same scan as refreshQrDisplay; it also displays the code it finds. It returns 0 with no
     * cached list, a bad offset or no valid code, which the error paths treat as a reason to show
     * the network-error layout.
     */
    private int showValidCode() {
        JSONArray qrCodeList = MyApplication.cache.getAsJSONArray("QR_DATA_LIST_WENZHOU");
        if (qrCodeList == null) {
            return 0;
        }
        long timeDifference;
        try {
            timeDifference = Long.parseLong(MyApplication.cache.getAsString("QR_TIME_DIFFERENCE_WENZHOU"));

        } catch (Exception e) {
            return 0;
        }
        int num = 0;
        for (int j = 0; j < qrCodeList.length(); j++) {//轮询二维码
            try {
                JSONObject qrCodeItem = (JSONObject) qrCodeList.get(j);
                long time = TimeUtil.parseTime(qrCodeItem.getString("TimeInvalid"));
                num = qrCodeList.length() - j - 1;
                if (time > TimeUtil.now() + timeDifference) {
                    showQrCode(qrCodeItem.getString("Content"));
                    num = num + 1;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return num;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        // These clear the caches of the shared ImageLoader singleton, not just images loaded by
        // this page.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
        // Both timers and the receiver are stopped before super.onDestroy, so no task or broadcast
        // reaches the destroyed fragment.
        if (nfcCheckTimer != null) {
            nfcCheckTimer.cancel();
            nfcCheckTimer = null;
        }
        if (nfcCheckTask != null) {
            nfcCheckTask.cancel();
            nfcCheckTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (qrRefreshTask != null) {
            qrRefreshTask.cancel();
            qrRefreshTask = null;
        }
        if (receiverRegistered && getContext() != null) {
            getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Banner auto-play follows the fragment's start and stop, so it does not run while the
        // fragment is stopped.
        if (banner != null) banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (banner != null) banner.stopAutoPlay();
    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Returning true makes hasBoundCard start as bound.
     */
    private boolean isBindAssumed() {
        return true;
    }

    /**
     * Each action is checked on its own, so one intent can run only the handler for its own
     * action. Refresh broadcasts need a bound card and a login token and are limited to one
     * display update per second.
     */
    public class QrCodeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.ucity.wenzhou.action.qrrefresh")) {
                if (!hasBoundCard || "".equals(MyApplication.preferences.getString("token", ""))) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastReceiveTime >= 1000) {
                    lastReceiveTime = currentTimeMillis;
                    refreshQrDisplay();
                }
            }

            if (intent.getAction().equals("com.pelvovo.smartmetro.gate.record.new_message")) {
                String title = intent.getStringExtra("title");
                // Only a gate message titled "成功进站" marks the user info as refreshed; other titles
                // are ignored.
                if ("成功进站".equals(title)) {
                    markUserInfoRefreshed();
                }
            }

            if (intent.getAction().equals("android.ucity.wenzhou.action.refreshuserinfo")) {
                markUserInfoRefreshed();
            }

            // The no-effective action requests a new batch, still subject to requestQrCode's
            // one-second limit.
            if (intent.getAction().equals("android.ucity.wenzhou.action.noeffective")) {
                requestQrCode();
            }
            if (intent.getAction().equals("android.ucity.action.checkNfc")) {
                checkNfcState();
            }
        }
    }

    /**
     * Runs on refreshTimer's thread and posts to the main thread before broadcasting; with no
     * attached activity the tick is dropped.
     */
    class QrRefreshTask extends TimerTask {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("android.ucity.wenzhou.action.qrrefresh");
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Same NFC prompt logic as applyBindState, but it also needs a login token, a bound card and a
     * visible page, and it never changes the QR layouts.
     */
    private void checkNfcState() {
        if (TextUtils.isEmpty(MyApplication.token)) return;
        if (getContext() != null && hasBoundCard && visibleToUser) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            if (nfcAdapter != null && nfcAdapter.isEnabled() && NetworkUtil.isConnected(MyApplication.getAppContext())) {
                if (!(DialogUtil.dialog != null && DialogUtil.dialog.isShowing())) {
                    DialogUtil.show(getContext(), "提示", "请关闭NFC,以便正常使用二维码乘车", "去设置", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                            DialogUtil.dialog.dismiss();
                        }
                    });
                }
            } else {
                if (DialogUtil.dialog != null && DialogUtil.dialog.isShowing())
                    DialogUtil.dialog.dismiss();
            }
        }
    }
}
