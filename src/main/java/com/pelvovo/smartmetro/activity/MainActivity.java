/*
 * Hosts the app's five-page tab screen: a view pager with home, travel, a city-specific ride-code
 * page at index 2, life and profile fragments, kept in step with a bottom navigation bar. On
 * launch it shows a cached welcome ad, then a notification banner dialog, then an update prompt
 * built from the launch intent's extras, each step starting only when the previous one ends. The
 * ride-code page is picked from the saved default region. It is swapped later through
 * replaceQrFragment when the organisation list arrives from a worker thread, when the user picks a
 * city, or when an authorisation screen returns. It also routes scheme links, refreshes the
 * visible page when the network returns, shows station gate messages from a broadcast, and
 * downloads and installs update packages behind a progress dialog.
 */
package com.pelvovo.smartmetro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.Util.CityRegistry;
import com.pelvovo.smartmetro.Util.DialogUtil;
import com.pelvovo.smartmetro.Util.FileDownloader;
import com.pelvovo.smartmetro.Util.NetworkUtil;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordDetailActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordListActivity;
import com.pelvovo.smartmetro.activity.qrmetro.QrMetroRideListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.config.AppConfig;
import com.pelvovo.smartmetro.customview.BannerDialog;
import com.pelvovo.smartmetro.customview.DownloadProgressDialog;
import com.pelvovo.smartmetro.customview.MyViewPager;
import com.pelvovo.smartmetro.fragment.AlipayFragment;
import com.pelvovo.smartmetro.fragment.HeFeiQrCodePayFragment;
import com.pelvovo.smartmetro.fragment.InterflowFragment;
import com.pelvovo.smartmetro.fragment.LifeFragment;
import com.pelvovo.smartmetro.fragment.LifeTopImageFragment;
import com.pelvovo.smartmetro.fragment.MainFragment;
import com.pelvovo.smartmetro.fragment.MineFragment;
import com.pelvovo.smartmetro.fragment.QrCodePayFragment;
import com.pelvovo.smartmetro.fragment.ZenvoNoFragment;
import com.pelvovo.smartmetro.fragment.StationExportGuideBicycleFragment;
import com.pelvovo.smartmetro.fragment.StationExportGuideBuildingFragment;
import com.pelvovo.smartmetro.fragment.StationExportGuideBusAroundFragment;
import com.pelvovo.smartmetro.fragment.StationExportGuideFragment;
import com.pelvovo.smartmetro.fragment.StationInformationFragment;
import com.pelvovo.smartmetro.fragment.StationIntroductionFragment;
import com.pelvovo.smartmetro.fragment.TravelFragment;
import com.pelvovo.smartmetro.fragment.WenZhouQrCodePayFragment;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.pelvovo.smartmetro.model.BannerItem;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.ucitychina.iafc.intercon.Comm;
import com.ucitychina.iafc.intercon.Model.RequestResultModel;
import com.ucitychina.iafc.intercon.User;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements QrCodePayFragment.OnFragmentInteractionListener,
        StationInformationFragment.OnFragmentInteractionListener, TravelFragment.OnFragmentInteractionListener,
        LifeFragment.OnFragmentInteractionListener, StationIntroductionFragment.OnFragmentInteractionListener,
        StationExportGuideFragment.OnFragmentInteractionListener, StationExportGuideBusAroundFragment.OnFragmentInteractionListener,
        StationExportGuideBuildingFragment.OnFragmentInteractionListener, StationExportGuideBicycleFragment.OnFragmentInteractionListener,
        LifeTopImageFragment.OnFragmentInteractionListener, WenZhouQrCodePayFragment.OnFragmentInteractionListener,
HeFeiQrCodePayFragment.FragmentListener

