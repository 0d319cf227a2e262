/*
 * Drives a QR-code transit payment page that picks one of several layouts from the login token,
 * stored user status, bound-card flag and the "electronicsingle" preference: register, no
 * extension, unpaid order, electronic single ticket, network error, or the live QR code. Most
 * checks post to a backend and redraw from runOnUiThread callbacks, which skip their work once the
 * fragment has no activity. QR codes arrive in batches, cached with a server-minus-local time
 * offset, and the first unexpired one is drawn; a new batch is requested when three or fewer
 * remain or a noeffective broadcast arrives. Two timers feed a shared static broadcast receiver:
 * one sends a refresh action every 18 seconds, the other an NFC check every five seconds while
 * visible. A toolbar chooser loads the city list through the Comm and User SDK classes and asks
 * MainActivity to replace this fragment.
 */
package com.pelvovo.smartmetro.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelvovo.smartmetro.Adapter.ChooseMetroAdapter;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Service.GateRecordService;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.Util.CityRegistry;
import com.pelvovo.smartmetro.Util.DialogUtil;
import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.Util.qrcode.QrCodeEncoder;
import com.pelvovo.smartmetro.activity.BankCardBindNextActivity;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.TermsServiceActivity;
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
import com.pelvovo.smartmetro.customview.HelpPopupWindow;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.net.ResponseChecker;
import com.ucitychina.iafc.intercon.Comm;
import com.ucitychina.iafc.intercon.Model.RequestResultModel;
import com.ucitychina.iafc.intercon.User;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Lifecycle order matters: onCreate reads the arguments, onCreateView builds the view and timers
 * but leaves most views unbound, and loadData, an override from BasePageFragment, binds them
 * through initViews. Until loadData runs, isPageReady stays true and the layout methods return
 * early. setUserVisibleHint is ignored only until onCreateView clears isPendingInit.
 */
public class QrCodePayFragment extends BasePageFragment {

    /**
     * Static, so every instance shares it. The last instance to receive setUserVisibleHint decides
     * its value, and updatePayView, onResume and both NFC check tasks read it.
     */
    public static boolean isVisibleToUser = false; //当前fragment可见性
    /**
     * There is one receiver for all instances. It is registered only while the field is null and
     * is cleared again when the page is hidden or destroyed, so at most one registration exists at
     * a time.
     */
    private static QrCodeBroadcastReceiver qrReceiver = null;
    /**
     * Time in milliseconds of the last qrrefresh broadcast the receiver acted on. It is static, so
     * the one-second gap applies across instances.
     */
    private static long lastReceiveTime = 0;
    /**
     * Time in milliseconds of the last requestQrCode call, including calls that were dropped. It
     * is static, so the gap spans instances.
     */
    private static long lastBuildTime = 0;
    private ConstraintLayout qrContainer;
    private Toolbar toolbar;
    /**
     * Filled from the arguments in onCreate. orgId is passed to CityRegistry.buildCityList when
     * the city chooser opens.
     */
    private String pageName = ""; //当前城市名称
    private String orgId = ""; //当前城市orgId
    private String userId = ""; //当前城市UserId
    private OnFragmentInteractionListener mListener;
    private View rootView;
    private LinearLayout layoutElectronicSingle;
    private ImageView ivQrCode, ivRedDot, ivMenu; //二维码 小红点 菜单
    private RelativeLayout layoutQrCode;
    private LinearLayout layoutRegister, layoutNoOrder, layoutNoNetwork, layoutPayArea, layoutNoExtension,
            layoutTripFill, layoutRecord, layoutRide;
    /**
     * Read from MyApplication when the object is built, read again in onCreateView and
     * loadUserProfile, and overwritten by each profile response. It gates qrrefresh handling,
     * loadBindCardInfo, onSelectBankClick and checkNfcState.
     */
    private boolean hasBindCard = MyApplication.isBindCard(); //是否绑卡
    /**
     * Stays true until onCreateView has run. A visibility hint that arrives before the view exists
     * only records the static flag and returns.
     */
    private boolean isPendingInit = true;
    /**
     * Set only by the instance whose registerQrReceiver call actually registered the shared
     * receiver. onDestroy and the hidden branch of setUserVisibleHint unregister only when it is
     * true.
     */
    private boolean isReceiverRegistered = false;
    private boolean isRefreshing = false;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private Button btnAction, btnReload, btnGoToPay, btnGoPurchase;
    private TextView tvStatus, tvTitle, tvCityName;
    private RelativeLayout layoutSelectBank;
    private Banner banner;
    /**
     * While this is true, initViews has not run and tvStatus and the layouts are still null.
     * updatePayView, showUserState and showQrCode return early until loadData sets it to false.
     */
    private boolean isPageReady = true;
    /**
     * Filled by showBanner with the items from Util.toList. onBannerClick indexes it by banner
     * position, and refreshPage reloads the banner only while it is empty.
     */
    private ArrayList bannerList = new ArrayList();

    /**
     * Scheduled once in onCreateView with qrRefreshTask and cancelled in onDestroy. A cancelled
     * Timer cannot take new tasks.
     */
    private Timer qrTimer = new Timer();
    /**
     * Bound to the Looper of the thread that constructs the fragment. QrRefreshTask posts to it,
     * so the broadcast is sent from that thread rather than from the timer thread.
     */
    private Handler handler = new Handler();
    private QrRefreshTask qrRefreshTask = new QrRefreshTask();
    /**
     * Blocks overlapping loadUserProfile calls. It is cleared 1500 ms after a call starts, or
     * earlier when the profile request fails.
     */
    private boolean isLoadingProfile = false;
    private boolean isLoadingBindInfo = false;
    /**
     * Set true when the server reports an unpaid single-ticket order, or when the unpaid
     * single-ticket branch of showUserState runs. onGoToPayClick adds the isElectronic extra only
     * while it is true.
     */
    private boolean hasPendingOrder = false;

    private HelpPopupWindow cityPopup;
    private AlertDialog cityDialog = null;
    private boolean isNeedRefresh = true;
    /**
     * Remembers the mode of the last refreshQrCode call, single ticket or normal. A noeffective
     * broadcast then rebuilds the same kind of code.
     */
    private boolean isSingleTicket = false;
    //NFC检查间隔
    private int qrCheckIntervalMs = 5000;

    public QrCodePayFragment() {
    }

