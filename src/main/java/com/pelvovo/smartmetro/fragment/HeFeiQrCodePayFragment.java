/*
 * Shows a Hefei metro ride QR code and keeps it current while the page is visible. onCreateView
 * starts a worker thread (loadUserGuid) that resolves the user Guid, the channel relation id
 * (guidUser) and the sign status. It also starts a 22-second timer that broadcasts a refresh
 * action. While the fragment is visible, setUserVisibleHint registers a shared receiver for that
 * and related actions, re-queries the sign status and runs a 5-second NFC check timer. Every QR
 * request goes through refreshQrDisplay and requestQrCode, whose result either draws a bitmap or
 * picks one of the no-pay, no-order or network panels. The city label opens a picker that loads
 * organisations through the SDK and asks MainActivity to swap in another city's QR fragment.
 */
package com.pelvovo.smartmetro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import com.pelvovo.smartmetro.Util.QrCodeUtil3;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.BankCardInputActivity;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * guidUser and signed are written on worker threads (loadUserGuid, loadSignStatus) and read by UI
 * methods after those threads post back with runOnUiThread. View fields are assigned only in
 * onCreateView and initViews, so panel methods must not run before the view exists.
 */
public class HeFeiQrCodePayFragment extends BasePageFragment {

    /**
     * Static, so its value is shared by every instance of this class. It is written in
     * setUserVisibleHint and read by the NFC timer task, onResume, showQrPanel and checkNfcState.
     */
    public static boolean visibleToUser;
    /**
     * Cleared only by loadData. While it is true, showQrPanel, showNoPayState and showQrBitmap
     * return without touching any view.
     */
    private boolean firstLoad = true;//第一次载入控制

    private ArrayList cityAdapterData = new ArrayList();
    /**
     * Holds the last error code passed to requestQrCode's onError and is reset to 0 when a code is
     * drawn. showQrPanel only acts for values up to 999, and showNoPayState picks the no-pay-order
     * layout for 4217.
     */
    private int statusCode = 0;
    /**
     * Used in preference keys, request URLs and intent extras, so every cached relation id and
     * every QR request is scoped to this channel.
     */
    public static final int channelId = ChannelType.合肥地铁.getChannel();

    /**
     * Empty or null means no relation exists yet: refreshPayState and refreshQrDisplay then show
     * the no-pay panel instead of calling the network. Otherwise it is sent as the GuidUser
     * parameter of the QR request.
     */
    String guidUser = null;//关联ID guidUser
    // state
    private FragmentListener listener;
    /**
     * Static, so only one receiver exists across instances. registerQrReceiver treats null as not
     * registered, and both unregister paths set it back to null.
     */
    private static QrCodeBroadcastReceiver qrCodeReceiver; //标记刷新码
    /**
     * Tracks whether this instance did the registering, so unregisterReceiver is called only after
     * a matching registerReceiver.
     */
    private boolean receiverRegistered = false;
    private boolean unusedFlagI = false;
    /**
     * Starts as true until a sign query (loadUserGuid's, or loadSignStatus's) stores the real
     * result. Until then the refresh receiver and NFC checks behave as if signed.
     */
    private boolean signed = isSignedByDefault();
    /**
     * Stays true until onActivityCreated. Visibility changes before then are only recorded, because
     * the views and receiver setup below need the layout and loadData.
     */
    private boolean viewPending = true;
    private View rootView;
    /**
     * These three are filled from the newInstance arguments in onCreate. orgId selects the city
     * list shown in showCityDialog.
     */
    private String name = "";
    private String orgId = "";
    private String userId = "";
    /**
     * Drives RefreshTimerTask. onDestroy cancels it and sets it to null.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Has no explicit looper, so it binds to the looper of the thread that constructs the
     * fragment. RefreshTimerTask posts through it so that broadcasts leave the timer thread.
     */
    private Handler mainHandler = new Handler();
    private RefreshTimerTask refreshTask = new RefreshTimerTask();
    /**
     * Set by refreshPayState and cleared by a delayed runnable 1500 ms later.
     */
    private boolean requesting = false;//防止检查签约状态多次
    private boolean entryRecorded = false; //标记是否有进站记录
    private AlertDialog cityDialog = null;
    private boolean active = true;
    /**
     * Epoch milliseconds of the last drawn code. It is compared in requestQrCode to throttle
     * requests.
     */
    private long lastQrTime = 0;

    // NFC 检查间隔
    private int refreshInterval = 5000;