{


    /**
     * Backing list for the pager, in page order; index 2 holds the ride-code fragment, which
     * replaceQrFragment swaps in place while the other pages stay fixed.
     */
    private ArrayList<Fragment> fragments;
    private MyViewPager viewPager;
    private SectionsPagerAdapter sectionsAdapter;
    private BottomNavigationViewEx bottomNav;
    private RelativeLayout qrButton;
    private ImageView qrIcon;
    /**
     * Progress dialog of the running update download; set by startDownloadApk and read by
     * downloadHandler, which skips progress updates while it is null.
     */
    private DownloadProgressDialog downloadDialog = null;
    private NetWorkStateReceiver networkReceiver;
    /**
     * Last menu item handled by handleNavigationItem; comparing against it makes a repeated tap on
     * the current tab skip the page-specific work.
     */
    private MenuItem selectedItem;
    private ConstraintLayout adLayout;
    private ImageView adImage;
    private TextView countDownText;
    private LinearLayout mainPage;

    /**
     * Station message dialog currently shown by messageReceiver, kept so a newer message replaces
     * it instead of stacking on top.
     */
    private AlertDialog messageDialog;


    /**
     * Receives the organisation-list result that requestOrgList posts from a worker thread. Built
     * with the no-argument constructor while the activity is constructed, it is bound to the main
     * thread, so parseOrgList and loginAndFetchToken run there.
     */
    private Handler orgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only messages tagged 10003 by requestOrgList are handled; code 1000 carries the list
            // JSON to parse, and code 1104 starts a fresh token fetch, which in turn requests the
            // list again.
            if (msg.arg1 == 10003) {

                Bundle bundle = msg.getData();
                int code = bundle.getInt("code");
                if (code == 1000) {

                    String data = bundle.getString("data");
                    parseOrgList(data);
                } else if (code == 1104) {
                    loginAndFetchToken();
                }
            }

        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so gate messages are shown for the
     * whole life of the activity, one dialog per broadcast.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals(intent.getAction(), "com.pelvovo.smartmetro.gate.record.new_message")) {

                String stationName = intent.getStringExtra("station");
                String messageTitle = intent.getStringExtra("title");
                // The message type falls back to 8 when the broadcast carries no type extra.
                int messageType = intent.getIntExtra("type", 8);
                try {
                    // Dismisses the previous dialog first so only the newest message stays on
                    // screen.
                    if (messageDialog != null && messageDialog.isShowing() && !isFinishing()) {
                        messageDialog.dismiss();
                        messageDialog = null;
                    }
                    // Nothing is shown once the activity is finishing, so no dialog opens on a
                    // closing window.
                    if (isFinishing()) {
                        return;
                    }
                    messageDialog = DialogUtil.showStationDialog(MainActivity.this, stationName, messageTitle, messageType);
                } catch (IllegalArgumentException e) {
                    messageDialog = null;
                    e.printStackTrace();
                }

            }

        }
    };


    /**
     * Builds the page list, wires pager and bottom bar, starts the welcome-ad chain, selects the
     * first tab and handles any scheme link in the launch intent; the receiver registration and
     * first-launch permission request follow.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        applyStatusBarStyle(getWindow());

        // Saved default region; an empty value means none chosen yet and is treated like
        // ningbo_metro below.
        String regionDefault = MyApplication.prefs.getString("metro_area_defaults", "");
        qrButton = findViewById(R.id.qr_code);
        mainPage = findViewById(R.id.main_page);
        qrIcon = findViewById(R.id.img_qr_ico);
        fragments = new ArrayList<>();
        fragments.add(MainFragment.Companion.newInstance());
        fragments.add(TravelFragment.newInstance());


        // Picks the page-2 fragment: an empty CityRegistry, an empty default or ningbo_metro give
        // the default ride-code page, wenzhou_metro and hefei_metro get their own pages, and
        // anything else is looked up by orgId in the registry.
        if (CityRegistry.cities.size() == 0) {

            fragments.add(QrCodePayFragment.newInstance("示例城轨乘车码", "ningbo_metro", ""));

        } else if (regionDefault.equals("ningbo_metro") || TextUtils.isEmpty(regionDefault)) {
            fragments.add(QrCodePayFragment.newInstance("示例城轨乘车码", "ningbo_metro", ""));

        } else if (regionDefault.equals("wenzhou_metro")){
            fragments.add(WenZhouQrCodePayFragment.newInstance("温州地铁乘车码", "wenzhou_metro", ""));
        }
        else  if (regionDefault.equals("hefei_metro")){
            fragments.add(HeFeiQrCodePayFragment.newInstance("合肥地铁乘车码", "hefei_metro", ""));
        }
        else {
            // Adds an InterflowFragment for each registry entry whose orgId equals the saved
            // default; e.g. default "x" and an entry with orgId "x" give InterflowFragment(title,
            // "x", userId).
            for (int i = 0; i < CityRegistry.cities.size(); i++) {
                HashMap<String, Object> item = CityRegistry.cities.get(i);
                String orgId = item.get("orgId").toString();
                String userId = item.get("userId").toString();
                String title = item.get("title").toString();
                if (orgId.equals(regionDefault)) {
                    fragments.add(InterflowFragment.newInstance(title, orgId, userId));
                }
            }
            // No registry entry matched, so the list still holds only two pages; a fallback keeps
            // the ride-code page at index 2, ZenvoNoFragment for shanghai_metro and the default
            // page for any other value.
            if (fragments.size() < 3) {
                fragments.add(regionDefault.equals("shanghai_metro") ? ZenvoNoFragment.newInstance()
                        : QrCodePayFragment.newInstance("示例城轨乘车码", "ningbo_metro", ""));
            }
        }




        // Life and profile are always appended last, giving indices 3 and 4, which
        // handleNavigationItem, the network receiver and onKeyDown rely on.
        fragments.add(LifeFragment.newInstance());
        fragments.add(MineFragment.newInstance());

        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsAdapter);
        // A limit of five keeps every page alive once created, so the instantiateItem calls
        // elsewhere return the fragments the pager already holds.
        viewPager.setOffscreenPageLimit(5);
        adImage = findViewById(R.id.riv_ad);
        adLayout = findViewById(R.id.ll_ad);
        countDownText = findViewById(R.id.count_down);
        setFullscreen(getWindow());
        bottomNav = findViewById(R.id.bnve);
        bottomNav.enableAnimation(false);
        bottomNav.enableShiftingMode(false);
        bottomNav.enableItemShiftingMode(false);
        bottomNav.setTextSize(10.0F);
        // Starts as the first menu item, matching page 0, so a first tap on home does no
        // page-specific work.
        selectedItem = bottomNav.getMenu().getItem(0);
        bottomNav.setOnNavigationItemSelectedListener(item -> handleNavigationItem(item));
        // Starts the launch chain: welcome ad, then notifications, then the update check.
        showWelcomeAd();
        Intent intent = getIntent();
        // The QR shortcut action opens the ride-code page directly; otherwise the tab saved under
        // settingChooseTabIndex, default 0, is restored.
        if (TextUtils.equals(intent.getAction(), "android.ucity.action.qrcode.shortcut"))
            viewPager.setCurrentItem(2);
        else
            setCurrentTab(MyApplication.prefs.getInt("settingChooseTabIndex", 0));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelvovo.smartmetro.gate.record.new_message");
        registerReceiver(messageReceiver, filter);
        handleSchemeUri(intent);
        // The key includes the version code, so the permission prompt appears once per installed
        // version; e.g. version code 57 stores firstOpen57 = 1 after the first launch.
        int isFirstOpen = MyApplication.prefs.getInt("firstOpen" + Util.getVersionCode(activityContext), -1);
        if (isFirstOpen < 0) {
            // The subscription ignores the result; this only prompts the user.
            new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe();
            MyApplication.prefsEditor.putInt("firstOpen" + Util.getVersionCode(activityContext), 1).apply();
        }
    }

    /**
     * Switches pages for a bottom-bar tap and returns true so the bar keeps the item selected.
     * Page-specific work runs only when the tapped item differs from selectedItem, while the
     * window flags, QR button styling and analytics event below run on every tap.
     */
    private boolean handleNavigationItem(MenuItem item) {

        Window window = getWindow();
        // Stays "index0" for a repeated tap or an unknown item, so the analytics event then
        // reports index0.
        String tabName = "index0";
        switch (item.getItemId()) {
            case R.id.menu_index:
                if (selectedItem != item) {
                    selectedItem = item;
                    tabName = "index0";
                    viewPager.setCurrentItem(0);
                    setFullscreen(window);
                }
                break;
            case R.id.menu_travel:
                if (selectedItem != item) {
                    selectedItem = item;
                    applyStatusBarStyle(window);
                    tabName = "index1";
                    // After moving to page 1, the travel fragment the pager holds at that position
                    // is asked to refresh if it needs to.
                    viewPager.setCurrentItem(1);
                    ((TravelFragment) sectionsAdapter.instantiateItem(viewPager, 1)).refreshIfNeeded();
                }
                break;
            case R.id.menu_qr_code:
                if (selectedItem != item) {
                    selectedItem = item;
                    viewPager.setCurrentItem(2);
                    setFullscreen(window);
                    tabName = "index2";

                    // Each ride-code type has its own refresh call; HeFeiQrCodePayFragment and
                    // InterflowFragment get none on this tab switch.
                    Object o = fragments.get(2);
                    if (o instanceof QrCodePayFragment) {
                        ((QrCodePayFragment) o).refreshOnShow();
                    } else if (o instanceof ZenvoNoFragment) {
                        ((ZenvoNoFragment) o).refresh();
                    } else if (o instanceof AlipayFragment) {
                        ((AlipayFragment) o).onPageVisible();
                    } else if (o instanceof WenZhouQrCodePayFragment) {
                        ((WenZhouQrCodePayFragment) o).refreshIfPageActive();
                    }
                }
                break;
            case R.id.menu_life:
                if (selectedItem != item) {
                    selectedItem = item;
                    // The life fragment held at position 3 is asked to reload before the pager
                    // moves to that page.
                    tabName = "index3";
                    ((LifeFragment) sectionsAdapter.instantiateItem(viewPager, 3)).reloadIfNotFirst();
                    viewPager.setCurrentItem(3);
                    setFullscreen(window);
                }
                break;
            case R.id.menu_mine:
                if (selectedItem != item) {
                    selectedItem = item;
                    viewPager.setCurrentItem(4);
                    tabName = "index4";
                    applyStatusBarStyle(window);
                }
                break;
            default:
                break;
        }
        // Runs on every tap, after any status-bar styling chosen above, so fullscreen is cleared
        // and the status bar made transparent whichever tab was hit.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        supportInvalidateOptionsMenu();
        // Only the ride-code tab gets the raised styling and FLAG_SECURE, which keeps the window
        // out of screenshots and screen recordings; every other tab clears the flag again.
        if (item.getItemId() == R.id.menu_qr_code) {
            qrIcon.setImageResource(R.drawable.tab_qr_on);
            qrButton.setBackground(getResources().getDrawable(R.drawable.bg_tab_qr_on));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Elevation 8dp with translationZ -4dp gives the button a net z of 4dp.
                qrButton.setElevation(Util.convertDpToPixel(8, activityContext));
                qrButton.setTranslationZ(Util.convertDpToPixel(-4, activityContext));
            }
            //设置防截屏
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            qrIcon.setImageResource(R.drawable.tab_qr_off);
            qrButton.setBackground(getResources().getDrawable(R.drawable.bg_tab_qr_off));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                qrButton.setElevation(0);
                qrButton.setTranslationZ(0);
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Logged even for a repeated tap, with the tabName left at its default in that case.
        AnalyticsHelper.onCountEvent(activityContext, "main_navigation_item_click_event", "main_navigation_channel", tabName);
        return true;
    }


    /**
     * Swaps page 2 in the backing list and notifies the adapter. Because getItemPosition returns
     * POSITION_NONE for every ride-code type, the pager drops the old page and asks getItem for
     * the new one. Callers here all run on the main thread, as pager updates require.
     */
    public void replaceQrFragment(Fragment fragment) {
        Log.e("INTERCON_onResponse", fragment.toString());
        fragments.set(2, fragment);
        sectionsAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the blocking User.getOrgList call on a new thread; the result returns to the main
     * thread through orgHandler.
     */
    private void loadOrgList() {

        new Thread(() -> {
            requestOrgList();
        }).start();


    }

    /**
     * Runs on the worker thread; packs the result code and data into a bundle tagged 10003 so
     * orgHandler can tell it apart.
     */
    private void requestOrgList() {

        RequestResultModel result = User.getOrgList(this);
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("code", result.code);
        bundle.putString("data", result.getData());
        msg.arg1 = 10003;
        msg.setData(bundle);
        orgHandler.sendMessage(msg);

    }

    /**
     * Fetches the user's UID with the app token, initialises the intercon SDK with it, stores the
     * returned accessToken and then loads the organisation list. Request errors are ignored, so a
     * failure leaves no token and no list until a later onResume tries again.
     */
    private void loginAndFetchToken() {


        new HttpRequest(activityContext).setUrl("https://qr.transit.example/itps/tp/identity/100/info").addToken().postAsync(new HttpRequest.RequestCallback() {
            @Override
            public void onSuccess(Object resultData) {

                JSONObject json = (JSONObject) resultData;
                try {
                    // A response without UID throws here, which is logged and stops the chain.
                    String uid = json.getString("UID");
                    // Comm.initSDK runs inside the request callback; only storing the token and
                    // the list request are moved to the UI thread.
                    RequestResultModel res = Comm.initSDK(MainActivity.this, "YOUR_SDK_APP_ID", uid, AppConfig.PRODUCE_CODE);
                    runOnUiThread(() -> saveAccessToken(res));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Empty SDK data or a missing accessToken key leaves the stored token unchanged and
            // skips the list request; the token is written with commit before loadOrgList starts.
            private void saveAccessToken(RequestResultModel res) {
                String data = res.getData();
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jData = new JSONObject(data);
                        String access = jData.getString("accessToken");
                        MyApplication.prefsEditor.putString("accessToken", access).commit();
                        loadOrgList();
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
     * Rebuilds CityRegistry.cities from the orgList JSON and, when the saved default region is
     * among the entries, swaps in the matching ride-code fragment. Remote entries keep their order
     * except ningbo_metro, which moves to the front, and the Wenzhou and Hefei entries are
     * appended after them with the false flag. Example: orgList [a, ningbo_metro, b] becomes
     * [ningbo_metro, a, b, wenzhou_metro, hefei_metro].
     */
    private void parseOrgList(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {

                List<HashMap<String, Object>> orgs = new ArrayList<>();
                JSONObject jData = new JSONObject(data);
                // A missing orgList or a missing field in any item throws, and since the registry
                // is assigned only after the loop, it then stays as it was.
                JSONArray jArray = jData.getJSONArray("orgList");

                for (int i = 0; i < jArray.length(); i++) {


                    JSONObject jItem = jArray.getJSONObject(i);


                    String name = jItem.getString("orgName");
                    String orgId = jItem.getString("orgID");
                    String targetUserId = jItem.getString("targetUserID");
                    String backgroundImg = jItem.getString("logo");

                    if (orgId.equals("ningbo_metro")) {

                        orgs.add(0, CityRegistry.createEntry(name, 0, orgId, targetUserId, true, R.mipmap.ic_pelvovo, backgroundImg));
                    } else {

                        orgs.add(CityRegistry.createEntry(name, 0, orgId, targetUserId, true, R.mipmap.ic_pelvovo, backgroundImg));

                    }

                }
                orgs.add(CityRegistry.createEntry("温州地铁", 0, "wenzhou_metro", "", false, R.mipmap.ic_wz_metro, ""));
                orgs.add(CityRegistry.createEntry("合肥地铁", 0, "hefei_metro", "", false, R.mipmap.ic_hf_metro, ""));

                // A non-empty registry stops onResume from requesting the list again and lets
                // onCreate resolve registry regions.
                CityRegistry.cities = orgs;

                String regionDefault = MyApplication.prefs.getString("metro_area_defaults", "");
                for (int i = 0; i < CityRegistry.cities.size(); i++) {


                    HashMap<String, Object> item = CityRegistry.cities.get(i);

                    String title = item.get("title").toString();
                    String orgId = item.get("orgId").toString();
                    String userId = item.get("userId").toString();
                    // Every entry whose orgId equals the default triggers a swap, so if several
                    // match, the last one stays on page 2.
                    if (orgId.equals(regionDefault)) {

                        if (orgId.equals("ningbo_metro")) {
                            replaceQrFragment(QrCodePayFragment.newInstance(title, orgId, userId));
                        } else if (orgId.equals("wenzhou_metro")) {
                            replaceQrFragment(WenZhouQrCodePayFragment.newInstance(title, orgId, userId));
                        }
                        else if (orgId.equals("hefei_metro")){
                            replaceQrFragment(HeFeiQrCodePayFragment.newInstance(title, orgId, userId));
                        }
                        else {

                            replaceQrFragment(InterflowFragment.newInstance(title, orgId, userId));
                        }

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }


    /**
     * Registered in onResume and unregistered in onPause, so it reacts to connectivity broadcasts
     * only while the activity is in the foreground. When a network is available it asks the
     * fragment on the current page to refresh; pages 0 and 4 are left alone.
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (NetworkUtil.isNetworkAvailable(context)) {
                if (viewPager != null) {
                    switch (viewPager.getCurrentItem()) {
                        case 1:
                            ((TravelFragment) sectionsAdapter.instantiateItem(viewPager, 1)).refreshStations();
                            break;
                        case 2:
                            // Branches on the ride-code type the pager holds;
                            // HeFeiQrCodePayFragment has no case here and is not refreshed.
                            Object item = sectionsAdapter.instantiateItem(viewPager, 2);

                            if (item instanceof QrCodePayFragment) {

                                ((QrCodePayFragment) item).refreshPage();
                            } else if (item instanceof ZenvoNoFragment) {

                                ((ZenvoNoFragment) item).reset();
                            } else if (item instanceof AlipayFragment) {
                                ((AlipayFragment) item).onPageVisible();
                            } else if (item instanceof WenZhouQrCodePayFragment) {
                                ((WenZhouQrCodePayFragment) item).refreshIfPageActive();
                            } else if (item instanceof InterflowFragment) {
                                ((InterflowFragment) item).doNothing();
                            }
                            break;
                        case 3:
                            ((LifeFragment) sectionsAdapter.instantiateItem(viewPager, 3)).refreshIfNeeded();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Moves the update check onto the UI thread, since it is reached from dialog and image-loading
     * callbacks and may show a dialog.
     */
    private void checkAppUpdate() {

        runOnUiThread(() -> {

            checkUpdateFromIntent();
        });


    }

    /**
     * Reads update data from getIntent(), the activity's current intent. An update applies only
     * when InsideVersion exceeds the installed inside version, and the default -1 never does.
     * Level 9 forces the update, level 0 prompts once per inside version, level 1 prompts on every
     * check, and other levels show nothing.
     */
    private void checkUpdateFromIntent() {

        Intent intent = getIntent();

        int insideVersion = intent.getIntExtra("InsideVersion", -1);
        if (insideVersion > MyApplication.getInsideVersion(this)) {
            int level = intent.getIntExtra("Level", 1);

            switch (level) {

                case 9:
                    showUpdateDialog(intent.getStringExtra("DownloadUrl"), true, intent.getStringExtra("Version"), intent.getStringExtra("Memo"), "" + insideVersion);
                    break;
                case 0:
                    // Example: offered 42 with stored tipUpdateVersion 41 shows the dialog and
                    // stores 42, so a later check offering 42 again stays silent.
                    int tipUpdateVersion = MyApplication.prefs.getInt("tipUpdateVersion", 0);

                    if (tipUpdateVersion != insideVersion) {
                        MyApplication.prefsEditor.putInt("tipUpdateVersion", insideVersion).commit();
                        showUpdateDialog(intent.getStringExtra("DownloadUrl"), false, intent.getStringExtra("Version"), intent.getStringExtra("Memo"), insideVersion + "");
                    }
                    break;
                case 1:
                    showUpdateDialog(intent.getStringExtra("DownloadUrl"), false, intent.getStringExtra("Version"), intent.getStringExtra("Memo"), insideVersion + "");
                default:
                    break;
            }

        } else
            MyApplication.onNoUpdate();

    }

    /**
     * Shows the first WelcomeAd entry of the cached main_content, but only when its image is
     * already in the image cache; otherwise the ad is hidden at once while the image loads. Every
     * path ends in loadNotification, either directly or when the hide animation finishes. A
     * missing cache entry or a JSON error makes the main page visible and goes straight to
     * notifications.
     */
    private void showWelcomeAd() {
        JSONObject jsonObject = MyApplication.dataCache.getJsonObject("main_content");
        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("WelcomeAd");

                if (jsonArray.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        adLayout.setElevation(Util.convertDpToPixel(9, activityContext));
                    }
                    JSONObject jAd = jsonArray.getJSONObject(0);
                    // Long screens use the ImageUrlL variant of the ad image.
                    final String imageUrl = jAd.getString(Util.isLongScreen(getWindowManager()) ? "ImageUrlL" : "ImageUrl");

                    // Uncached image: the ad is hidden right away, which also reveals the main
                    // page, while the image load still starts.
                    if (!MyApplication.imageLoader.isImageCached(imageUrl)) {
                        hideWelcomeAd();
                        MyApplication.imageLoader.displayImage(adImage, imageUrl);
                    } else {
                        MyApplication.imageLoader.displayImage(adImage, imageUrl);
                        adImage.setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.VISIBLE);
                        countDownText.setVisibility(View.VISIBLE);
                        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                        animation.setDuration(500);
                        adImage.startAnimation(animation);
                        // Three-second countdown ticking every 100ms; the label shows whole
                        // seconds rounded up, e.g. 2950ms gives 3s, 1950ms gives 2s and 950ms
                        // gives 1s.
                        CountDownTimer cdt = new CountDownTimer(3000, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // In the last 800ms the main page is made visible underneath so it
                                // is already there when the ad fades out.
                                if (millisUntilFinished < 800) {
                                    if (mainPage.getVisibility() == View.GONE)
                                        mainPage.setVisibility(View.VISIBLE);
                                }
                                countDownText.setText("跳过 " + (millisUntilFinished / 1000 + 1) + "s");
                            }

                            @Override
                            public void onFinish() {
                                hideWelcomeAd();
                            }
                        };
                        cdt.start();
                        // Tapping the ad opens its target in the web view while the countdown
                        // keeps running.
                        adImage.setOnClickListener(v -> openAdJump(jAd, v));
                        countDownText.setOnClickListener(v -> skipAd(cdt, v));
                    }
                } else {
                    // An empty WelcomeAd array means no ad, so the chain moves straight to
                    // notifications.
                    loadNotification();
                    adLayout.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        adLayout.setElevation(0);
                    }
                    mainPage.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                loadNotification();
                mainPage.setVisibility(View.VISIBLE);
                adLayout.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    adLayout.setElevation(0);
                }
            }
        } else {
            loadNotification();
            mainPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the ad's URL-decoded jumpUrl with its title in WebViewActivity; a missing key or bad
     * encoding only logs the exception and opens nothing.
     */
    private void openAdJump(JSONObject jAd, View v) {

        Intent intent = new Intent(activityContext, WebViewActivity.class);
        try {
            String url = URLDecoder.decode(jAd.getString("jumpUrl"), "utf8");
            intent.putExtra("URL", url);
            intent.putExtra("title", jAd.getString("title"));
            startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Cancels the countdown first so its onFinish does not run hideWelcomeAd a second time.
     */
    private void skipAd(CountDownTimer cdt, View v) {
        cdt.cancel();
        hideWelcomeAd();
    }

    /**
     * Fades the ad layer out over 300ms, then hides it and starts loadNotification. The main page
     * is made visible before the fade starts so it shows through the fading ad.
     */
    private void hideWelcomeAd() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        // With fill-after off, the layout's own visibility, set to GONE when the animation ends,
        // decides what is drawn afterwards.
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadNotification();
                adLayout.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    adLayout.setElevation(0);
                }
                adImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (mainPage.getVisibility() == View.GONE)
            mainPage.setVisibility(View.VISIBLE);
        adLayout.startAnimation(animation);
    }

    /**
     * Handles scheme links delivered while the activity is already running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSchemeUri(intent);
    }

    /**
     * Routes a schemeUri extra. Host welcome dispatches on the page parameter (missing means "0"):
     * 0 switches tab, 1 opens the record list at an index, 2 opens a record detail by ordercode, 3
     * the ride list, 4 the bank card list, 5 a URL in the web view; other pages do nothing. Host
     * main only switches tab.
     */
    private void handleSchemeUri(Intent intent) {

        Uri uri = intent.getParcelableExtra("schemeUri");
        if (uri != null) {
            Log.e("schemeUri", uri.toString());

            String host = uri.getHost();
            if (host.equals("welcome")) {
                String page = uri.getQueryParameter("page");
                if (TextUtils.isEmpty(page)) {
                    page = "0";
                }
                switch (page) {
                    case "0":
                        //主页
                        setCurrentTab(parsePageIndex(uri));
                        break;
                    case "1":
                        //回跳到对应参与记录
                        startActivity(new Intent(MainActivity.this, QrMetroRecordListActivity.class)
                                .putExtra("index", parsePageIndex(uri)));
                        break;
                    case "2":
                        //获取ordercode
                        String ordercode = uri.getQueryParameter("ordercode");
                        startActivity(new Intent(MainActivity.this, QrMetroRecordDetailActivity.class)
                                        .putExtra("OrderCode", ordercode));
                        break;
                    case "3":
                        //乘车列表
                        startActivity(new Intent(MainActivity.this, QrMetroRideListActivity.class));
                        break;
                    case "4":
                        //银行卡列表
                        startActivity(new Intent(MainActivity.this, BankInformationActivity.class));
                        break;
                    case "5":
                        //跳转到url
                        String Url = uri.getQueryParameter("url");
                        // Page 5 needs a url parameter, which is URL-decoded; hideMenu is true
                        // only for the exact value "1".
                        if (!TextUtils.isEmpty(Url)) {
                            try {
                                Intent intent1 = new Intent(activityContext, WebViewActivity.class);
                                intent1.putExtra("URL", URLDecoder.decode(Url, "utf8"));
                                intent1.putExtra("title", uri.getQueryParameter("title"));
                                intent1.putExtra("hideMenu", TextUtils.equals(uri.getQueryParameter("hideMenu"), "1"));
                                startActivity(intent1);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            } else if (uri.getHost().equals("main")) {

                setCurrentTab(parsePageIndex(uri));

            }
        }
    }

    /**
     * Uses cached main_notification entries when present, otherwise fetches the JSON array over
     * HTTP. A failed request is ignored, so neither a banner nor the update check follows on that
     * path.
     */
    private void loadNotification() {
        JSONArray notificationArray = MyApplication.dataCache.getJsonArray("main_notification");
        if (notificationArray != null && notificationArray.length() > 0) {
            showNotifications(notificationArray);
        } else {
            new HttpRequest(activityContext, "https://app.transit.example/json/main_notification.json", new HttpRequest.RequestCallback() {
                @Override
                public void onSuccess(Object resultData) {
                    // The request result is cast to JSONArray and handled on the UI thread.
                    runOnUiThread(() -> showNotifications((JSONArray) resultData));
                }

                @Override
                public void onError(int code, String message) {

                }
            }).doGet();
        }
    }

    /**
     * Builds banner items from the array and shows the dialog once the first item's image is
     * cached, loading and caching it first if needed. An empty array skips the dialog and goes to
     * the update check; an item missing a field throws, which is logged and ends the chain.
     */
    private void showNotifications(JSONArray array) {

        final List<BannerItem> items = new ArrayList<>();
        try {
            if (array.length() < 1) {
                checkAppUpdate();
                return;
            }
            for (int i = 0; i < array.length(); i++) {

                JSONObject jNotification = array.getJSONObject(i);

                int id = jNotification.getInt("Id");
                // Read only to require the key: a notification without showType throws and drops
                // the whole list.
                jNotification.getInt("showType");
                String imageUrl = jNotification.getString("ImageUrl");
                String jumpUrl = jNotification.getString("jumpUrl");
                boolean isJump = jNotification.getBoolean("isJump");
                String title = jNotification.getString("title");

                items.add(new BannerItem(id, imageUrl, jumpUrl, isJump, title));


            }

            // Only the first item's image is preloaded; the others are not checked here.
            String imageUrl = items.get(0).getImageUrl();

            if (MyApplication.dataCache.getCachedBitmap(imageUrl) != null) {
                showNotificationDialog(items);
            } else {
                // The listener only handles a completed load, so a failed image load shows no
                // dialog and skips the update check.
                MyApplication.imageLoader.getLoader().loadImage(imageUrl, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        MyApplication.dataCache.putBitmap(imageUrl, loadedImage);
                        showNotificationDialog(items);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Closing the banner dialog continues the chain with checkAppUpdate. The dialog is shown only
     * when Util.isLiving returns true for this activity; when it is not shown, the update check is
     * not reached either.
     */
    private void showNotificationDialog(List<BannerItem> items) {
        BannerDialog dialog = new BannerDialog(this, items, new BannerDialog.DismissListener() {
            @Override
            public void onClosed() {
                checkAppUpdate();
            }
        });

        if (Util.isLiving(this))
            dialog.show();
    }


    /**
     * Reads the index query parameter as a tab index. A missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException, which is logged and leaves 0; e.g. index=3
     * gives 3, index=7 gives 0.
     */
    private int parsePageIndex(Uri uri) {
        int index = 0;
        try {
            index = Integer.parseInt(uri.getQueryParameter("index"));
            //超出 0~4 范围时回到 0
            if (index > 4 | index < 0) {
                index = 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Registers the network receiver on each resume, paired with the unregister in onPause. With
     * no metroArea set, it resets page 2 to the default ride code and saves ningbo_metro as the
     * default. With one set and an empty registry, it loads the organisation list, fetching a
     * token first when none is stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver instance is created once and reused across resumes.
        if (networkReceiver == null) {
            networkReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

        if (TextUtils.isEmpty(MyApplication.metroArea)) {
            replaceQrFragment(QrCodePayFragment.newInstance("示例城轨乘车码", "ningbo_metro", ""));
            MyApplication.prefsEditor.putString("metro_area_defaults", "ningbo_metro").commit();
        }

        if (!TextUtils.isEmpty(MyApplication.metroArea) && CityRegistry.cities.size() == 0) {


            String localToken = MyApplication.prefs.getString("accessToken", "");


            if (TextUtils.isEmpty(localToken)) {
                loginAndFetchToken();
            } else {
                loadOrgList();
            }

        }


    }

    @Override
    protected void onPause() {
        // Undoes the registration made by the preceding onResume before the superclass pause runs.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        super.onPause();

    }

    /**
     * Moves the pager and the bottom bar together; the index is expected in 0..4, as
     * parsePageIndex ensures for link input.
     */
    public void setCurrentTab(int index) {
        viewPager.setCurrentItem(index);
        bottomNav.setCurrentItem(index);
    }

    /**
     * Returns false once onDestroy has cleared viewPager, so late calls need no null check.
     */
    public boolean isCurrentPage(int index) {
        if (viewPager == null) {
            return false;
        } else {
            return index == viewPager.getCurrentItem();
        }
    }

    /**
     * Maps returning screens to a new ride-code page. On RESULT_OK, 16333, 16334 and 16335 save
     * shanghai_metro, hefei_metro or wenzhou_metro as the default and swap page 2, and a cancel
     * shows a toast. 428 opens card binding when no bank card exists. 17335 carries orgName, orgId
     * and userId and picks the fragment type by orgId. The default is saved with commit before
     * each swap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16333) {
            if (resultCode == RESULT_OK) {
                MyApplication.prefsEditor.putString("metro_area_defaults", "shanghai_metro").commit();
                replaceQrFragment(ZenvoNoFragment.newInstance());
            } else if (resultCode == RESULT_CANCELED)
                MyApplication.showToast("授权取消");
        } else if (requestCode == 16334) {
            if (resultCode == RESULT_OK) {
                MyApplication.prefsEditor.putString("metro_area_defaults", "hefei_metro").commit();
                replaceQrFragment(HeFeiQrCodePayFragment.newInstance("合肥地铁乘车码", "hefei_metro", ""));
            } else if (resultCode == RESULT_CANCELED)
                MyApplication.showToast("授权取消");
        }
        else if (requestCode == 16335) {

            if (resultCode == RESULT_OK) {
                MyApplication.prefsEditor.putString("metro_area_defaults", "wenzhou_metro").commit();
                replaceQrFragment(WenZhouQrCodePayFragment.newInstance("温州地铁乘车码", "wenzhou_metro", ""));
            } else if (resultCode == RESULT_CANCELED)
                MyApplication.showToast("授权取消");

        } else if (requestCode == 428) {
            if (resultCode == RESULT_OK) {
                if (!MyApplication.hasBankCard()) {
                    startActivity(new Intent(this, BankCardBindNextActivity.class));
                }
            }
        } else if (requestCode == 17335) {

            if (resultCode == RESULT_OK) {
                // On RESULT_OK this path expects a non-null data intent with an orgId extra.
                String title = data.getStringExtra("orgName");
                String orgId = data.getStringExtra("orgId");
                String regionUserId = data.getStringExtra("userId");

                if (orgId.equals("ningbo_metro")) {

                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    replaceQrFragment(QrCodePayFragment.newInstance(title, orgId, regionUserId));
                }
                else if (orgId.equals("wenzhou_metro")){

                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    replaceQrFragment(WenZhouQrCodePayFragment.newInstance(title, orgId, regionUserId));

                }
                else if (orgId.equals("hefei_metro")){

                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    replaceQrFragment(HeFeiQrCodePayFragment.newInstance(title, orgId, regionUserId));

                }

                else {
                    MyApplication.prefsEditor.putString("metro_area_defaults", orgId).commit();
                    replaceQrFragment(InterflowFragment.newInstance(title, orgId, regionUserId));
                }

            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back on the travel page is handed to the travel fragment and consumed; anywhere else back
     * finishes the activity. The method returns false for that finishing back and for every other
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewPager.getCurrentItem() == 1) {
                ((TravelFragment) sectionsAdapter.instantiateItem(viewPager, 1)).onKeyDown(keyCode, event);
                return true;
            }
            finish();
        }
        return false;
    }

    /**
     * Ends the whole process, not only this activity.
     */
    public void exitApp() {
        System.exit(0);
    }

    /**
     * Clears view and adapter references and unregisters the message receiver from onCreate;
     * isCurrentPage and the network receiver check viewPager for null after this.
     */
    @Override
    protected void onDestroy() {
        sectionsAdapter = null;
        viewPager = null;
        downloadDialog = null;
        qrButton = null;
        qrIcon = null;
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * Serves pages from the fragments list, which it holds by reference, so an edit made by
     * replaceQrFragment is seen on the next getItem.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragmentList;

        public SectionsPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragmentList) {

            super(fragmentManager);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {

            return fragmentList.get(position);
        }

        /**
         * Other pages keep the superclass result, POSITION_UNCHANGED, so only page 2 is rebuilt on
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            Log.e("utag_getItemPosition", object.toString());
            //乘车码页返回 POSITION_NONE,替换后重新创建
            if (object instanceof QrCodePayFragment
                    || object instanceof ZenvoNoFragment
                    || object instanceof AlipayFragment
                    || object instanceof WenZhouQrCodePayFragment
                    || object instanceof HeFeiQrCodePayFragment
                    || object instanceof InterflowFragment) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }

        }

        /**
         * Fixed at five pages regardless of the list, so the list must hold at least five
         * fragments.
         */
        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Click handler for the central QR button; it selects tab 2 on both the bar and the pager.
     */
    public void onclick(View view) {
        switch (view.getId()) {

            case R.id.qr_code:
                bottomNav.setCurrentItem(2);
                viewPager.setCurrentItem(2);
                break;
            default:
                break;

        }
    }

    /**
     * Listeners fed by dispatchTouchEvent; callers add and remove their own.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    public interface TouchListener {
        void onTouchEvent(MotionEvent event);
    }

    public void addTouchListener(TouchListener touchListener) {
        touchListeners.add(touchListener);
    }

    public void removeTouchListener(TouchListener touchListener) {
        touchListeners.remove(touchListener);
    }

    /**
     * While page 1 is current, every touch event goes to all listeners before normal dispatch;
     * listeners cannot consume an event, as the superclass result is always returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (TouchListener listener : touchListeners) {
            if (viewPager.getCurrentItem() == 1) {
                listener.onTouchEvent(event);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Update arguments saved while the storage permission request is pending and replayed by
     * onRequestPermissionsResult.
     */
    private String downloadUrl;
    private String downloadVersion;

    /**
     * Without storage permission, requests it under code 12309 and saves the arguments. With it,
     * shows the progress dialog and downloads into the cache directory as update<version>.apk; the
     * update dialog passes the inside version, so "42" gives update42.apk. Progress goes through
     * downloadHandler as what=100 messages with an Integer percent in obj, starting at 0.
     */
    public void startDownloadApk(String url, String version) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12309);
            downloadUrl = url;
            downloadVersion = version;

        } else {
            //dialog,弹出对话框
            downloadDialog = new DownloadProgressDialog(this);
            downloadDialog.setCancelable(true);
            downloadDialog.show();

            //开始下载
            Message message = downloadHandler.obtainMessage();
            message.what = 100;
            message.obj = 0;
            downloadHandler.sendMessage(message);

            //开始下载文件
            FileDownloader.getInstance().download(url, getCacheDir() + File.separator, "update" + version + ".apk", new FileDownloader.DownloadCallback() {

                // Installation is started before the progress is set to 100 and the dialog is
                // dismissed.
                @Override
                public void onSuccess(File file) {
                    //安装apk文件
                    installApk(file);

                    //下载完成,更新进度为100%
                    Message message = downloadHandler.obtainMessage();
                    message.what = 100;
                    message.obj = 100;
                    downloadHandler.sendMessage(message);

                    //关闭对话框
                    downloadDialog.dismiss();
                }

                @Override
                public void onProgress(int progress) {

                    Message message = downloadHandler.obtainMessage();
                    message.what = 100;
                    message.obj = progress;
                    downloadHandler.sendMessage(message);
                    Log.e("UTAG_DOWNLOAD_PROGRESS", progress + "");

                }

                // A failure only closes the dialog and shows a toast; the update dialog that
                // started the download stays as it was.
                @Override
                public void onFailure(String error) {

                    //关闭对话框
                    downloadDialog.dismiss();
                    //显示Toast提示
                    MyApplication.showToast("下载失败,请检查网络和存储空间是否正常");
                }
            });
        }
    }

    /**
     * On a grant, retries startDownloadApk with the saved arguments, which now goes straight to
     * the download; a denial or an empty result shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 12309) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownloadApk(downloadUrl, downloadVersion);
            } else {
                MyApplication.showToast("获取存储权限失败，无法下载更新");
            }
        }


    }

    /**
     * Bound to the main thread when the activity is constructed, so progress sent from download
     * callbacks updates the dialog there; messages while the dialog field is null are dropped.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 100) {
                int progress = (int) msg.obj;
                if (downloadDialog != null) {
                    downloadDialog.setProgress(progress);
                }
            }

        }
    };

    /**
     * Opens the system package installer for the downloaded APK.
     */
    private void installApk(File file) {

        Log.e("install", "开始执行安装: " + file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //修改文件权限
        ProcessBuilder builder = new ProcessBuilder("chmod", "644", file.toString());
        // The chmod process is started without waiting for it to finish; a failure to start is
        // only logged.
        try {
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //在Android 7.0以上,如果想采用Uri的方式去携带文件,那么必须采用FileProvider对文件路径进行转换
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.e("install", "版本大于 N ，开始使用 fileProvider 进行安装");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match a FileProvider declared for this app, and the file
            // must lie under one of its configured paths.
            Uri contentUri = FileProvider.getUriForFile(
                    this, "com.pelvovo.smartmetro.fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            Log.e("install", "正常进行安装");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }


    /**
     * Shows a non-cancelable dialog with version and memo. Both modes show the two-button layout;
     * in a forced update the left button ends the process, in an optional one it ignores the
     * update. insideVersion goes on to startDownloadApk as the version that names the file.
     */
    private void showUpdateDialog(String url, boolean forceUpdate, String version, String memo, String insideVersion) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();

        LinearLayout layoutNoForce = view.findViewById(R.id.layout_update_no_force);

        TextView mVersion = view.findViewById(R.id.tv_update_version);
        TextView mMemo = view.findViewById(R.id.tv_update_info);
        mVersion.setText(version);
        mMemo.setText(memo);

        TextView mForceText = view.findViewById(R.id.tv_update_force);

        if (forceUpdate) {       //强制更新


            mForceText.setVisibility(View.GONE);
            layoutNoForce.setVisibility(View.VISIBLE);

            TextView tvCancel = view.findViewById(R.id.tv_update_cancel);
            TextView tvUpdate = view.findViewById(R.id.tv_update);

            tvCancel.setText("退出");

            tvCancel.setOnClickListener(v -> exitOnUpdateCancel(dialog, v));

            // The forced dialog stays open after tapping update, since only the exit button
            // dismisses it.
            tvUpdate.setOnClickListener(v -> updateNow(url, insideVersion, v));

        } else {

            mForceText.setVisibility(View.GONE);
            layoutNoForce.setVisibility(View.VISIBLE);

            TextView tvCancel = view.findViewById(R.id.tv_update_cancel);
            TextView tvUpdate = view.findViewById(R.id.tv_update);

            tvCancel.setText("忽略");

            tvCancel.setOnClickListener(v -> ignoreUpdate(dialog, v));

            tvUpdate.setOnClickListener(v -> updateNowFromDialog(dialog, url, insideVersion, v));

        }
    }

    /**
     * Dismisses the dialog, logs the exit choice, then ends the process.
     */
    private void exitOnUpdateCancel(AlertDialog dialog, View v) {
        dialog.dismiss();
        AnalyticsHelper.onCountEvent(activityContext, "update_choose_click_event", "update_choose_channel", "exit");
        System.exit(0);
    }

    /**
     * Logs the update choice and starts the download while the forced dialog stays open.
     */
    private void updateNow(String url, String insideVersion, View v) {

        AnalyticsHelper.onCountEvent(activityContext, "update_choose_click_event", "update_choose_channel", "update");
        startDownloadApk(url, insideVersion);
    }

    /**
     * Logs the ignore choice and closes the dialog; the chain ends here.
     */
    private void ignoreUpdate(AlertDialog dialog, View v) {
        AnalyticsHelper.onCountEvent(activityContext, "update_choose_click_event", "update_choose_channel", "ignore");
        dialog.dismiss();
    }

    /**
     * Closes the optional dialog, logs the update choice and starts the download.
     */
    private void updateNowFromDialog(AlertDialog dialog, String url, String insideVersion, View v) {
        dialog.dismiss();
        AnalyticsHelper.onCountEvent(activityContext, "update_choose_click_event", "update_choose_channel", "update");
        startDownloadApk(url, insideVersion);
    }
}