    /**
     * The three keys written here must match the ones onCreate reads, including the lowercase
     * "paramuserId".
     */
    public static QrCodePayFragment newInstance(String param1, String param2, String param3) {
        QrCodePayFragment fragment = new QrCodePayFragment();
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
        // getArguments returns null unless a Bundle was set, so the fragment must be created
        // through newInstance. Any of the three strings can still be null if the caller passed
        // null.
        pageName = getArguments().getString("paramName");
        orgId = getArguments().getString("paramOrgId");
        userId = getArguments().getString("paramuserId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(com.pelvovo.smartmetro.R.layout.fragment_qr_code_pay,
                container,
                false);
        {
            btnAction = rootView.findViewById(2131296368);
            // Uses the same three-step routing as onDialogGoOpen: login when there is no token,
            // the extension flow when it is not open, otherwise the bank-card binding screen.
            btnAction.setOnClickListener((view) -> {
                if (TextUtils.isEmpty(MyApplication.token)) {
                    MyApplication.startLogin(getContext(), 428);
                } else if (!NetworkUtil.isExtensionOpened(MyApplication.getUserStatus())) {
                    MyApplication.openExtension(getContext());
                } else {
                    startActivity(new Intent(getActivity(), BankCardBindNextActivity.class));
                }
            });
        }
        // The field initializer ran when the object was built, so the stored flag is read again
        // now that the view is being created.
        this.hasBindCard = MyApplication.isBindCard();
        // From here on, setUserVisibleHint registers the receiver and starts the NFC timer. The
        // layouts themselves stay unbound until loadData runs initViews.
        isPendingInit = false;


        qrContainer = rootView.findViewById(2131296650);

        //创建一个LinearInterpolator
        LinearInterpolator lin = new LinearInterpolator();
        ImageView fade1 = rootView.findViewById(2131296336);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.animation01);
        //设置差值器
        animation.setInterpolator(lin);
        fade1.startAnimation(animation);
        ImageView fade2 = rootView.findViewById(2131296337);
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.animation02);
        animation2.setInterpolator(lin);
        fade2.startAnimation(animation2);

        //banner
        {
            banner = rootView.findViewById(2131296347);
            //设置样式
            banner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
            //设置动画效果
            banner.setBannerAnimation(Transformer.Default);
            //是否自动轮播
            banner.isAutoPlay(true);
            //设置轮播时间
            banner.setDelayTime(5000);
            //设置指示器位置
            banner.setIndicatorGravity(BannerConfig.CENTER);
            //初始化图片加载器
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getContext());
            imageLoader.init(configuration);
            // Prefetches the banner JSON into MyApplication.cache under "qrcode_banner". The call
            // is asynchronous, so loadBanner in initViews may still find the cache empty and start
            // its own request. Errors are ignored here.
            HttpRequest httpRequest = new HttpRequest(getContext(),
                    "https://app.transit.example/qrcode_banner.json",
                    new HttpRequest.RequestCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            JSONArray jsonArray = (JSONArray) data;
                            MyApplication.cache.putJsonArray("qrcode_banner", jsonArray);
                        }

                        @Override
                        public void onError(int errorCode, String data) {

                        }
                    });
            httpRequest.doGet();
        }
        cityPopup = new HelpPopupWindow(getActivity());
        // Delay 0 and period 18000 ms: the first refresh broadcast goes out right away, then one
        // every 18 seconds until onDestroy cancels the timer.
        qrTimer.schedule(qrRefreshTask, 0, 18000);

        // onResume writes to these two views, so they are bound here with the root view instead of
        // in initViews.
        tvTitle = rootView.findViewById(R.id.tv_title);
        tvCityName = rootView.findViewById(R.id.tv_city_name);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag reflects the last visibility hint of any instance, so a hidden page
        // skips the profile reload on resume.
        if (isVisibleToUser) {
            loadUserProfile();
        }
        // startService can throw IllegalStateException when the app may not start a background
        // service. It is caught so that resuming the page does not crash.
        try {
            Intent intent = new Intent(getContext(), GateRecordService.class);
            if (getActivity() != null) {
                getActivity().startService(intent);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // With no stored token, the city label is blank with no drop-down arrow and the title
        // shows the generic text. With a stored token, the city name and arrow appear.
        tvCityName.setCompoundDrawablesWithIntrinsicBounds(null, null, "".equals(MyApplication.preferences.getString("token", "")) ? null : getContext().getResources().getDrawable(R.mipmap.tv_city_down), null);
        tvCityName.setText("".equals(MyApplication.preferences.getString("token", "")) ? "" : "宁波市");
        tvTitle.setText("".equals(MyApplication.preferences.getString("token", "")) ? "乘车二维码" : "宁波乘车码");

    }

    @Override
    public void onPause() {
        Log.e("qecodelifesytle", " onPause");
        // Each pause broadcasts the gate-record cancel action with a delay extra of 20 * 1000 =
        // 20000.
        Intent intent = new Intent();
        intent.setAction("com.pelvovo.smartmetro.gate_record.cancel");
        intent.putExtra("delay", 20 * 1000);
        getActivity().sendBroadcast(intent);
        super.onPause();
    }

    public void refreshOnShow() {
        // This refreshes only after loadData has bound the views, that is once isPageReady is
        // false.
        if (!isPageReady) {
            refreshPage();
        }
    }

    //刷新页面控件
    public void refreshPage() {
        // getContext is null after the fragment is detached, and nothing is refreshed then.
        if (getContext() == null) {
            return;
        }
        if (bannerList.size() == 0) {
            loadBanner();
        }
        loadUserProfile();
    }

    private void loadUserProfile() {
        // Only one profile load runs at a time. For example, onResume and setUserVisibleHint
        // firing together start a single request; the guard lifts after 1500 ms or on failure.
        if (isLoadingProfile) {
            return;
        }
        isLoadingProfile = true;
        // A fresh Handler on the calling thread's Looper, so the delayed reset runs on that same
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                isLoadingProfile = false;
            }
        }, 1500);

        // Without a token there is no profile to fetch, so only the register layout is shown.
        if (TextUtils.isEmpty(MyApplication.token)) {
            showUserState();
            return;
        }
        // Draws from the locally stored bind flag first, so the page reacts before the network
        // answers. The response below then redraws it.
        hasBindCard = MyApplication.isBindCard();
        if (hasBindCard) {
            updatePayView();
        } else {
            showUserState();
        }
        // On success, the full response is cached as "user_info_data", and BindCard, Guid and
        // Extension are written to preferences before the layout is chosen.
        new HttpRequest(getActivity())
                .setUrl("https://user-api.transit.example/ucity/user/person/profile")
                .addUserToken()
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            JSONObject response = (JSONObject) data;
                            try {
                                MyApplication.cache.putJsonObject("user_info_data", response);
                                hasBindCard = response.getBoolean("BindCard");
                                MyApplication.editor.putBoolean("BindCard", hasBindCard)
                                        .putString("Guid", response.getString("Guid")).commit();
                                int extension = response.getInt("Extension");
                                MyApplication.editor
                                        .putInt("Extension", extension).commit();
                                Boolean IsEnableElectronSwitch = MyApplication.preferences.getBoolean("electronicsingle", false);
                                // With neither a bound card nor the electronic single-ticket
                                // preference there is nothing to pay with, so the state layouts
                                // are shown. Otherwise NFC is checked and the pay view drawn.
                                if (!hasBindCard && !IsEnableElectronSwitch) {
                                    showUserState();
                                } else {
                                    if (getContext() == null) {
                                        return; // the page was replaced while the profile loaded
                                    }
                                    // getDefaultAdapter returns null on devices without NFC. The
                                    // prompt to switch NFC off appears only when NFC is enabled
                                    // and the user status counts as paid.
                                    NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(getContext());
                                    if (defaultAdapter != null && defaultAdapter.isEnabled()
                                            && NetworkUtil.isOrderPaid(MyApplication.getUserStatus())) {
                                        // DialogUtil.dialog is static, so the prompt is not
                                        // shown again while one is already on screen, from here or
                                        // from checkNfcState.
                                        if (DialogUtil.dialog == null || !DialogUtil.dialog.isShowing()) {
                                            DialogUtil.show(getContext(), "提示", "请关闭NFC,以便正常使用二维码乘车",
                                                    "去设置", v -> {
                                                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                                        DialogUtil.dialog.dismiss();
                                                    });
                                        }
                                    } else if (DialogUtil.dialog != null && DialogUtil.dialog.isShowing()) {
                                        DialogUtil.dialog.dismiss();
                                    }

                                    updatePayView();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        });

                    }

                    @Override
                    public void onError(int errorCode, String data) {
                        // Clearing isLoadingProfile lets the reload button retry at once.
                        // countRemainingQrCodes also draws the first valid cached code, so the
                        // error layout replaces the page only when none is left.
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            MyApplication.showToast("数据请求失败,请检查网络");
                            Log.e("onError", "https://user-api.transit.example/ucity/user/person/profile" + " data: " + data);
                            isLoadingProfile = false;
                            if (countRemainingQrCodes() == 0) {
                                showErrorState();
                            }
                        });
                    }
                });
    }

    /**
     * Refetches the profile without first redrawing local state. The receiver calls it after a
     * successful gate entry and on a refreshuserinfo action. isLoadingBindInfo is checked and set
     * before the request is sent.
     */
    private void refreshUserProfile() {
        if (isLoadingBindInfo) {
            return;
        }
        isLoadingBindInfo = true;
        new HttpRequest(getActivity())
                .setUrl("https://user-api.transit.example/ucity/user/person/profile")
                .addUserToken()
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            JSONObject response = (JSONObject) data;
                            try {
                                MyApplication.cache.putJsonObject("user_info_data", response);
                                hasBindCard = response.getBoolean("BindCard");
                                MyApplication.editor.putBoolean("BindCard", hasBindCard).commit();
                                int extension = response.getInt("Extension");
                                MyApplication.editor.putInt("Extension", extension)
                                        .putString("Guid", response.getString("Guid")).commit();
                                updatePayView();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            Log.e("onError", "https://user-api.transit.example/ucity/user/person/profile" + " data: " + data);
                            isLoadingProfile = false;
                        });
                    }
                });
    }

    /**
     * Driven by the parent pager. Becoming visible registers the receiver, reloads the profile and
     * starts the NFC check timer. Becoming hidden restores system brightness, stops that timer and
     * unregisters the receiver.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Banner visibility is updated before the isPendingInit guard, using the layout
        // measurements from the last pass; a page removed by a city switch has none.
        if (banner != null & layoutPayArea != null && getContext() != null) {
            banner.setVisibility(!isBannerCovered() ? View.VISIBLE : View.GONE);
        }

        // Written to the static field before the isPendingInit guard, so even an early hint is
        // recorded for every instance.
        this.isVisibleToUser = isVisibleToUser;
        //视图创建前忽略可见性判断
        if (isPendingInit) {
            return;
        }
        if (isVisibleToUser) {
            registerQrReceiver();
            loadUserProfile();
            // A cancelled Timer or TimerTask cannot be scheduled again. The hidden branch nulls
            // both, and they are rebuilt here on the next show.
            if (nfcTimer == null) {
                nfcTimer = new Timer();
            }
            if (nfcCheckTask == null) {
                nfcCheckTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (QrCodePayFragment.isVisibleToUser) {
                            Intent intent = new Intent();
                            intent.setAction("android.ucity.action.checkNfc");
                            getContext().sendBroadcast(intent);
                        }
                    }
                };
            }
            nfcTimer.schedule(nfcCheckTask, 0, qrCheckIntervalMs);
        } else {
            // -1 hands screen brightness back to the system setting after the QR page forced it to
            // full.
            setScreenBrightness(-1);
            if (this.nfcTimer != null) {
                this.nfcTimer.cancel();
                this.nfcTimer = null;
            }
            if (this.nfcCheckTask != null) {
                this.nfcCheckTask.cancel();
                this.nfcCheckTask = null;
            }
            if (isReceiverRegistered && getContext() != null) {
                getContext().unregisterReceiver(qrReceiver);
                isReceiverRegistered = false;
                qrReceiver = null;
            }
        }
    }

    /**
     * Binds the views and registers the receiver. The layout-switching methods stay inert until
     * this has run.
     */
    @Override
    public void loadData() {
        isPageReady = false;
        initViews(rootView);
        registerQrReceiver();
    }

    /**
     * Shows the bank name, card type and last digits of the master card, or of the first card that
     * has no IsMaster field. Does nothing without a token or a bound card.
     */
    private void loadBindCardInfo() {
        String token = MyApplication.preferences.getString("token", "");
        if (token.equals("") || !hasBindCard) {
            return;
        }
        RequestParams params = ResponseChecker.ucityParams("https://user-api.transit.example/ucity/user/bind/card/detail");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String data) {
                Log.e("onSuccess", params.getUri() + "\n" + data);
                // Only a response that ResponseChecker.checkResponse accepts is parsed.
                if (ResponseChecker.checkResponse(data, getContext())) {
                    try {
                        JSONObject resultObject = new JSONObject(data);
                        JSONArray data1 = resultObject.getJSONObject("Data").getJSONArray("Items");
                        // An empty Items array leaves tvStatus as it was.
                        if (data1.length() == 0) {
                            return;
                        }
                        // Cards with IsMaster false are skipped. The loop stops at the first card
                        // that is the master or has no IsMaster field at all; if there is no such
                        // card, the text is unchanged.
                        for (int i = 0; i < data1.length(); i++) {
                            JSONObject obj = data1.getJSONObject(i);
                            if (obj.has("IsMaster")) {
                                if (obj.getBoolean("IsMaster")) {
                                    String cardCode = obj.getString("EndCardCode");
                                    String bankName = obj.getString("BankName");
                                    int cardType = obj.getInt("CardType");
                                    // Keeps the last four characters once the code has five or
                                    // more. For example, "6222021234" becomes "1234" and "12345"
                                    // becomes "2345", while a four-character code is shown whole.
                                    cardCode = (cardCode.length() >= 5) ? cardCode.substring(cardCode.length() - 4, cardCode.length()) : cardCode;
                                    tvStatus.setText(bankName + " " + CardTypeHelper.getName(cardType) + " (尾号 " + cardCode + ")");
                                    break;
                                }
                            } else {
                                //绑定了一张卡，没有设置主卡时
                                String cardCode = obj.getString("EndCardCode");
                                String bankName = obj.getString("BankName");
                                int cardType = obj.getInt("CardType");
                                cardCode = (cardCode.length() >= 5) ? cardCode.substring(cardCode.length() - 4, cardCode.length()) : cardCode;
                                tvStatus.setText(bankName + " " + CardTypeHelper.getName(cardType) + " (尾号 " + cardCode + ")");
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyApplication.showToast("数据请求失败,请检查网络");
                Log.e("onError", "https://user-api.transit.example/ucity/user/bind/card/detail" + " data: " + ex.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void registerQrReceiver() {
        // The receiver is static, so only the first caller registers it. A second instance finds
        // it non-null and leaves its own isReceiverRegistered false.
        if (qrReceiver == null) {
            Log.e("qrCodeBroadcastReceiver", "register");
            qrReceiver = new QrCodeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.ucity.action.qrrefresh");
            filter.addAction("com.pelvovo.smartmetro.gate.record.new_message");
            filter.addAction("android.ucity.action.refreshuserinfo");
            filter.addAction("android.ucity.action.noeffective");
            filter.addAction("android.ucity.action.checkNfc");
            // Registered with the fragment's context, which must not be null here. It handles the
            // refresh, gate-message, user-info, noeffective and NFC check actions.
            getContext().registerReceiver(qrReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    //检查用户是否满足基本的乘车条件，并显示给用户
    private void updatePayView() {
        // Chooses between the card QR flow and the electronic single-ticket flow. The isPageReady
        // guard keeps it from touching unbound views.
        if (isPageReady) {
            return;
        }
        // A hidden page shows the state layouts instead, which also returns brightness to the
        // system value.
        if (!isVisibleToUser) {
            showUserState();
            return;
        }
        // Single-ticket flow: an unpaid status shows the purchase text and the state layouts.
        // Otherwise the coupon contains endpoint decides between the ticket QR layout, followed by
        // checkCouponAuth, and the purchase layout.
        boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
        if (isBrushableSingle) {
            if (!NetworkUtil.isOrderPaid(MyApplication.getUserStatus())) {
                tvStatus.setText("宁波地铁电子单程票");
                showUserState();
                return;
            }
            HttpRequest httpRequest = new HttpRequest(getActivity())
                    .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/contains")
                    .addToken();
            httpRequest.getAsync(new HttpRequest.RequestCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        JSONObject response = (JSONObject) data;
                        try {
                            boolean contianFlag = response.getBoolean("ContainsFlag");
                            if (contianFlag) {
                                // The Memo field is shown in tvStatus as the ticket number.
                                layoutElectronicSingle.setVisibility(View.GONE);
                                layoutQrCode.setVisibility(View.VISIBLE);
                                String virtualCardNo = response.getString("Memo");
                                tvStatus.setText(virtualCardNo);
                                // 校验电子单程票是否有效
                                checkCouponAuth();
                            } else {
                                tvStatus.setText("宁波地铁电子单程票");
                                layoutElectronicSingle.setVisibility(View.VISIBLE);
                                layoutQrCode.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String data) {
                    // If the coupon query fails, the QR layout is shown at full brightness instead
                    // of an error page.
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        showCouponLayout();
                    });
                }

                private void showCouponLayout() {
                    layoutQrCode.setVisibility(View.VISIBLE);
                    layoutRegister.setVisibility(View.GONE);
                    layoutNoExtension.setVisibility(View.GONE);
                    layoutNoOrder.setVisibility(View.GONE);
                    layoutElectronicSingle.setVisibility(View.GONE);
                    layoutNoNetwork.setVisibility(View.GONE);
                    layoutPayArea.setVisibility(View.VISIBLE);
                    setScreenBrightness(255);
                }
            });
            {
                layoutRegister.setVisibility(View.GONE);
                layoutNoExtension.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.VISIBLE);
            }
        } else {
            // Card flow: loadBindCardInfo fills the card label asynchronously. Meanwhile the QR
            // layout is shown at full brightness and a code is drawn from the cached batch or
            // requested.
            loadBindCardInfo();
            layoutQrCode.setVisibility(View.VISIBLE);
            layoutRegister.setVisibility(View.GONE);
            layoutNoExtension.setVisibility(View.GONE);
            layoutNoOrder.setVisibility(View.GONE);
            layoutElectronicSingle.setVisibility(View.GONE);
            layoutNoNetwork.setVisibility(View.GONE);
            layoutPayArea.setVisibility(View.VISIBLE);
            setScreenBrightness(255);
            refreshQrCode(false);
        }

    }

    /**
     * Asks whether the user holds a valid single ticket. AuthFlag true draws a single-ticket code
     * through refreshQrCode(true); false hands over to checkOrderList.
     */
    private void checkCouponAuth() {
        HttpRequest httpRequest = new HttpRequest(getActivity())
                .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/qrcode/authentication")
                .addToken();

        httpRequest.getAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    JSONObject response = (JSONObject) data;
                    try {
                        boolean authFlag = response.getBoolean("AuthFlag");
                        if (!authFlag) {   //没有有效的单程票，去检查订单列表
                            checkOrderList();
                            return;
                        } else {   //获取有效单程票成功
                            layoutElectronicSingle.setVisibility(View.GONE);
                            layoutQrCode.setVisibility(View.VISIBLE);
                            refreshQrCode(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String data) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    showCouponLayout();
                });
            }

            private void showCouponLayout() {
                layoutQrCode.setVisibility(View.VISIBLE);
                layoutRegister.setVisibility(View.GONE);
                layoutNoExtension.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutElectronicSingle.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.VISIBLE);
                setScreenBrightness(255);
            }
        });
    }

    /**
     * Asks for at most one order (index 1, count 1) with the given status and coupon type filters,
     * to learn whether an unpaid single-ticket order exists.
     */
    private void checkOrderList() {
        HttpRequest httpRequest = new HttpRequest(getActivity())
                .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/orderlist")
                .addToken()
                .addParam("index", 1)
                .addParam("count", 1)
                .addParam("Status ", 280)
                .addParam("CouponType", 2);

        httpRequest.getAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    JSONArray response = (JSONArray) data;
                    // Any returned order sets hasPendingOrder, so the pay button then passes the
                    // isElectronic extra. The no-order layout is shown in both cases.
                    if (response.length() > 0) {
                        hasPendingOrder = true;
                    } else {
                        hasPendingOrder = false;
                    }
                    layoutNoOrder.setVisibility(View.VISIBLE);
                    layoutQrCode.setVisibility(View.GONE);
                    layoutRegister.setVisibility(View.GONE);
                    layoutNoExtension.setVisibility(View.GONE);
                    layoutElectronicSingle.setVisibility(View.GONE);
                    layoutNoNetwork.setVisibility(View.GONE);
                    layoutPayArea.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onError(int errorCode, String data) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    showCouponLayout();
                });
            }

            private void showCouponLayout() {
                layoutQrCode.setVisibility(View.VISIBLE);
                layoutRegister.setVisibility(View.GONE);
                layoutNoExtension.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutElectronicSingle.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.VISIBLE);
                setScreenBrightness(255);
            }
        });
    }

    private void showUserState() {
        if (isPageReady || getContext() == null) {
            return;
        }

        // Default label for the action button; the no-token branch replaces it with the
        // register/login text.
        btnAction.setText("立即开启");

        // Branches are tried in order: no token, extension not open, no bound card, unpaid order,
        // and finally all checks passed. Each branch has a single-ticket variant that asks the
        // coupon contains endpoint before choosing its layout.
        if (MyApplication.preferences.getString("token", "").equals("")) {
            tvStatus.setText("");

            layoutNoExtension.setVisibility(View.GONE);
            layoutRegister.setVisibility(View.VISIBLE);
            layoutNoOrder.setVisibility(View.GONE);
            layoutElectronicSingle.setVisibility(View.GONE);
            layoutNoNetwork.setVisibility(View.GONE);
            layoutPayArea.setVisibility(View.GONE);
            btnAction.setText("注册/登录");
        } else if (!NetworkUtil.isExtensionOpened(MyApplication.getUserStatus())) {
            boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
            if (isBrushableSingle) {
                HttpRequest httpRequest = new HttpRequest(getActivity())
                        .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/contains")
                        .addToken();
                httpRequest.getAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            JSONObject response = (JSONObject) data;
                            try {
                                boolean contianFlag = response.getBoolean("ContainsFlag");
                                if (contianFlag) {
                                    layoutElectronicSingle.setVisibility(View.GONE);
                                    layoutNoExtension.setVisibility(View.VISIBLE);
                                    String virtualCardNo = response.getString("Memo");
                                    tvStatus.setText(virtualCardNo);
                                } else {
                                    layoutElectronicSingle.setVisibility(View.VISIBLE);
                                    layoutNoExtension.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            tvStatus.setText("暂无可用");
                            layoutNoExtension.setVisibility(View.VISIBLE);
                            layoutRegister.setVisibility(View.GONE);
                            layoutNoOrder.setVisibility(View.GONE);
                            layoutElectronicSingle.setVisibility(View.GONE);
                            layoutNoNetwork.setVisibility(View.GONE);
                            layoutPayArea.setVisibility(View.GONE);
                        });
                    }
                });
                layoutRegister.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.GONE);
            } else {
                tvStatus.setText("暂无可用");
                layoutNoExtension.setVisibility(View.VISIBLE);
                layoutRegister.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutElectronicSingle.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.GONE);
            }
        } else if (!MyApplication.isBindCard()) {
            boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
            if (isBrushableSingle) {
                HttpRequest httpRequest = new HttpRequest(getActivity())
                        .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/contains")
                        .addToken();
                httpRequest.getAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            JSONObject response = (JSONObject) data;
                            try {
                                boolean contianFlag = response.getBoolean("ContainsFlag");
                                if (contianFlag) {
                                    layoutElectronicSingle.setVisibility(View.GONE);
                                    layoutRegister.setVisibility(View.VISIBLE);
                                    String virtualCardNo = response.getString("Memo");
                                    tvStatus.setText(virtualCardNo);
                                } else {
                                    layoutElectronicSingle.setVisibility(View.GONE);
                                    layoutRegister.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            tvStatus.setText("暂无可用");
                            layoutNoExtension.setVisibility(View.GONE);
                            layoutRegister.setVisibility(View.VISIBLE);
                            layoutNoOrder.setVisibility(View.GONE);
                            layoutElectronicSingle.setVisibility(View.GONE);
                            layoutNoNetwork.setVisibility(View.GONE);
                            layoutPayArea.setVisibility(View.GONE);
                        });
                    }
                });
                layoutNoExtension.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.GONE);
            } else {
                tvStatus.setText("暂无可用");
                layoutNoExtension.setVisibility(View.GONE);
                layoutRegister.setVisibility(View.VISIBLE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutElectronicSingle.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.GONE);
            }
        } else if (!NetworkUtil.isOrderPaid(MyApplication.getUserStatus())) {
            Log.e("UTAG_onResponse", "用户存在未支付订单时sdas");
            boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
            if (isBrushableSingle) {
                HttpRequest httpRequest = new HttpRequest(getActivity())
                        .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/contains")
                        .addToken();
                httpRequest.getAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            JSONObject response = (JSONObject) data;
                            try {
                                boolean contianFlag = response.getBoolean("ContainsFlag");
                                if (contianFlag) {
                                    layoutElectronicSingle.setVisibility(View.GONE);
                                    layoutNoOrder.setVisibility(View.VISIBLE);
                                    String virtualCardNo = response.getString("Memo");
                                    tvStatus.setText(virtualCardNo);
                                } else {
                                    layoutElectronicSingle.setVisibility(View.GONE);
                                    layoutNoOrder.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            layoutNoExtension.setVisibility(View.GONE);
                            layoutRegister.setVisibility(View.GONE);
                            layoutNoOrder.setVisibility(View.VISIBLE);
                            layoutElectronicSingle.setVisibility(View.GONE);
                            layoutPayArea.setVisibility(View.VISIBLE);
                            layoutNoNetwork.setVisibility(View.GONE);
                            // The banner is hidden when the pay area would reach within 18 dp of
                            // the bottom of the root view.
                            if (banner != null && layoutPayArea != null) {
                                banner.setVisibility(!isBannerCovered() ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                });
                hasPendingOrder = true;
                layoutRegister.setVisibility(View.GONE);
                layoutNoExtension.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.VISIBLE);
            } else {
                hasPendingOrder = false;

                layoutNoExtension.setVisibility(View.GONE);
                layoutRegister.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.VISIBLE);
                layoutElectronicSingle.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.VISIBLE);
                layoutNoNetwork.setVisibility(View.GONE);
                if (banner != null & layoutPayArea != null) {
                    banner.setVisibility(!isBannerCovered() ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
            if (isBrushableSingle) {
                HttpRequest httpRequest = new HttpRequest(getActivity())
                        .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/contains")
                        .addToken();
                httpRequest.getAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            JSONObject response = (JSONObject) data;
                            try {
                                boolean contianFlag = response.getBoolean("ContainsFlag");
                                if (contianFlag) {
                                    layoutElectronicSingle.setVisibility(View.GONE);
                                    layoutRegister.setVisibility(View.VISIBLE);
                                    String virtualCardNo = response.getString("Memo");
                                    tvStatus.setText(virtualCardNo);
                                } else {
                                    layoutElectronicSingle.setVisibility(View.VISIBLE);
                                    layoutRegister.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String data) {
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            tvStatus.setText("暂无可用");
                            layoutNoExtension.setVisibility(View.GONE);
                            layoutRegister.setVisibility(View.VISIBLE);
                            layoutNoOrder.setVisibility(View.GONE);
                            layoutElectronicSingle.setVisibility(View.GONE);
                            layoutNoNetwork.setVisibility(View.GONE);
                            layoutPayArea.setVisibility(View.GONE);
                        });
                    }
                });
                layoutNoExtension.setVisibility(View.GONE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.GONE);
            } else {
                tvStatus.setText("暂无可用");
                layoutNoExtension.setVisibility(View.GONE);
                layoutRegister.setVisibility(View.VISIBLE);
                layoutNoOrder.setVisibility(View.GONE);
                layoutElectronicSingle.setVisibility(View.GONE);
                layoutNoNetwork.setVisibility(View.GONE);
                layoutPayArea.setVisibility(View.GONE);
            }
        }
        // Every branch ends here: the QR code is hidden and brightness returns to the system
        // setting. Coupon responses arriving later may still change the layouts.
        layoutQrCode.setVisibility(View.GONE);

        setScreenBrightness(-1); //恢复系统亮度
    }

    /**
     * Shows the network-error layout. layoutPayArea and layoutElectronicSingle keep whatever
     * visibility they had.
     */
    private void showErrorState() {
        layoutQrCode.setVisibility(View.GONE);
        layoutNoExtension.setVisibility(View.GONE);
        layoutRegister.setVisibility(View.GONE);
        layoutNoOrder.setVisibility(View.GONE);
        layoutNoNetwork.setVisibility(View.VISIBLE);
    }

    /**
     * Takes 0 to 255, or -1 for the system setting. Window brightness is a 0-to-1 float: 255 gives
     * 1.0 and 128 about 0.502. Values of 0 or below are raised to 1, giving about 0.0039, so the
     * screen is never set fully dark.
     */
    public void setScreenBrightness(int brightness) {
        Activity mActivity = getActivity();
        if (mActivity == null) return;

        Window mWindow = mActivity.getWindow();
        WindowManager.LayoutParams mLayoutParams = mWindow.getAttributes();
        //亮度范围0-255
        if (brightness == -1) {
            mLayoutParams.screenBrightness = -1;
        } else {
            if (brightness <= 0) {
                brightness = 1;
            }

            float progress = brightness / 255F;
            mLayoutParams.screenBrightness = progress;
        }
        mWindow.setAttributes(mLayoutParams);
    }

    /**
     * Requires the host to be a MainActivity, because the toolbar setup casts to it. Every view
     * the layout methods touch is bound here.
     */
    private void initViews(View rootView) {
        toolbar = rootView.findViewById(2131297186);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The status bar colour can be set from API 21, and alpha 0 makes it fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((MainActivity) getActivity()).getWindow().setStatusBarColor(Color.argb(0, 255, 255, 255));
        }
        ivQrCode = rootView.findViewById(2131296606);
        layoutTripFill = rootView.findViewById(R.id.tiv_trip_to_fill);
        layoutQrCode = rootView.findViewById(2131296926);
        ivRedDot = rootView.findViewById(R.id.iv_qrcode_dot_red);
        layoutRegister = rootView.findViewById(2131296654);
        layoutNoExtension = rootView.findViewById(R.id.layout_no_extension);
        layoutSelectBank = rootView.findViewById(R.id.layout_select_bank);
        layoutSelectBank.setOnClickListener(v -> onSelectBankClick(v));
        layoutNoOrder = rootView.findViewById(R.id.layout_have_no_pay_order);
        layoutElectronicSingle = rootView.findViewById(R.id.layout_electronic_single);
        btnGoToPay = rootView.findViewById(R.id.btn_go_to_pay);
        btnGoToPay.setOnClickListener(v -> onGoToPayClick(v));
        btnGoPurchase = rootView.findViewById(R.id.btn_go_purchase);
        btnGoPurchase.setOnClickListener(v -> onGoPurchaseClick(v));
        layoutTripFill.setOnClickListener(v -> onAdditionalClick(v));
        tvStatus = rootView.findViewById(2131297218);
        layoutPayArea = rootView.findViewById(2131296711);
        layoutNoNetwork = rootView.findViewById(R.id.layout_empty_networking);
        btnReload = rootView.findViewById(R.id.btn_reload);
        btnReload.setOnClickListener(v -> onReloadClick(v));
        // Needs banner, which onCreateView already bound. It shows the cached banner or fetches
        // it.
        loadBanner();
        layoutRide = rootView.findViewById(2131297180);
        layoutRecord = rootView.findViewById(2131297178);
        ivMenu = rootView.findViewById(2131297179);
        layoutRecord.setOnClickListener(v -> onRecordShortcutClick(v));
        ivMenu.setOnClickListener(v -> showCityPopup(v));
        layoutRide.setOnClickListener(v -> onRideShortcutClick(v));
        tvCityName.setOnClickListener(v -> onCitySwitchClick(v));
    }

    /**
     * Routes by state: login, then the extension flow, then bank-card binding, then the pay-method
     * chooser once a card is bound.
     */
    private void onSelectBankClick(View view) {
        if (MyApplication.preferences.getString("token", "").equals("")) {
            MyApplication.showLogin(getContext());
        } else if (!NetworkUtil.isExtensionOpened(MyApplication.getUserStatus())) {
            MyApplication.openExtension(getContext());
        } else if (!hasBindCard) {  //跳转到银行卡绑定页面
            startActivity(new Intent(getActivity(), BankCardBindNextActivity.class));
        } else {  //跳转到支付方式选择页面
            Intent intent = new Intent(getContext(), ChoosePayWayActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the record list with type 2. The isElectronic extra is added only when a pending order
     * was detected.
     */
    private void onGoToPayClick(View view) {
        Intent intent = new Intent(getContext(), QrMetroRecordListActivity.class);
        intent.putExtra("type", 2);
        if (hasPendingOrder) {
            boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
            intent.putExtra("isElectronic", isBrushableSingle);
        }
        startActivity(intent);
    }

    private void onGoPurchaseClick(View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra(
                "URL", "https://app.transit.example/rubbishcoupon/buy-tickets.html")
                .putExtra("hideMenu", true);
        startActivity(intent);
    }

    /**
     * Opens the trip supplement page with the token, and with issingelticket set to 1 under the
     * electronic single-ticket preference or 0 otherwise.
     */
    private void onAdditionalClick(View view) {
        boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        String url = "https://app.transit.example/supplement/app-additional-list.html?token=" + MyApplication.token + "&issingelticket=" + (isBrushableSingle ? 1 : 0);
        intent.putExtra("URL", url).putExtra("title", "行程补登");
        startActivity(intent);
    }

    private void onReloadClick(View view) {
        loadUserProfile();
    }

    private void onRecordShortcutClick(View view) {
        // Counts the shortcut tap with label index0 before opening the record list; the ride
        // shortcut uses index2.
        AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index0");
        Intent intent = new Intent(getContext(), QrMetroRecordListActivity.class);
        boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
        intent.putExtra("isElectronic", isBrushableSingle);
        startActivity(intent);
    }

    private void showCityPopup(View view) {
        // The popup content is measured with UNSPECIFIED first, so its width is known before
        // placement. x is measured from the toolbar's left edge. For a 1080 px toolbar, 15 dp = 45
        // px at density 3 and a 400 px popup, x = 1080 - 45 - 400 = 635, so the popup's right edge
        // sits 45 px from the toolbar's right.
        cityPopup.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = toolbar.getWidth() - Util.convertDpToPixel(15, getActivity()) - cityPopup.getContentView().getMeasuredWidth();
        cityPopup.showAsDropDown(toolbar, x, 0);
    }

    private void onRideShortcutClick(View view) {
        AnalyticsHelper.onCountEvent(getContext(), "qrcode_shortcut_click_event", "qrcode_shortcut_channel", "index2");
        Intent intent = new Intent(getContext(), QrMetroRideListActivity.class);
        boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
        intent.putExtra("isElectronic", isBrushableSingle);
        startActivity(intent);
    }

    /**
     * Does nothing unless the user is logged in, has the extension open, counts as paid and may
     * switch city. With a bound card, the chooser opens if the city list is already loaded;
     * otherwise the list is loaded and the chooser appears on a later tap.
     */
    private void onCitySwitchClick(View view) {
        String token = MyApplication.preferences.getString("token", "");
        if (token.equals("")) {
            return;
        }
        if (!NetworkUtil.isExtensionOpened(MyApplication.getUserStatus())) {
            return;
        }
        if (!NetworkUtil.isOrderPaid(MyApplication.getUserStatus())) {
            return;
        }
        if (!NetworkUtil.canSwitchCity(MyApplication.getUserStatus())) {
            return;
        }
        if (MyApplication.isBindCard()) {
            if (CityRegistry.cities.size() != 0) {
                //城市列表已加载
                showCityChooser();
            } else {
                String accessToken = MyApplication.preferences.getString("accessToken", "");
                if (TextUtils.isEmpty(accessToken)) {
                    // Without a stored accessToken, the SDK identity is set up first.
                    // fetchIdentity then stores a token and loads the list itself.
                    fetchIdentity();
                } else {
                    this.loadOrgListAsync();
                }
            }
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("你还未开通宁波乘车码");
            alertDialog.setMessage("请先开通宁波地铁乘车码才能切换其他城市");
            alertDialog.setPositiveButton("去开通", (di, which) -> {
                onDialogGoOpen(di, which);
            });
            alertDialog.setNegativeButton("取消", null);
            AlertDialog alertDialog1 = alertDialog.create();
            alertDialog1.show();
            // getButton returns null until the dialog has been shown, so the colour is set after
            // show().
            alertDialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#666666"));
        }
    }

    /**
     * Same routing as the action button in onCreateView.
     */
    private void onDialogGoOpen(DialogInterface di, int which) {
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLogin(getContext(), 428);
        } else if (!NetworkUtil.isExtensionOpened(MyApplication.getUserStatus())) {
            MyApplication.openExtension(getContext());
        } else {
            startActivity(new Intent(getActivity(), BankCardBindNextActivity.class));
        }
    }

    /**
     * 获取身份信息并初始化互联互通SDK
     */
    private void fetchIdentity() {
        // Fetches the UID, initialises the Comm SDK with it, stores the returned accessToken and
        // loads the city list. Errors from the identity request are dropped silently.
        new HttpRequest(getActivity())
                .setUrl("https://qr-api.transit.example/itps/tp/identity/100/info")
                .addToken()
                .postAsync(new HttpRequest.RequestCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        JSONObject response = (JSONObject) data;
                        try {
                            // The UID from the identity response is passed to Comm.initSDK along
                            // with the app id and AppConfig.PRODUCE_CODE.
                            final String uid = response.getString("UID");
                            RequestResultModel requestResultModel = Comm.initSDK(getActivity(), "APP_ID_PLACEHOLDER", uid,
                                    AppConfig.PRODUCE_CODE);
                            // Only HTTP 200 with SDK code 1000 counts as success. The token is
                            // then saved on the UI thread, and any other result stops the chain.
                            if (requestResultModel.getHttpResponseCode() == 200 && requestResultModel.getCode() == 1000) {
                                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                                    saveAccessToken(requestResultModel);
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void saveAccessToken(RequestResultModel requestResultModel) {
                        // An empty data string stores nothing and leaves the city list unloaded.
                        String data = requestResultModel.getData();
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                JSONObject dataObject = new JSONObject(data);
                                String accessToken = dataObject.getString("accessToken");
                                MyApplication.editor.putString("accessToken", accessToken).commit();
                                loadOrgListAsync();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String data) {
                    }
                });
    }

    /**
     * 在后台线程取城市列表
     */
    private void loadOrgListAsync() {
        // User.getOrgList returns its result directly, so it is called on a new thread. The result
        // is handed back to the UI thread.
        new Thread(() -> QrCodePayFragment.this.fetchOrgList()).start();
    }

    /**
     * 取城市列表
     */
    private void fetchOrgList() {
        final RequestResultModel cityListModel = User.getOrgList(getActivity());
        // Dropped if the fragment lost its activity while the list was loading.
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            parseOrgList(cityListModel);
        });
    }

    private void parseOrgList(RequestResultModel cityListModel) {
        if (cityListModel.getHttpResponseCode() != 200 || cityListModel.getCode() != 1000) {
            // Code 1104 reruns fetchIdentity, which stores a new accessToken and loads the list
            // again on success. Any other failure leaves CityRegistry.cities as it was.
            if (cityListModel.getCode() == 1104) {
                this.fetchIdentity();
            }
            return;
        }
        // Builds the list from the SDK orgs, moving the one whose orgID matches the checked id to
        // the front, then appends the two fixed entries with an empty userId. For orgs [A, X, B]
        // with X matching, the result is [X, A, B, fixed, fixed].
        if (!TextUtils.isEmpty(cityListModel.getData())) {
            try {
                List<HashMap<String, Object>> mData = new ArrayList<>();
                JSONObject data = new JSONObject(cityListModel.getData());
                JSONArray orgList = data.getJSONArray("orgList");
                for (int i = 0; i < orgList.length(); i++) {
                    JSONObject obj = orgList.getJSONObject(i);
                    String orgName = obj.getString("orgName");
                    String orgId = obj.getString("orgID");
                    String userId = obj.getString("targetUserID");
                    String orgLogo = obj.getString("logo");
                    if (orgId.equals("ningbo_metro")) {
                        //把宁波地铁加到首项
                        mData.add(0, CityRegistry.createCity(orgName, 0, orgId, userId, true, R.mipmap.ic_pelvovo, orgLogo));
                    } else {
                        mData.add(CityRegistry.createCity(orgName, 0, orgId, userId, true, R.mipmap.ic_pelvovo, orgLogo));
                    }
                }
                mData.add(CityRegistry.createCity("温州地铁", 0, "wenzhou_metro", "", false, R.mipmap.ic_wz_metro, ""));
                mData.add(CityRegistry.createCity("合肥地铁", 0, "hefei_metro", "", false, R.mipmap.ic_hf_metro, ""));
                // Assigned only after the whole array has parsed, so a JSON error keeps the
                // earlier list.
                CityRegistry.cities = mData;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示选择城市的对话框
     */
    private void showCityChooser() {
        // Only one chooser at a time; a tap while it is showing does nothing.
        if (cityDialog != null && cityDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
        ChooseMetroAdapter dialogMetroAdapter = new ChooseMetroAdapter(getContext(), CityRegistry.buildCityList(orgId));
        View view = LayoutInflater.from(getContext()).inflate(R.layout.alertdialog_city, null);

        // Not cancelable, so the dialog closes only through an item or the dismiss button.
        builder.setCancelable(false);
        cityDialog = builder.create();
        cityDialog.show();
        // The inflated layout is set on the window after show(), replacing the AlertDialog's own
        // content.
        cityDialog.getWindow().setContentView(view);
        cityDialog.getWindow().setGravity(Gravity.CENTER);

        ListView listView = view.findViewById(R.id.lv_city);
        TextView btnDismiss = view.findViewById(R.id.btn_dismiss);

        listView.setAdapter(dialogMetroAdapter);
        DialogUtil.resizeDialog(getActivity(), cityDialog, listView);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            onCityItemSelected(parent, view1, position, id);
        });
        btnDismiss.setOnClickListener(v -> {
            onDismissCityDialog(v);
        });
    }

    private void onCityItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Compared against the stored default, so picking the current city just closes the dialog.
        String city = MyApplication.preferences.getString("metro_area_defaults", "");
        // The clicked position is used as an index into CityRegistry.cities. The adapter list
        // built by buildCityList must keep the same order and length, or another city is picked.
        String toCityName = CityRegistry.cities.get(i).get("title").toString();
        String toCity = CityRegistry.cities.get(i).get("orgId").toString();
        String userId = CityRegistry.cities.get(i).get("userId").toString();
        // Guid, stored from the profile responses, keys the per-user relation id checked below.
        String uId = MyApplication.preferences.getString("Guid", "");
        if (!city.equals(toCity)) {
            // Each direct switch stores the new default before asking MainActivity to replace this
            // fragment.
            if (toCity.equals("ningbo_metro")) {
                MyApplication.editor.putString("metro_area_defaults", toCity).commit();
                ((MainActivity) getActivity()).replaceQrFragment(QrCodePayFragment.newInstance(toCityName, toCity, userId));
            } else if (toCity.equals("wenzhou_metro")) {
                // This org switches only when a WZ_RelationId is stored for the current Guid.
                // Otherwise the authorization screen opens for a result.
                if (!(TextUtils.isEmpty(uId) || TextUtils.isEmpty(MyApplication.preferences.getString("WZ_RelationId" + uId, null)))) {
                    MyApplication.editor.putString("metro_area_defaults", toCity).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(WenZhouQrCodePayFragment.newInstance(toCityName, toCity, userId));
                } else {
                    getActivity().startActivityForResult(MineFragment.createEmpowerIntent(getContext(), ChannelType.温州地铁),
                            16335);
                }
            } else if (toCity.equals("hefei_metro")) {
                MyApplication.editor.putString("metro_area_defaults", toCity).commit();
                ((MainActivity) getActivity()).replaceQrFragment(HeFeiQrCodePayFragment.newInstance(toCityName, toCity, userId));
            } else {
                // SDK orgs without a targetUserID need the announcement check first, run on a
                // background thread. Orgs with one switch at once.
                if (TextUtils.isEmpty(userId)) {
                    //在后台线程取告知书
                    new Thread(() -> fetchOrgAnnouncement(toCity, toCityName, userId)).start();
                } else {
                    MyApplication.editor.putString("metro_area_defaults", toCity).commit();
                    ((MainActivity) getActivity()).replaceQrFragment(InterflowFragment.newInstance(toCityName, toCity, userId));
                }
            }
        }
        // Dismissed in every case, including when the switch continues asynchronously.
        cityDialog.dismiss();
    }

    /**
     * 在后台线程取城市告知书
     */
    private void fetchOrgAnnouncement(String toCity, String toCityName, String userId) {
        // A blocking SDK call, so it runs on the thread started in onCityItemSelected. The result
        // goes to handleAnnouncement on the UI thread.
        final RequestResultModel requestResultModel = User.getOrgAnnouncement(getActivity(), toCity);
        if (getActivity() != null) getActivity().runOnUiThread(
                () -> handleAnnouncement(requestResultModel, toCity, toCityName, userId)
        );
    }

    private void handleAnnouncement(RequestResultModel requestResultModel,
                                    String toCity,
                                    String toCityName,
                                    String userId) {
        // A failed request ends here without switching or telling the user.
        if (requestResultModel.getHttpResponseCode() != 200 || requestResultModel.getCode() != 1000) {
            return;
        }
        try {
            JSONObject data = new JSONObject(requestResultModel
                    .getData());
            String url = data.getString("announcement");
            // An empty announcement switches straight away. Otherwise the terms screen opens for a
            // result, carrying the org id, user id and name needed to switch afterwards.
            if (TextUtils.isEmpty(url)) {
                //没有告知书时，直接切换到该城市
                MyApplication.editor.putString("metro_area_defaults", toCity).commit();
                ((MainActivity) getActivity()).replaceQrFragment(InterflowFragment.newInstance(toCityName, toCity, userId));
            } else {
                getActivity().startActivityForResult(buildTermsIntent(getActivity(), toCity, userId, toCityName, url),
                        17335);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void onDismissCityDialog(View view) {
        cityDialog.dismiss();
    }

    /**
     * Public and static so other screens can open the same authorization page; needLogin and
     * hideMenu are always true.
     */
    public static Intent buildTermsIntent(Context context, String orgId, String userId, String originTitle, String url) {
        return new Intent(context, TermsServiceActivity.class)
                .putExtra("URL", url)
                .putExtra("needLogin", true)
                .putExtra("title", "用户授权")
                .putExtra("hideMenu", true)
                .putExtra("orgName", originTitle)
                .putExtra("orgId", orgId)
                .putExtra("userId", userId);
    }

    /**
     * Shows the cached banner array at once. With nothing cached, it fetches the JSON, caches it
     * and shows it on the UI thread; fetch errors leave the banner as it was.
     */
    public void loadBanner() {
        JSONArray bannerData = MyApplication.cache.getJsonArray("qrcode_banner");
        if (bannerData != null) {
            showBanner(bannerData);
        } else {
            HttpRequest httpRequest = new HttpRequest(getContext(),
                    "https://app.transit.example/qrcode_banner.json",
                    new HttpRequest.RequestCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    JSONArray response = (JSONArray) data;
                                    MyApplication.cache.putJsonArray("qrcode_banner", response);
                                    showBanner(response);
                                });
                            }
                        }

                        @Override
                        public void onError(int errorCode, String data) {

                        }
                    });
            httpRequest.doGet();
        }
    }

    public void showBanner(JSONArray bannerData) {
        try {
            // The list is cleared and refilled, so a second call replaces the items instead of
            // appending to them.
            bannerList.clear();
            bannerList.addAll(Util.toList(bannerData));
            // An empty array hides the banner entirely.
            if (bannerList.size() == 0) {
                banner.setVisibility(View.GONE);
                return;
            }
            if (banner == null) return;
            banner.setImageLoader(new ImageLoader() {

                @Override
                public void displayImage(Context context, Object path, View view) {
                    loadBannerImage(context, path, (ImageView) view);
                }

                public void loadBannerImage(Context context, Object path, ImageView imageView) {
                    // Each item must be a HashMap with an ImageUrl entry. The url also keys the
                    // bitmap cache in MyApplication.cache, so a cached bitmap is reused instead of
                    // loading again.
                    String imageUrl = (String) ((HashMap) path).get("ImageUrl");
                    Bitmap cacheBitmap = MyApplication.cache.getBitmap(imageUrl);
                    if (cacheBitmap != null) {
                        imageView.setImageBitmap(cacheBitmap);
                    } else {
                        // On a cache miss the image loads through the Universal Image Loader with
                        // Util.options, and is cached once loading completes.
                        imageLoader.displayImage(imageUrl, imageView, Util.options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                MyApplication.cache.putBitmap(imageUrl, loadedImage);
                                imageView.setImageBitmap(loadedImage);
                            }
                        });
                    }
                    // FIT_XY stretches the image to the banner size regardless of aspect ratio.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            });
            banner.setOnBannerListener(position -> {
                onBannerClick(position);
            });
            banner.setImages(bannerList);
            banner.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBannerClick(int position) {
        //上报点击
        AnalyticsHelper.onCountEvent(getContext(),
                "qrcode_image_location_click_event", " qrcode_banner_channel",
                "index" + position);
        // The banner position indexes bannerList directly. Only items with a non-empty jumpUrl
        // open a web page, shown with their title.
        HashMap result = (HashMap) bannerList.get(position);
        if (!TextUtils.isEmpty((CharSequence) result.get("jumpUrl"))) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("URL", (String) result.get("jumpUrl"));
            intent.putExtra("title", (String) result.get("title"));
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Draws the given code and shows the pay area. In the single-ticket flow, the coupon query
     * decides whether the code or the purchase layout stays visible.
     */
    private void showQrCode(String data) {
        Log.e("显示二维码", TextUtils.isEmpty(data) ? "empty" : "ok");
        if (isPageReady || getContext() == null) {
            return;
        }

        // qrContainer is hidden whenever a code is drawn.
        qrContainer.setVisibility(View.GONE);
        layoutPayArea.setVisibility(View.VISIBLE);
        boolean isBrushableSingle = MyApplication.preferences.getBoolean("electronicsingle", false);
        if (isBrushableSingle) {
            HttpRequest httpRequest = new HttpRequest(getActivity())
                    .setUrl("https://qr-api.transit.example/itps/api/h5/rubbishcoupon/coupon/contains")
                    .addToken();
            httpRequest.getAsync(new HttpRequest.RequestCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        JSONObject response = (JSONObject) data;
                        try {
                            boolean contianFlag = response.getBoolean("ContainsFlag");
                            if (contianFlag) {
                                layoutElectronicSingle.setVisibility(View.GONE);
                                layoutQrCode.setVisibility(View.VISIBLE);
                                String virtualCardNo = response.getString("Memo");
                                tvStatus.setText(virtualCardNo);
                            } else {
                                tvStatus.setText("宁波地铁电子单程票");
                                layoutElectronicSingle.setVisibility(View.VISIBLE);
                                layoutQrCode.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String data) {
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                        showQrState();
                    });
                }

                private void showQrState() {
                    layoutQrCode.setVisibility(View.VISIBLE);
                    layoutElectronicSingle.setVisibility(View.GONE);
                    setScreenBrightness(255);
                }
            });
        } else {
            layoutQrCode.setVisibility(View.VISIBLE);
            layoutElectronicSingle.setVisibility(View.GONE);
        }
        layoutRegister.setVisibility(View.GONE);
        // isAdded guards getResources, which throws while the fragment is not attached.
        if (isAdded()) {
            // An empty string is not encoded; a fixed URL is drawn in its place.
            if (TextUtils.isEmpty(data)) {
                data = "https://www.transit.example/";
            }
            // The bitmap is 210 dp converted to pixels, drawn in the qr_code_color on white, with
            // the logo resource bitmap passed to the encoder.
            ivQrCode.setImageBitmap(QrCodeEncoder.createQrCodeBitmap(data,
                    Util.convertDpToPixel(210, getContext()), null, "L", "0",
                    getResources().getColor(R.color.qr_code_color), Color.WHITE, null,
                    BitmapFactory.decodeResource(getResources(), R.drawable.img_qr_logo_nb), 15));
        }
    }

    //检测banner下端是否覆盖在封面上
    protected boolean isBannerCovered() {
        // Returns true when the pay area's bottom plus 18 dp lies below the root view's measured
        // height. With root 1800 px, pay area top 1200 px and 18 dp = 54 px, a 500 px pay area
        // gives 1754 (not covered), while 600 px gives 1854 (covered).
        int[] location = new int[2];
        layoutPayArea.getLocationOnScreen(location);
        Log.e("显示高度", "viewFragment" + (rootView.getMeasuredHeight()) + " ll_qr_tiv3" + (location[1] + (layoutPayArea.getMeasuredHeight())) + "18dp" + Util.convertDpToPixel(18, getContext()));
        return rootView.getMeasuredHeight() < location[1] + (layoutPayArea.getMeasuredHeight()) + Util.convertDpToPixel(18, getContext());
    }

    /**
     * 请求生成一批二维码并显示第一个有效的
     */
    private void requestQrCode(boolean isSingle) {
        // A call within 1000 ms of the previous call is dropped, and even a dropped call moves the
        // mark. Calls at 0, 800 and 1500 ms make only the first request, while a call at 2600 ms
        // goes out.
        long now = System.currentTimeMillis();
        if (now - lastBuildTime <= 1000) //1s内不重复请求
        {
            lastBuildTime = now;
            return;
        }
        lastBuildTime = now;

        HttpRequest httpRequest = new HttpRequest(getContext());

        // isSingle picks the single-ticket build endpoint; both endpoints get the same channel
        // parameter and token.
        if (isSingle) {
            httpRequest.setUrl("https://qr-api.transit.example/itps/api/qr/singleticket/build");
        } else {
            httpRequest.setUrl("https://qr-api.transit.example/itps/api/qr/build");
        }
        httpRequest.addToken();
        httpRequest.addParam("ChannelOrder", "12");

        httpRequest.postAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object data) {
                JSONObject response = (JSONObject) data;
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            // The offset is server build start minus local time; a server 5000 ms
                            // ahead gives 5000. Codes are then compared against local time plus
                            // that offset, so a skewed phone clock does not expire them early or
                            // late.
                            long begin = TimeUtil.parseTime(response.getString("TimeBeginBuild"));
                            long timeDifference = begin - TimeUtil.currentTime();
                            MyApplication.cache.putString("QR_TIME_DIFFERENCE", timeDifference + "");

                            int expirySecond = response.getInt("EffectiveSeconds");
                            JSONArray qrCodeArray = response.getJSONArray("ListQRCodeDetail");
                            // The whole batch, expired entries included, is cached so
                            // refreshQrCode and countRemainingQrCodes can pick the next valid code
                            // without a request.
                            MyApplication.cache.putJsonArray("QR_DATA_LIST", qrCodeArray);
                            for (int i = 0; i < qrCodeArray.length(); i++) {
                                JSONObject obj = (JSONObject) qrCodeArray.get(i);
                                String qrCodeString = obj.getString("Content");
                                long timeInvalid = TimeUtil.parseTime(obj.getString("TimeInvalid"));
                                // The first code still valid in server time is drawn; if none is,
                                // nothing is drawn.
                                if (timeInvalid > TimeUtil.currentTime() + timeDifference) {
                                    showQrCode(qrCodeString);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            MyApplication.showToast("数据请求失败,请检查网络");
                            // A malformed response shows the error layout only when the cache
                            // holds no valid code, which countRemainingQrCodes also draws.
                            if (countRemainingQrCodes() == 0) {
                                showErrorState();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String data) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (countRemainingQrCodes() == 0) {
                            showErrorState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Records the mode, checks the token and paid status, then draws from the cached batch. A new
     * batch is requested when no offset is cached or when three or fewer valid codes remain.
     */
    private void refreshQrCode(boolean isSingle) {
        this.isSingleTicket = isSingle;

        if (getContext() == null) {
            return;
        }

        if (TextUtils.isEmpty(MyApplication.token)) {
            showUserState();
            return;
        }

        if (!NetworkUtil.isOrderPaid(MyApplication.getUserStatus())) {
            showUserState();
            return;
        }

        // Unlike onResume, this always sets the arrow, since this point is reached only with a
        // token.
        tvCityName.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.mipmap.tv_city_down), null);
        tvCityName.setText("".equals(MyApplication.preferences.getString("token", "")) ? "" : "宁波市");
        tvTitle.setText("".equals(MyApplication.preferences.getString("token", "")) ? "乘车二维码" : "宁波乘车码");

        if (MyApplication.cache.getString("QR_TIME_DIFFERENCE") == null) {
            requestQrCode(isSingle);
        } else {
            JSONArray qrCodeArray = MyApplication.cache.getJsonArray("QR_DATA_LIST");
            if (qrCodeArray == null) {
                // If an offset is cached but no list, this returns without drawing or requesting.
                return;
            }
            long timeDifference;
            int remainingCount = 0;
            try {
                timeDifference = Long.parseLong(MyApplication.cache.getString("QR_TIME_DIFFERENCE"));
            } catch (Exception e) {
                return;
            }

            // remainingCount counts the current code and those after it. With 10 codes and the
            // first valid at index 6, it is 10 - 6 - 1 + 1 = 4, so no request; a first valid code
            // at index 7 gives 3 and triggers one. If all codes are expired, the last pass leaves
            // 0.
            for (int i = 0; i < qrCodeArray.length(); i++) {
                try {
                    JSONObject obj = (JSONObject) qrCodeArray.get(i);
                    long timeInvalid = TimeUtil.parseTime(obj.getString("TimeInvalid"));
                    remainingCount = qrCodeArray.length() - i - 1;
                    if (timeInvalid > TimeUtil.currentTime() + timeDifference) {
                        String qrCodeString = obj.getString("Content");
                        ++remainingCount;  //当前显示的这个也计入剩余数量
                        showQrCode(qrCodeString);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The request goes out before the batch runs out, so the next code is ready.
            if (remainingCount <= 3) {  //当前快用完的时候再生成
                requestQrCode(isSingle);
            }
        }
    }

    //计算二维码剩余的数量，并显示第一个有效的
    private int countRemainingQrCodes() {
        // Runs the same scan as refreshQrCode: draws the first valid cached code and returns how
        // many remain, counting it. Returns 0 with no cached list or an unreadable offset, so
        // callers treat 0 as nothing to show.
        JSONArray qrCodeArray = MyApplication.cache.getJsonArray("QR_DATA_LIST");
        if (qrCodeArray == null) {
            return 0;
        }
        long timeDifference;
        int remainingCount = 0;
        try {
            timeDifference = Long.parseLong(MyApplication.cache.getString("QR_TIME_DIFFERENCE"));
        } catch (Exception e) {
            return 0;
        }
        for (int i = 0; i < qrCodeArray.length(); i++) {
            try {
                JSONObject obj = (JSONObject) qrCodeArray.get(i);
                long timeInvalid = TimeUtil.parseTime(obj.getString("TimeInvalid"));
                remainingCount = qrCodeArray.length() - i - 1;
                if (timeInvalid > TimeUtil.currentTime() + timeDifference) {
                    String qrCodeString = obj.getString("Content");
                    ++remainingCount;  //当前显示的这个也计入剩余数量
                    showQrCode(qrCodeString);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return remainingCount;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Declares no methods; it only marks which activities may host the fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Runs on the Timer's thread and posts to handler, so the refresh broadcast is sent from the
     * handler's thread. Nothing is sent once the fragment is detached.
     */
    class QrRefreshTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("android.ucity.action.qrrefresh");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Clears the image loader's memory and disk caches. The loader is a process-wide
        // singleton, so the clearing reaches beyond this page.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();

        // Every timer and task is cancelled, so no broadcast is scheduled after the fragment is
        // destroyed.
        if (nfcTimer != null) {
            nfcTimer.cancel();
            nfcTimer = null;
        }
        if (nfcCheckTask != null) {
            nfcCheckTask.cancel();
            nfcCheckTask = null;
        }
        if (qrTimer != null) {
            qrTimer.cancel();
            qrTimer = null;
        }
        if (qrRefreshTask != null) {
            qrRefreshTask.cancel();
            qrRefreshTask = null;
        }
        // Only the instance that registered the shared receiver unregisters it. The static field
        // is then cleared so the next page can register again.
        if (isReceiverRegistered) {
            getContext().unregisterReceiver(qrReceiver);
            qrReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * An inner class, so it acts on the fragment instance that created it. Refresh triggers
     * updatePayView; a successful entry message or refreshuserinfo refetches the profile;
     * noeffective requests a new batch in the last mode; checkNfc runs the NFC prompt. Each action
     * is tested with its own if.
     */
    public class QrCodeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.ucity.action.qrrefresh")) {
                // Refresh is acted on only with a bound card and a stored token.
                if (!hasBindCard || "".equals(MyApplication.preferences.getString("token", ""))) {
                    return;
                }

                long now = System.currentTimeMillis();
                // Only accepted broadcasts move the mark. Broadcasts at 0, 600 and 1100 ms run the
                // first and the last, since 1100 ms have passed since the one at 0.
                if (now - lastReceiveTime < 1000) //1s内不重复刷新
                {
                    return;
                }
                lastReceiveTime = now;

                updatePayView();
            }

            if (intent.getAction().equals("com.pelvovo.smartmetro.gate.record.new_message")) {
                String title = intent.getStringExtra("title");
                // Only the entry message with this exact title refreshes the profile.
                if ("成功进站".equals(title)) {
                    refreshUserProfile();
                }
            }

            if (intent.getAction().equals("android.ucity.action.refreshuserinfo")) {
                refreshUserProfile();
            }

            if (intent.getAction().equals("android.ucity.action.noeffective")) {
                // Rebuilds in the mode of the last refreshQrCode call.
                requestQrCode(isSingleTicket);
            }
            if (intent.getAction().equals("android.ucity.action.checkNfc")) {
                checkNfcState();
            }
        }
    }

    /**
     * Created with the object and first scheduled on a visibility hint. The hidden branch cancels
     * and nulls them, and setUserVisibleHint builds replacements on the next show.
     */
    Timer nfcTimer = new Timer();
    TimerTask nfcCheckTask = new TimerTask() {
        @Override
        public void run() {
            // Checks the static flag on the timer thread, so a hidden page sends no NFC checks
            // even before its timer is cancelled.
            if (isVisibleToUser) {
                Intent intent = new Intent();
                intent.setAction("android.ucity.action.checkNfc");
                getContext().sendBroadcast(intent);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Auto-play follows onStart and onStop, so the banner does not cycle while the page is
        // stopped.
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
     * Prompts the user to turn NFC off while paying by QR, and closes the prompt once NFC is off
     * or the status no longer counts as paid. Needs a token, a context, a bound card and
     * visibility.
     */
    private void checkNfcState() {
        if (TextUtils.isEmpty(MyApplication.token)) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        if (!hasBindCard) {
            return;
        }
        if (!isVisibleToUser) {
            return;
        }
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(getContext());
        if (defaultAdapter != null && defaultAdapter.isEnabled() && NetworkUtil.isOrderPaid(MyApplication.getUserStatus())) {
            if (DialogUtil.dialog == null || !DialogUtil.dialog.isShowing()) {
                DialogUtil.show(getContext(), "提示", "请关闭NFC,以便正常使用二维码乘车", "去设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        DialogUtil.dialog.dismiss();
                    }
                });
            }
        } else {
            // With NFC off or the status unpaid, any prompt still on screen is closed, including
            // one opened from loadUserProfile.
            if (DialogUtil.dialog != null && DialogUtil.dialog.isShowing()) {
                DialogUtil.dialog.dismiss();
            }
        }
    }
}