    /**
     * Runs on the Timer's own thread and only reposts onto mainHandler, so the broadcast is sent
     * from the handler's thread.
     */
    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            mainHandler.post(() -> postRefreshBroadcast());
        }

        /**
         * 发广播刷新二维码
         */
        private void postRefreshBroadcast() {
            // The action matches the first filter entry in registerQrReceiver. The tick therefore
            // reaches refreshQrDisplay only while a QrCodeBroadcastReceiver is registered, which
            // happens when the page is visible.
            Intent intent = new Intent();
            intent.setAction("android.ucity.hefei.action.qrrefresh");
            // getActivity() is null once the fragment is detached, and then the tick does nothing.
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);
        }
    }

    // 定时检查 NFC
    Timer checkTimer = new Timer();
    TimerTask checkTask = new TimerTask() {
        @Override
        public void run() {
            // The check is skipped while the page is hidden. The broadcast is handled by
            // QrCodeBroadcastReceiver, which calls checkNfcState.
            if (visibleToUser) {
                Intent intent = new Intent();
                intent.setAction("android.ucity.action.checkNfc");
                getContext().sendBroadcast(intent);
            }
        }
    };

    /**
     * Packs the three values under fixed keys in the order name, orgId, userId. onCreate reads
     * them back, and onCitySelected passes title, orgId, userId into these slots.
     */
    public static HeFeiQrCodePayFragment newInstance(String param1, String param2, String param3) {
        HeFeiQrCodePayFragment fragment = new HeFeiQrCodePayFragment();
        Bundle args = new Bundle();
        args.putString("paramName", param1);
        args.putString("paramOrgId", param2);
        args.putString("paramuserId", param3);
        fragment.setArguments(args);
        return fragment;
    }

    public HeFeiQrCodePayFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the Bundle built by newInstance; the keys must match those written there.
        Bundle bundle = getArguments();
        name = bundle.getString("paramName");
        orgId = bundle.getString("paramOrgId");
        userId = bundle.getString("paramuserId");

    }

    /**
     * Without a token it opens the login flow; with one it starts BankCardInputActivity.
     */
    private View.OnClickListener onPayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(MyApplication.token)) {
                MyApplication.openLogin(getContext());
            } else {
                Intent intent = new Intent(getActivity(), BankCardInputActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_qr_code_pay_hf, container, false);
        Button button = (Button) rootView.findViewById(R.id.btn_pay);
        qrContainer = (ConstraintLayout) rootView.findViewById(R.id.cl_qr_container);
        // A single linear interpolator is shared by both animations so they run at a constant rate
        // rather than easing.
        LinearInterpolator lin = new LinearInterpolator();
        ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_anim_01);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation01);
        animation.setInterpolator(lin);
        imageView.startAnimation(animation);
        ImageView imageView2 = (ImageView) rootView.findViewById(R.id.iv_anim_02);
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.animation02);
        animation2.setInterpolator(lin);
        imageView2.startAnimation(animation2);

        // banner
        banner = (Banner) rootView.findViewById(R.id.banner);
        // 指示器样式
        banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        // 动画效果
        banner.setBannerAnimation(Transformer.Default);
        // 自动轮播
        banner.isAutoPlay(true);
        // 轮播时间间隔
        banner.setDelayTime(5000);
        // 指示器位置
        banner.setIndicatorGravity(BannerConfig.CENTER);


        // The singleton is initialised with the default configuration here, and onDestroy clears
        // its memory and disk caches.
        imageLoader = ImageLoader.getInstance();
        // init data
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        button.setOnClickListener(onPayClick);


        /**
         * 初始化首次载入
         */
        new Thread(
                () -> loadUserGuid()
        ).start();
        // 开启刷码定时任务
        refreshTask.cancel();
        refreshTask = new RefreshTimerTask();
        // A delay of 0 fires the first refresh broadcast at once; later ones follow every 22000
        // ms.
        refreshTimer.schedule(refreshTask, 0, refreshInterval + 17000);
        // titleText and cityText must be found before initViews, because initViews attaches the
        // city click listener to cityText.
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        cityText = (TextView) rootView.findViewById(R.id.tv_city);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super runs loadData when visible, so a recorded visible hint is applied after it.
        super.onActivityCreated(savedInstanceState);
        // Replaying setUserVisibleHint(true) now that viewPending is false performs the receiver
        // registration, sign query and NFC timer start that earlier calls only recorded.
        boolean wasPending = viewPending;
        viewPending = false;
        if (wasPending && getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
    }

    /**
     * Runs on a worker thread. The Guid comes from preferences, or else from the profile request,
     * which caches the whole response and commits the Guid. If the response lacks Guid, guid stays
     * null, fetchRelationId returns null, querySignStatus returns false and nothing is posted to
     * the UI.
     */
    private void loadUserGuid() {
        String guid = MyApplication.prefs.getString("Guid", null);
        if (guid == null) {
            JSONObject resp = (JSONObject) new HttpRequest(getActivity(),
                    "https://qruserapi.example/ucity/user/person/profile").addUserToken().execute().getData();
            try {
                guid = resp.getString("Guid");
                MyApplication.userInfoCache.put("user_info_data", resp);
                MyApplication.prefsEditor.putString("Guid", guid).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must be assigned before querySignStatus, which reads guidUser and returns false when it
        // is empty.
        guidUser = fetchRelationId(guid);
        // The sign query result is stored into signed and also gates the UI post here.
        signed = querySignStatus();
        // A code is requested on the UI thread only when both a relation id and a positive sign
        // status exist. Otherwise nothing is posted here, and later refreshPayState calls pick the
        // panel.
        if (!TextUtils.isEmpty(guidUser) && signed) {
            if (getActivity() != null)
                getActivity().runOnUiThread(
                        () -> onGuidLoaded()
                );
        }
    }

    /**
     * Gives the initial value of signed, so the receiver and NFC checks act as signed until a real
     * query result is stored.
     */
    private boolean isSignedByDefault() {
        return true;
    }

    /**
     * Posted from loadUserGuid to the UI thread; it routes through the same checks as the timer
     * refresh.
     */
    private void onGuidLoaded() {
        refreshQrDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sign status is queried again only when the page is visible; hidden instances skip
        // the network call.
        if (visibleToUser) {
            refreshPayState();
        }
        // A null drawable clears any arrow already on cityText. The arrow, the city label and the
        // city-specific title are set only when a token is saved in preferences.
        Drawable drawable = null;
        if (!MyApplication.prefs.getString("token", "").equals("")) {
            drawable = getContext().getResources().getDrawable(R.mipmap.tv_city_down);
        }
        cityText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        cityText.setText(!MyApplication.prefs.getString("token", "").equals("") ? "合肥市" : "");
        titleText.setText(!MyApplication.prefs.getString("token", "").equals("") ? "合肥乘车码" : "乘车二维码");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 获取关联ID ,按需增加缓存
     *
     * @param guid 用户标示
     * @return
     */
    private String fetchRelationId(String guid) {
        // An empty guid returns null without a request, which leaves guidUser empty and shows the
        // no-pay panel later.
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        // The cache key joins channel, a fixed text and the guid. For example, channel value c and
        // guid g give "c_RelationIdg", so each user and channel pair is stored separately.
        String relationId = MyApplication.prefs.getString(channelId + "_RelationId" + guid, null);
        if (TextUtils.isEmpty(relationId)) {
            HttpRequest.ResponseResult result = new HttpRequest(getContext())
                    .setUrl("https://qrsb.example/ucity/user/thirdparty/open")
                    .addHeader("UCITY_USER_TOKEN", MyApplication.token)
                    .addParam("Channel", channelId)
                    .execute();
            // Only a 200 result is parsed and cached. Any other code shows the server message on
            // the UI thread and returns null. A parse failure also returns the empty value read
            // from preferences.
            if (result.getCode() == 200) {
                try {
                    JSONObject obj = (JSONObject) result.getData();
                    relationId = obj.getString("GuidUser");
                    MyApplication.prefsEditor.putString(channelId + "_RelationId" + guid, relationId).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showResponseError(result));
            }
        }
        return relationId;
    }

    /**
     * Static and free of fragment state, so it can run after the fragment is detached.
     */
    private static void showResponseError(HttpRequest.ResponseResult result) {
        MyApplication.showMessage(result.getMessage());
    }

    /**
     * 刷新交通状态,当用户登录成功后再调用
     */
    private void refreshPayState() {
        // Debounces rapid calls. For example, a call at t=0 proceeds, a call at t=800 ms returns
        // here, and a call at t=1600 ms proceeds again because the flag was cleared at 1500 ms.
        if (requesting) {
            return;
        } else {
            requesting = true;
            // 保证高频数次调用只请求一次
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requesting = false;
                }
            }, 1500);
        }

        // Without a relation id there is no sign status to query, so the no-pay panel is shown at
        // once.
        if (TextUtils.isEmpty(guidUser)) {
            showNoPayState();
        } else {
            new Thread(
                    () -> loadSignStatus()
            ).start();
        }
    }

    /**
     * Runs on a worker thread because querySignStatus blocks. signed is updated before the UI post
     * reads it.
     */
    private void loadSignStatus() {
        signed = querySignStatus();
        if (getActivity() != null)
            getActivity().runOnUiThread(
                    () -> updateSignUi()
            );
    }

    private void updateSignUi() {
        // The signed branch shows the free-payment label, checks NFC, shows the QR panel and then
        // requests a code.
        if (signed) {
            statusText.setText("支付宝免密支付");
            // 检查NFC是否开启
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
            // The prompt appears only with an NFC adapter present and enabled and a valid token.
            // Otherwise any showing DialogUtil.dialog is dismissed.
            if (adapter != null && adapter.isEnabled() && NetworkUtil.isTokenValid(MyApplication.getToken())) {
                // The prompt is shown only if no DialogUtil dialog is showing, so repeated checks
                // do not stack prompts.
                if (DialogUtil.dialog == null || !DialogUtil.dialog.isShowing())
                    DialogUtil.show(getContext(),
                            "提示",
                            "请关闭NFC,以便正常使用二维码乘车",
                            "去设置",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    DialogUtil.dialog.dismiss();
                                }
                            });
            } else {
                if (DialogUtil.dialog != null && DialogUtil.dialog.isShowing())
                    DialogUtil.dialog.dismiss();
            }
            // showQrPanel does nothing until loadData has run; refreshQrDisplay still asks for a
            // code.
            showQrPanel();
            refreshQrDisplay();
        } else {
            // Unsigned: the label says nothing is available and the no-pay panel is chosen.
            statusText.setText("暂无可用");
            showNoPayState();
        }
    }

    /**
     * 查询签约状态
     *
     * @return
     */
    public boolean querySignStatus() {
        // This blocking request must run off the UI thread. It returns true only for a 200 result
        // whose AgreeStatus is above 0. An empty guidUser, another code or a missing field all
        // return false.
        if (TextUtils.isEmpty(guidUser)) {
            return false;
        }
        HttpRequest.ResponseResult result = new HttpRequest(getActivity())
                .setUrl("https://qrsb.example/itps/tp/user/query/" + channelId + "/sign")
                .addParam("ChannelPay", 25)
                .addToken()
                .execute();
        if (result.getCode() == 200) {
            try {
                JSONObject obj = (JSONObject) result.getData();
                return obj.getInt("AgreeStatus") > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 记录进站状态
     */
    private void onEntryRecorded() {
        // Sets the flag once; later calls return early.
        if (entryRecorded) {
            return;
        }
        entryRecorded = true;
    }

    /**
     * These are assigned in initViews, and qrContainer in onCreateView. The panel methods switch
     * their visibility so that one state panel shows at a time.
     */
    private LinearLayout unsignedLayout;
    private LinearLayout noExtensionLayout;
    private LinearLayout noPayOrderLayout;
    private RelativeLayout qrLayout;
    private RelativeLayout selectBankLayout;
    private ImageView qrCodeImage;
    private ConstraintLayout qrContainer;
    private ImageLoader imageLoader;
    private LinearLayout emptyNetworkLayout;
    private Button reloadButton;
    private TextView statusText;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView cityText;
    private Banner banner;
    private Button goToPayButton;
    private LinearLayout contentLayout;
    private LinearLayout recordShortcut;
    private LinearLayout instructionShortcut;
    private LinearLayout rideShortcut;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // shouldHideBanner returns true in this class, so the banner is set to GONE whenever both
        // views exist.
        if (banner != null & contentLayout != null) {
            banner.setVisibility(shouldHideBanner() ? View.GONE : View.VISIBLE);
        }

        // 标记是否在前台
        visibleToUser = isVisibleToUser;

        // Before onActivityCreated, only the hint is recorded; onActivityCreated replays it.
        if (viewPending) {
            return;
        }
        if (visibleToUser) {
            // When visible: register the receiver, query the sign status, and start NFC checks
            // every refreshInterval ms, beginning immediately.
            registerQrReceiver();
            refreshPayState();
            // The hidden branch nulls both objects, so new ones are built here; a cancelled Timer
            // or TimerTask cannot be scheduled again.
            if (checkTimer == null) {
                checkTimer = new Timer();
            }
            if (checkTask == null) {
                checkTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (visibleToUser) {
                            Intent intent = new Intent();
                            intent.setAction("android.ucity.action.checkNfc");
                            getContext().sendBroadcast(intent);
                        }
                    }
                };
            }
            checkTimer.schedule(checkTask, 0, refreshInterval);
        } else {
            // 恢复屏幕亮度
            setScreenBrightness(-1);
            if (checkTimer != null) {
                checkTimer.cancel();
                checkTimer = null;
            }
            if (checkTask != null) {
                checkTask.cancel();
                checkTask = null;
            }
            if (receiverRegistered && getContext() != null) {
                getContext().unregisterReceiver(qrCodeReceiver);
                receiverRegistered = false;
                qrCodeReceiver = null;
            }
        }
    }

    /**
     * Clearing firstLoad lets showQrPanel, showNoPayState and showQrBitmap update views from then
     * on.
     */
    @Override
    public void loadData() {
        firstLoad = false;
    }

    /**
     * The null check on the static receiver means a second call registers nothing. The filter
     * covers QR refresh, gate record, user info refresh, no-effective and NFC check actions.
     */
    private void registerQrReceiver() {
        if (qrCodeReceiver == null) {
            Log.e("qrCodeBroadcastReceiver", "register");
            qrCodeReceiver = new QrCodeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.ucity.hefei.action.qrrefresh");
            filter.addAction("com.pelvovo.smartmetro.gate.record.new_message");
            filter.addAction("android.ucity.hefei.action.refreshuserinfo");
            filter.addAction("android.ucity.hefei.action.noeffective");
            filter.addAction("android.ucity.action.checkNfc");
            getContext().registerReceiver(qrCodeReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * 前台显示
     */
    private void showQrPanel() {
        // 首次加载完成前不作响应
        if (firstLoad) {
            return;
        }
        // 后台不出码
        if (!visibleToUser) {
            // A hidden page never shows a code; it falls back to the no-pay panel.
            showNoPayState();
        } else {
            // A statusCode of 0 after a successful code passes. Error codes above 999 leave the
            // panels unchanged.
            if (statusCode <= 999) {
                qrLayout.setVisibility(View.VISIBLE);
                unsignedLayout.setVisibility(View.GONE);
                noExtensionLayout.setVisibility(View.GONE);
                noPayOrderLayout.setVisibility(View.GONE);
                emptyNetworkLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                // 亮度调至最高
                setScreenBrightness(255);
            }
        }
    }

    /**
     * 后台或者停止二维码刷新，显示免密签约
     */
    private void showNoPayState() {
        // With no token, the unsigned layout shows and content is hidden. With a token but not
        // signed, the same happens. Signed with statusCode 4217 shows the no-pay-order layout and
        // content. Any other signed case shows the unsigned layout. In every case the QR layout is
        // then hidden and brightness restored.
        if (firstLoad || getContext() == null) {
            return;
        }
        qrContainer.setVisibility(View.GONE);
        if (MyApplication.prefs.getString("token", "").equals("")) {
            statusText.setText("");
            noExtensionLayout.setVisibility(View.GONE);
            unsignedLayout.setVisibility(View.VISIBLE);
            noPayOrderLayout.setVisibility(View.GONE);
            emptyNetworkLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
        } else {
            if (!signed) {
                noExtensionLayout.setVisibility(View.GONE);
                unsignedLayout.setVisibility(View.VISIBLE);
                noPayOrderLayout.setVisibility(View.GONE);
                emptyNetworkLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
            } else {
                if (statusCode == 4217) {
                    noExtensionLayout.setVisibility(View.GONE);
                    unsignedLayout.setVisibility(View.GONE);
                    noPayOrderLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    emptyNetworkLayout.setVisibility(View.GONE);
                    if (banner != null & contentLayout != null) {
                        banner.setVisibility(shouldHideBanner() ? View.GONE : View.VISIBLE);
                    }
                } else {
                    noExtensionLayout.setVisibility(View.GONE);
                    unsignedLayout.setVisibility(View.VISIBLE);
                    noPayOrderLayout.setVisibility(View.GONE);
                    emptyNetworkLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                }
            }
        }
        qrLayout.setVisibility(View.GONE);
        setScreenBrightness(-1);
    }

    /**
     * 显示网络异常界面
     */
    private void showNetworkEmpty() {
        // Only the state panels are switched; contentLayout and qrContainer keep their current
        // visibility.
        qrLayout.setVisibility(View.GONE);
        noExtensionLayout.setVisibility(View.GONE);
        unsignedLayout.setVisibility(View.GONE);
        noPayOrderLayout.setVisibility(View.GONE);
        emptyNetworkLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 设置屏幕亮度
     */
    public void setScreenBrightness(int value) {
        // -1 hands brightness back to the system. Other values are scaled from 0–255: 128 gives
        // about 0.502, and 0 or negatives are raised to 1, giving about 0.0039, so the window is
        // never set fully dark.
        if (getActivity() != null) {
            Activity activity = getActivity();
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            if (value == -1) {
                // 若为-1，则应用程序会使用当前的屏幕亮度
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            } else {
                if (value <= 0) {
                    value = 1;
                }
                lp.screenBrightness = (value / 255.0f);
            }
            window.setAttributes(lp);
        }
    }
    // 是否隐藏 Banner
    protected boolean shouldHideBanner() {
        // Protected so that subclasses can override it; here it always hides the banner.
        return true;
    }

    /**
     * Declares no methods. The listener field is only cleared in onDetach.
     */
    public interface FragmentListener {
    }

    private void initViews(View view) {

        // The host must be a MainActivity, because the toolbar is installed as its support action
        // bar with title and up button hidden.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // On API 21 and above, the status bar colour is set to alpha 0 so the layout shows
        // through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // 设置透明状态栏
            window.setStatusBarColor(Color.argb(0, 255, 255, 255));
        }

        qrCodeImage = (ImageView) view.findViewById(R.id.iv_qr_image);
        // Tapping the code asks for a new one, subject to the 5-second throttle in requestQrCode.
        qrCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestQrCode();
            }
        });
        qrLayout = (RelativeLayout) view.findViewById(R.id.layout_qr);
        unsignedLayout = (LinearLayout) view.findViewById(R.id.layout_unsigned);
        noExtensionLayout = (LinearLayout) view.findViewById(R.id.layout_no_extension);
        selectBankLayout = (RelativeLayout) view.findViewById(R.id.layout_select_bank);
        noPayOrderLayout = (LinearLayout) view.findViewById(R.id.layout_have_no_pay_order);
        goToPayButton = (Button) view.findViewById(R.id.btn_go_to_pay);
        // Hidden at start. When shown, it opens the record list with type 2 and this channel.
        goToPayButton.setVisibility(View.GONE);
        goToPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), QrMetroRecordListActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("channel", channelId);
                startActivity(intent);
            }
        });
        statusText = (TextView) view.findViewById(R.id.tv_sign_status);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        emptyNetworkLayout = (LinearLayout) view.findViewById(R.id.layout_empty_networking);
        reloadButton = (Button) view.findViewById(R.id.btn_reload);
        // Retries through refreshPayState, so the 1500 ms debounce applies to repeated taps.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPayState();
            }
        });
        recordShortcut = (LinearLayout) view.findViewById(R.id.layout_shortcut_record);
        instructionShortcut = (LinearLayout) view.findViewById(R.id.layout_shortcut_instruction);
        rideShortcut = (LinearLayout) view.findViewById(R.id.layout_shortcut_ride);
        // Each shortcut logs the same analytics event with its own index (index0, index1, index2)
        // before opening its screen.
        recordShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index0");
                Intent intent = new Intent(getContext(), QrMetroRecordListActivity.class);
                intent.putExtra("channel", channelId);
                startActivity(intent);
            }
        });
        instructionShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index1");
                Intent intent =
                        new Intent(getContext(), WebViewActivity.class)
                                .putExtra("URL", "https://metroinfo.example/static/InstructionsList.html")
                                .putExtra("title", "使用说明");
                startActivity(intent);
            }
        });
        rideShortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index2");
                Intent intent = new Intent(getContext(), QrMetroRideListActivity.class);
                intent.putExtra("channel", channelId);
                startActivity(intent);
            }
        });

        // cityText is assigned in onCreateView before initViews runs, so it is non-null here.
        cityText.setOnClickListener(view1 -> onCityClick(view1));
    }

    private void onCityClick(View view) {
        // Without a token the city label does nothing. With a cached city list, the picker opens
        // at once. Otherwise an SDK access token is obtained if missing, and then the list is
        // loaded. parseOrgList only stores the list, so the picker appears on the next tap.
        if (TextUtils.isEmpty(MyApplication.token)) {
            return;
        }
        if (CityRegistry.cities.size() != 0) {
            showCityDialog();
        } else {
            // AccessToken 空
            if (TextUtils.isEmpty(MyApplication.prefs.getString("accessToken", ""))) {
                // 获取SDK初始化(UID)
                // 初始化sdk
                // 保存accessToken
                requestAccessToken();
            } else {
                startLoadOrgs();
            }
        }
    }

    private void requestAccessToken() {
        // Fetches the UID and initialises the SDK with it. Only an HTTP 200 result with SDK code
        // 1000 continues, on the UI thread, to store the access token.
        new HttpRequest(getActivity())
                .setUrl("https://qrsb.example/itps/tp/identity/100/info")
                .addToken()
                .postAsync(new HttpRequest.RequestCallback() {

                    @Override
                    public void onSuccess(Object data) {
                        JSONObject jsonObject = (JSONObject) data;
                        try {
                            String uid = jsonObject.getString("UID");
                            RequestResultModel model = Comm.initSDK(getActivity(), "YOUR_APP_ID", uid, AppConfig.PRODUCE_CODE);
                            if (model.getHttpResponseCode() == 200 && model.getCode() == 1000) {
                                if (getActivity() != null) getActivity().runOnUiThread(() ->
                                        handleAccessToken(model));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void handleAccessToken(RequestResultModel model) {
                        String data = model.getData();
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String accessToken = jsonObject.getString("accessToken");
                                // Committed synchronously before startLoadOrgs, so the saved token
                                // is present for later taps on the city label.
                                MyApplication.prefsEditor.putString("accessToken", accessToken).commit();
                                // 继续拉取城市列表
                                startLoadOrgs();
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

    private void startLoadOrgs() {
        // User.getOrgList is called on a new thread, and its result is handed to parseOrgList on
        // the UI thread.
        new Thread(
                () -> fetchOrgList()
        ).start();

    }

    /**
     * 加载开通城市列表
     */
    private void fetchOrgList() {
        RequestResultModel model = User.getOrgList(getActivity());
        if (getActivity() != null) getActivity().runOnUiThread(
                () -> parseOrgList(model)
        );
    }

    private void parseOrgList(RequestResultModel orgModel) {
        // Org entries keep their response order except ningbo_metro, which is inserted at index 0.
        // Two fixed local entries are then appended. For example, A, ningbo_metro, B becomes
        // ningbo_metro, A, B, then the Wenzhou and Hefei entries.
        if (orgModel.getHttpResponseCode() == 200 && orgModel.getCode() == 1000) {
            String orgData = orgModel.getData();
            if (!TextUtils.isEmpty(orgData)) {
                try {
                    List<HashMap<String, Object>> cities = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(orgData);
                    JSONArray orgList = jsonObject.getJSONArray("orgList");
                    for (int i = 0; i < orgList.length(); i++) {
                        JSONObject orgObject = orgList.getJSONObject(i);
                        String orgName = orgObject.getString("orgName");
                        String orgId = orgObject.getString("orgID");
                        String userId = orgObject.getString("targetUserID");
                        String logoUrl = orgObject.getString("logo");
                        if (orgId.equals("ningbo_metro")) {
                            // 宁波地铁置顶
                            cities.add(0, CityRegistry.buildCity(orgName, 0, orgId, userId, true, R.mipmap.ic_pelvovo, logoUrl));
                        } else {
                            cities.add(CityRegistry.buildCity(orgName, 0, orgId, userId, true, R.mipmap.ic_pelvovo, logoUrl));
                        }
                    }
                    // 温州
                    cities.add(CityRegistry.buildCity("温州地铁", 0, "wenzhou_metro", "", false, R.mipmap.ic_wz_metro, ""));
                    // 合肥
                    cities.add(CityRegistry.buildCity("合肥地铁", 0, "hefei_metro", "", false, R.mipmap.ic_hf_metro, ""));
                    // Replaces the shared list only after the whole array parsed; a JSON error
                    // leaves the old list in place.
                    CityRegistry.cities = cities;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (orgModel.getCode() == 1104) {
            // 重新获取 accessToken
            requestAccessToken();
        }
    }

    /**
     * 城市Dialog
     */
    private void showCityDialog() {
        // Returns early while the picker is showing, so repeated taps do not open a second dialog.
        if (cityDialog != null && cityDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.Dialog);
        ChooseMetroAdapter adapter = new ChooseMetroAdapter(getContext(), CityRegistry.getCityList(orgId));
        View chooseMetroView = LayoutInflater.from(getContext()).inflate(R.layout.alertdialog_city, null);
        // The dialog cannot be cancelled by tapping outside; the dismiss button and item selection
        // close it. The custom content view is set after show().
        dialog.setCancelable(false);
        cityDialog = dialog.create();
        cityDialog.show();
        cityDialog.getWindow().setContentView(chooseMetroView);
        cityDialog.getWindow().setGravity(Gravity.CENTER);
        ListView listView = (ListView) chooseMetroView.findViewById(R.id.lv_city);
        TextView cancelBtn = (TextView) chooseMetroView.findViewById(R.id.btn_dismiss);
        listView.setAdapter(adapter);
        DialogUtil.resizeDialog(getActivity(), cityDialog, listView);
        listView.setOnItemClickListener((view, view1, i, l) ->
                onCitySelected(view, view1, i, l)
        );
        cancelBtn.setOnClickListener(view -> onDialogDismissClick(view));
    }

    private void onCitySelected(AdapterView adapterView, View view, int position, long id) {
        // If the chosen orgId equals the saved default, nothing is replaced and the dialog only
        // closes. Otherwise each branch commits the new default just before swapping fragments.
        String Guid = MyApplication.prefs.getString("Guid", "");
        // title and orgId are passed on to newInstance in that order, matching the
        // paramName/paramOrgId slots.
        String title = CityRegistry.cities.get(position).get("title").toString();
        String orgId = CityRegistry.cities.get(position).get("orgId").toString();
        String userId = CityRegistry.cities.get(position).get("userId").toString();
        if (!MyApplication.prefs.getString("metro_area_defaults", "").equals(orgId)) {
            // 宁波地铁
            if (orgId.equals("ningbo_metro")) {
                MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                // 加载宁波乘车码
                ((MainActivity) getActivity()).replaceQrFragment(QrCodePayFragment.newInstance(title, orgId, userId));
            } else if (orgId.equals("wenzhou_metro")) {
                // 跳转APP内温州地铁绑定或者是显示温州二维码
                if (TextUtils.isEmpty(Guid) || TextUtils.isEmpty(MyApplication.prefs.getString(("WZ_RelationId" + Guid), null))) {
                    // 跳转绑定温州页面
                    getActivity().startActivityForResult(MineFragment.createEmpowerIntent(getContext(), ChannelType.温州地铁), 16335);
                } else {
                    // 加载温州乘车码
                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(WenZhouQrCodePayFragment.newInstance(title, orgId, userId));
                }
            } else if (orgId.equals("hefei_metro")) {
                // Reselecting Hefei replaces this page with a new instance of this class.
                MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                ((MainActivity) getActivity()).replaceQrFragment(newInstance(title, orgId, userId));
            } else {
                // 其它互通城市
                if (TextUtils.isEmpty(userId)) {
                    // 获取城市公告
                    new Thread(
                            () -> fetchAnnouncement(orgId, title, userId)
                    ).start();
                } else {
                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(InterflowFragment.newInstance(title, orgId, userId));
                }
            }
        }
        // Runs on every path, including when the selection equals the current default.
        cityDialog.dismiss();
    }

    private void fetchAnnouncement(String orgId, String title, String userId) {
        // A blocking SDK call on a worker thread; the result is handled on the UI thread.
        RequestResultModel model = User.getOrgAnnouncement(getActivity(), orgId);
        if (getActivity() != null) getActivity().runOnUiThread(
                () -> onAnnouncementLoaded(model, orgId, title, userId)
        );
    }

    private void onAnnouncementLoaded(RequestResultModel orgModel, String orgId, String title, String userId) {
        // An empty announcement saves the default and switches fragments. A non-empty one opens
        // the terms screen with request code 17335. A failed result does nothing.
        if (orgModel.getHttpResponseCode() == 200 && orgModel.getCode() == 1000) {
            try {
                JSONObject jsonObject = new JSONObject(orgModel.getData());
                String announcement = jsonObject.getString("announcement");
                if (TextUtils.isEmpty(announcement)) {
                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(InterflowFragment.newInstance(title, orgId, userId));
                } else {
                    Intent intent = QrCodePayFragment.buildTermsIntent(getActivity(), orgId, userId, title, announcement);
                    // 跳转公告页面
                    getActivity().startActivityForResult(intent, 17335);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void onDialogDismissClick(View view) {
        cityDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void showQrBitmap(String qrString) {
        // Skipped before loadData or after detach, so a late async response cannot touch views
        // that are not ready.
        if (firstLoad || getContext() == null) {
            return;
        }

        // Recording the time here makes the 5-second throttle count from when a code was
        // displayed, not from when it was requested.
        lastQrTime = new Date().getTime();
        qrContainer.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.VISIBLE);
        unsignedLayout.setVisibility(View.GONE);
        if (isAdded()) {
            // An empty content string falls back to a fixed link. The bitmap is 210 dp square,
            // converted to pixels for this screen.
            String content = TextUtils.isEmpty(qrString) ? "https://www.qrmetro.example/" : qrString;
            Bitmap bitmap = QrCodeUtil3.createQrCode(content,
                    Util.convertDpToPixel(210, getContext()),
                    Util.convertDpToPixel(210, getContext()));
            qrCodeImage.setImageBitmap(bitmap);
        }
    }

    private void requestQrCode() {
        // 距上次出码不足5秒不再请求
        if (new Date().getTime() - lastQrTime < 5000) {
            return;
        }
        new HttpRequest(getContext())
                .setUrl("https://qrsb.example/itps/tp/qr/" + channelId + "/qrcode")
                .addToken()
                .addParam("GuidUser", guidUser)
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Only the first entry of ListQRCodeDetail is drawn. An empty array or a
                        // null result leaves the current display unchanged.
                        if (getActivity() != null && result != null) {
                            try {
                                JSONObject obj = (JSONObject) result;
                                JSONArray arr = obj.getJSONArray("ListQRCodeDetail");
                                if (arr.length() > 0) {
                                    JSONObject data = arr.getJSONObject(0);
                                    String content = data.getString("Content");
                                    getActivity().runOnUiThread(() -> showQrContent(content));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    private void showQrContent(String qrString) {
                        // Clearing statusCode lets showQrPanel act again and lets refreshQrDisplay
                        // request again when unsigned.
                        statusCode = 0;
                        showQrBitmap(qrString);
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> handleCode(code));
                        }
                    }

                    private void handleCode(int code) {
                        // statusCode is set here and reset by a later successful code. Values
                        // above 999 keep showQrPanel silent, and, when unsigned, stop
                        // refreshQrDisplay from requesting.
                        statusCode = code;
                        // 4216 and 4217 both go to showNoPayState, which itself treats 4217
                        // differently. Every other code shows the network error panel.
                        if (code == 4216) {
                            showNoPayState();
                        } else if (code == 4217) {
                            showNoPayState();
                        } else {
                            // 网络异常界面
                            showNetworkEmpty();
                        }
                    }
                });
    }

    /**
     * 统一刷码入口，检查状态
     */
    private void refreshQrDisplay() {
        // 页面销毁不处理
        if (getContext() == null) {
            // getContext() is null once detached, and then the refresh is dropped.
            return;
        }
        //未绑定,请开通免密
        if (TextUtils.isEmpty(guidUser)) {
            showNoPayState();
            return;
        }
        // 未签约且请求返回错误码
        if (!signed && statusCode > 999) {
            showNoPayState();
            return;
        }
        requestQrCode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener is never assigned in this class, so nulling it only resets the field.
        listener = null;
    }

    @Override
    public void onDestroy() {
        // Released before the timers are cancelled; imageLoader is created in onCreateView.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
        // Both timers and tasks are cancelled and nulled so no broadcast fires after destruction.
        // The receiver is removed only if this instance registered it.
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (receiverRegistered && getContext() != null) {
            getContext().unregisterReceiver(qrCodeReceiver);
            receiverRegistered = false;
            qrCodeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Banner auto-scrolling is tied to onStart and onStop, so it pauses while the fragment is
        // not started.
        if (banner != null) {
            banner.startAutoPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (banner != null) {
            banner.stopAutoPlay();
        }
    }

    /**
     * 刷新二维码广播类
     */
    public class QrCodeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is tested in its own if; an intent carries one action, so at most one
            // branch runs.
            Log.e("utag_action", intent.getAction());
            if (intent.getAction().equals("android.ucity.hefei.action.qrrefresh")) {
                // 已签约并且已经登录时才刷码
                if (signed && !"".equals(MyApplication.prefs.getString("token", ""))) {
                    refreshQrDisplay();
                }
            }
            if (intent.getAction().equals("com.pelvovo.smartmetro.gate.record.new_message")) {
                String title = intent.getStringExtra("title");
                // Only a gate message titled with the entry-success text marks an entry.
                if ("成功进站".equals(title)) {
                    onEntryRecorded();
                }
            }

            if (intent.getAction().equals("android.ucity.hefei.action.refreshuserinfo")) {
                onEntryRecorded();
            }

            if (intent.getAction().equals("android.ucity.hefei.action.noeffective")) {
                // Calls requestQrCode directly, bypassing the relation and sign checks in
                // refreshQrDisplay, though the 5-second throttle still applies.
                requestQrCode();
            }

            if (intent.getAction().equals("android.ucity.action.checkNfc")) {
                checkNfcState();
            }
        }
    }

    private void checkNfcState() {
        // Repeats the NFC prompt logic of updateSignUi for the timer path. It stops early without
        // a token, once detached, when unsigned or when the page is hidden.
        if (TextUtils.isEmpty(MyApplication.token)) return;

        if (getContext() == null || !signed || !visibleToUser) {
            return;
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        // Shows the prompt when an NFC adapter is present and enabled and the saved token is
        // valid; otherwise any prompt still showing is dismissed.
        if (adapter != null && adapter.isEnabled() && NetworkUtil.isTokenValid(MyApplication.getToken())) {
            if (DialogUtil.dialog == null || !DialogUtil.dialog.isShowing())
                DialogUtil.show(getContext(),
                        "提示",
                        "请关闭NFC,以便正常使用二维码乘车",
                        "去设置",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                DialogUtil.dialog.dismiss();
                            }
                        });
        } else {
            if (DialogUtil.dialog != null && DialogUtil.dialog.isShowing())
                DialogUtil.dialog.dismiss();
        }
    }

}
