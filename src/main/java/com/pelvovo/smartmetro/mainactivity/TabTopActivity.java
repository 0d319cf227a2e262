/*
 * Drives the home tab. It builds the header, quick-entry buttons, banner, scrolling notices and
 * advert grid, and each section is filled by its own background task whose listener callback on
 * this activity redraws it. The two favourite stations come from GetHomePageStationsTask and their
 * live arrival data from GetStationsInTimeDataListTask; a one-second Runnable on handler counts
 * the stored remaining times down and refetches a station once its first value goes negative. The
 * static isCount flag gates that loop: onResume starts a station load only while it is false, and
 * onPause clears it. Version checks run through the Umeng update agent and through
 * CompareVersionTask, and update download progress arrives through sendMsg into updateHandler.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.ItvmTicketActivity;
import com.pelvovo.smartmetro.activities.StationCollectionActivity;
import com.pelvovo.smartmetro.activities.StationListActivity;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.adapter.adp_banner_home;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.UpdateFailDialog;
import com.pelvovo.smartmetro.dialogs.UpdateHintDialog;
import com.pelvovo.smartmetro.dialogs.UpdateProgressDialog;
import com.pelvovo.smartmetro.function.CaptureActivityAnyOrientation;
import com.pelvovo.smartmetro.function.location.StationSelectActivity;
import com.pelvovo.smartmetro.function.login.LoginActivity;
import com.pelvovo.smartmetro.function.mine.MineInformationCenterActivity;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.task.CompareVersionTask;
import com.pelvovo.smartmetro.task.GetAPPHomeAdvTask;
import com.pelvovo.smartmetro.task.GetHomePageStationsTask;
import com.pelvovo.smartmetro.task.GetLoopPictureTask;
import com.pelvovo.smartmetro.task.GetNewsListTask;
import com.pelvovo.smartmetro.task.GetStationsInTimeDataListTask;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.NoScrollGridView;
import com.pelvovo.smartmetro.widget.infiniteViewPager.InfiniteViewPager;
import com.pelvovo.smartmetro.widget.infiniteViewPager.indicator.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements one listener interface per background task plus the pull-to-refresh listener, so each
 * task reports straight back to this activity.
 */
public class TabTopActivity extends BaseActivity implements GetNewsListTask.OnNewsListListener, GetAPPHomeAdvTask.OnGetAPPHomeAdvListener, GetLoopPictureTask.OnGetLoopPictureListener
    , GetHomePageStationsTask.onGetHomePageStationsListener, GetStationsInTimeDataListTask.OnGetStationsInTimeDataListListener, CompareVersionTask.OnCompareVersionListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Time of the last accepted back press, compared in onKeyDown to spot a second press within
     * 2000 ms.
     */
    private long mExitTime;
    private ImageView img_back, img_left, img_right, imgRight;
    private TextView tv_title_header;
    private FloatScrollView fsvTabTop;
    /**
     * Result lists for the banner pictures (lpList) and the notice items (nList), each replaced
     * whenever its task answers with code 200.
     */
    private List<HashMap<String, Object>> lpList, nList;
    private LinearLayout specialLayout, ll_stationname1, ll_stationname2, llStation1direction, llStation2direction;
    private TextView tvHdd1, tvM1, tvYue1, tvHdd2, tvM2, tvYue2;
    private ImageView ivSubIn1, ivSubNone1, ivSubIn2, ivSubNone2;
    private TextView txtHour1, txtHour2, txtMinute1, txtMinute2;
    private TextView tv_stationname1, tv_way1, tv_next1, tv_stationname2, tv_way2, tv_next2;
    private ImageView lineNo1, lineNo2;
    private InfiniteViewPager infiniteViewPager;
    private CirclePageIndicator circlePageIndicator;
    private String uid, deviceID,token;
    private SharedPreferences shared;
    private LinearLayout llStation1, llStation2, layout_right;
    /**
     * Favourite stations; index 0 feeds the first countdown row and index 1 the second, and each
     * entry's "LineList" is replaced with live arrival data by OnGetStationsInTimeDataList.
     */
    private List<HashMap<String, Object>> stationList;
    /**
     * Last live-data response. The countdown Runnable waits while it is null, so its first
     * assignment is what lets the display start ticking.
     */
    private List<List<HashMap<String, Object>>> timeList;
    /**
     * Starts as an empty list and is replaced by the advert task's "list" on a code-200 answer.
     */
    private List<HashMap<String, Object>> advList = new ArrayList<>();
    private NoScrollGridView gv_topactivity_adv;
    /**
     * Rows shown by TopStationAdapter. A station click handler sets it to that station's
     * "LineList" just before it creates the adapter, because the adapter reads it at draw time
     * rather than copying it.
     */
    public List<HashMap<String, Object>> mData;
    /**
     * Static so the update listener can show toasts; onDestroy clears it only if it still points
     * at the instance being destroyed.
     */
    private static Context sContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Ids of the first two favourite stations, used to refetch one station's data when its
     * countdown runs out.
     */
    private String stationId1, stationId2;
    private ViewFlipper viewfli;
    private double latitude = 0, longitude = 0;
    private int leftSecond1, leftSecond2;
    private final int cirlceWidth = 7;
    /**
     * Set when the update agent reports a new version; OnCompareVersion then shows no update hint
     * of its own.
     */
    private boolean isAppNeedUpdate = false;
    /**
     * Static, so it is shared by every instance of this activity. While false, the countdown
     * Runnable does nothing and does not repost itself, which stops the loop.
     */
    private static boolean isCount = false;
    /**
     * Public static switch that makes the "no update" branch show a toast; the listener resets it
     * after that branch.
     */
    public static boolean isClickVersionDetected = false;
    /**
     * Fixed spare space added to the space check before an update download, 10 * 1024 * 1024 =
     * 10485760 bytes.
     */
    private long T_SIZE = 10 * 1024 * 1024l;//10MB

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sContext = this;
        topImageWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        // Banner height is the screen width scaled by 294/750 in integer arithmetic, e.g. 1080 *
        // 294 / 750 = 423.
        topImageHeight = (topImageWidth * 294 / 750);
        deviceID = MyApplication.getInstance().getUniqueID();  //友盟统计专用deviceid
        setContentView(R.layout.activity_tab_top);
        UmengUpdateAgent.update(this);
        // initView must run before the smoothScrollTo below, since it assigns fsvTabTop, and it
        // also creates failDialog, which updateHandler needs.
        initView();
        checkVersionUpdate();
        initAdv();
        fsvTabTop.smoothScrollTo(0, 0);
        // The refresh layout is set up here, before onResume starts the station load whose
        // callback turns the spinner off.
        initSwipRefresh();
    }

    /**
     * Wires the pull-to-refresh gesture to onRefresh and sets the four spinner colours.
     */
    private void initSwipRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_member);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    //刷新方法
    @Override
    public void onRefresh() {
        // Reloads every section. The pending countdown tick is removed first so it cannot run
        // against the list being replaced; the new station load reposts the Runnable and stops the
        // spinner.
        initBanner();

        initNotice();
        initAdv();
        handler.removeCallbacks(runnable);
        askForGetHomePageStations();
    }

    private void checkVersionUpdate() {
        //检查版本信息
        String Path = Environment.getDataDirectory().getPath();
        // With the platform data directory, the path becomes "/data/data/<package>/SmartMetro/";
        // the local version file sits under its assets folder.
        Path += "/data/" + getPackageName() + "/SmartMetro/";
        // ReadTxtFile returns "0.0.0" when the file is missing or the path is a directory, so the
        // task always gets a version string.
        String version = ReadTxtFile(Path + "assets/version.txt");
        CompareVersionTask task = new CompareVersionTask(this);
        task.setListener(this);
        // The answer arrives in OnCompareVersion.
        task.execute(version);
    }

    private void initAdv() {
        gv_topactivity_adv = (NoScrollGridView) findViewById(R.id.gv_topactivity_adv);
        // The grid is looked up before the request so drawAPPHomeAdv can fill it when
        // onGetAPPHomeAdv answers.
        askForAdv();
    }

    private void initNotice() {
        viewfli = (ViewFlipper) super.findViewById(R.id.viewfli);
        GetNewsListTask task = new GetNewsListTask(this);
        task.setListener(this);
        // The four integer arguments are passed to the task as given; onNewsList receives the
        // result and fills viewfli.
        task.execute(0, 1, 10, 6);


    }

    private void initView() {
        tv_title_header = (TextView) findViewById(R.id.tv_title_header);
        // The header title and right-hand message icon are set here because this tab's layout
        // holds the shared header views.
        tv_title_header.setText("示例城轨官方应用");
        imgRight = (ImageView)findViewById(R.id.img_right);
        imgRight.setImageResource(R.drawable.nav_btn_message_def);
        imgRight.setVisibility(View.VISIBLE);
        imgRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // token is loaded from the "userInfo" preferences in onResume and
                // askForGetHomePageStations. An empty value sends the user to login; otherwise the
                // message centre opens.
                if (token.equals("")) {
                    JumpToLogin();
                } else {
                    StartActivity(MineInformationCenterActivity.class);
                }
            }
        });
        //scanbar
        img_back = (ImageView) findViewById(R.id.img_left);
        // The left header button is reused as a scan button, with a scan icon replacing the back
        // arrow.
        img_back.setVisibility(View.VISIBLE);
        img_back.setImageResource(R.drawable.nav_btn_scan);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The scanner is launched from the parent activity with a capture screen that can
                // rotate, because orientation locking is turned off.
                IntentIntegrator integrator = new IntentIntegrator(getParent());
                integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        });
        // Both station-name areas open the same collection screen.
        ll_stationname1 = (LinearLayout) findViewById(R.id.ll_stationname1);
        ll_stationname1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StartActivity(StationCollectionActivity.class);

            }
        });
        ll_stationname2 = (LinearLayout) findViewById(R.id.ll_stationname2);
        ll_stationname2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StartActivity(StationCollectionActivity.class);

            }
        });
        llStation1 = (LinearLayout) findViewById(R.id.ll_top_station1);
        llStation2 = (LinearLayout) findViewById(R.id.ll_top_station2);
        llStation1direction = (LinearLayout) findViewById(R.id.ll_top_station1direction);
        // The empty listeners still mark these direction areas as clickable, so taps on them are
        // consumed here and do nothing.
        llStation1direction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        llStation2direction = (LinearLayout) findViewById(R.id.ll_top_station2direction);
        llStation2direction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        txtHour1 = (TextView) findViewById(R.id.txtHour1);
        txtHour2 = (TextView) findViewById(R.id.txtHour2);
        txtMinute1 = (TextView) findViewById(R.id.txtMinute1);
        txtMinute2 = (TextView) findViewById(R.id.txtMinute2);
        tvYue1 = (TextView) findViewById(R.id.tv_tt_yue1);
        tvM1 = (TextView) findViewById(R.id.tv_tt_m1);
        tvHdd1 = (TextView) findViewById(R.id.tv_tt_hdd1);
        ivSubIn1 = (ImageView) findViewById(R.id.iv_tt_subin1);
        ivSubNone1 = (ImageView) findViewById(R.id.iv_tt_subnone1);
        tvYue2 = (TextView) findViewById(R.id.tv_tt_yue2);
        tvM2 = (TextView) findViewById(R.id.tv_tt_m2);
        tvHdd2 = (TextView) findViewById(R.id.tv_tt_hdd2);
        ivSubIn2 = (ImageView) findViewById(R.id.iv_tt_subin2);
        ivSubNone2 = (ImageView) findViewById(R.id.iv_tt_subnone2);
        tv_stationname1 = (TextView) findViewById(R.id.tv_stationname1);
        tv_stationname2 = (TextView) findViewById(R.id.tv_stationname2);
        tv_way1 = (TextView) findViewById(R.id.tv_way1);
        tv_way2 = (TextView) findViewById(R.id.tv_way2);
        tv_next1 = (TextView) findViewById(R.id.tv_next1);
        tv_next2 = (TextView) findViewById(R.id.tv_next2);
        lineNo1 = (ImageView) findViewById(R.id.lineNo1);
        lineNo2 = (ImageView) findViewById(R.id.lineNo2);
        LinearLayout llLandList = (LinearLayout) findViewById(R.id.ll_tt_landlist);
        llLandList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartActivity(StationListActivity.class);
            }
        });
        LinearLayout llRoute = (LinearLayout) findViewById(R.id.ll_tt_route);
        llRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens station selection with type "start"; the parent activity starts it, so the
                // request code 129 result is delivered to the parent.
                Intent intent = new Intent(TabTopActivity.this, StationSelectActivity.class);
                intent.putExtra("type", "start");
                getParent().startActivityForResult(intent, 129);
            }
        });
        LinearLayout llCollect = (LinearLayout) findViewById(R.id.ll_tt_collect);
        llCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collection and ticket both need a logged-in user, checked by isNeedLogin before
                // either screen opens.
                if (isNeedLogin()) {
                    StartLogin(context);
                } else {
                    Intent intent = new Intent(context, StationCollectionActivity.class);
                    startActivity(intent);
                }
            }
        });
        LinearLayout llTicket = (LinearLayout) findViewById(R.id.ll_tt_ticket);
        llTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNeedLogin()) {
                    StartActivity(LoginActivity.class);
                } else {
                    Intent intent = new Intent(context, ItvmTicketActivity.class);
                    intent.putExtra("which", 0);
                    // The ticket page gets the stored "uid" as its thirdoid query parameter, or an
                    // empty value if none is stored.
                    shared = getSharedPreferences("userInfo", MODE_PRIVATE);
                    String identityCode = shared.getString("uid", "");
                    System.out.println("identityCode= " + identityCode);
                    String Path = Environment.getDataDirectory().getPath();
                    Path += "/data/" + getPackageName() + "/SmartMetro/assets/";
                    File file = new File(Path + "htmlTicket/Index.html");
                    // Index.html is used if present; otherwise the single-ticket page opens with
                    // id=1.
                    if (file.exists()) {
                        intent.putExtra("url", "file://" + Path + "htmlTicket/Index.html?thirdoid=" + identityCode);
                    } else {
                        intent.putExtra("url", "file://" + Path + "htmlTicket/SingleTicket.html?id=1&thirdoid=" + identityCode);
                    }
                    context.startActivity(intent);
                }
            }
        });
        // The scroll view is looked up before initBanner and initNotice, then scrolled to the top.
        fsvTabTop = (FloatScrollView) findViewById(R.id.fsv_tabtop);
        initBanner();
        initNotice();
        fsvTabTop.smoothScrollTo(0, 0);


        // Created once here and shown by updateHandler when a download reports failure.
        failDialog = new UpdateFailDialog(TabTopActivity.this, R.style.updateDialog);
        // Registered on the update agent as a whole rather than on this instance, which is why
        // onDestroy clears it.
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                Log.e("UpdateResponse", updateStatus + "   " + updateInfo);
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(sContext, updateInfo);
                        // This flag makes the later CompareVersionTask answer skip its own hint
                        // dialog, so both update prompts do not appear together.
                        isAppNeedUpdate = true;
                        break;
                    case 1: // has no update
                        // The "latest version" toast appears only when the flag was raised before
                        // the check; the flag is cleared either way.
                        if (isClickVersionDetected) {
                            Toast.makeText(sContext, "您安装的是最新版", Toast.LENGTH_SHORT).show();
                        }
                        isClickVersionDetected = false;
                        break;
                    case 2: // none wifi
                        // The no-wifi toast is shown only when the agent supplies an update
                        // response.
                        if (updateInfo != null) {
                            Toast.makeText(sContext, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3: // time out
                        Toast.makeText(sContext, "超时", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Login is started from the parent activity with request code 128 and a "refer" extra naming
     * this tab, so the parent receives the result.
     */
    private void JumpToLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("refer", "TabTopActivity");
        getParent().startActivityForResult(intent, 128);
    }

    private void initGPS() {
        // Only a toast is shown when location is unavailable; nothing else changes.
        if (!MyApplication.isGPSAvailable(this)) {
            Toast.makeText(this, "定位信息获取失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * kind selects the countdown row (1 or 2). state 1 shows the numeric time and its text labels,
     * state 2 shows only the arriving image, and state 3 shows only the no-train image; other
     * values change nothing.
     */
    private void setTimeVisible(int kind, int state) {
        switch (kind) {
            case 1:
                switch (state) {
                    case 1:
                        tvYue1.setVisibility(View.VISIBLE);
                        tvHdd1.setVisibility(View.VISIBLE);
                        tvM1.setVisibility(View.VISIBLE);
                        ivSubIn1.setVisibility(View.GONE);
                        ivSubNone1.setVisibility(View.GONE);
                        txtHour1.setVisibility(View.VISIBLE);
                        txtMinute1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tvYue1.setVisibility(View.GONE);
                        tvHdd1.setVisibility(View.GONE);
                        tvM1.setVisibility(View.GONE);
                        ivSubIn1.setVisibility(View.VISIBLE);
                        ivSubNone1.setVisibility(View.GONE);
                        txtHour1.setVisibility(View.GONE);
                        txtMinute1.setVisibility(View.GONE);
                        break;
                    case 3:
                        tvYue1.setVisibility(View.GONE);
                        tvHdd1.setVisibility(View.GONE);
                        tvM1.setVisibility(View.GONE);
                        ivSubIn1.setVisibility(View.GONE);
                        ivSubNone1.setVisibility(View.VISIBLE);
                        txtHour1.setVisibility(View.GONE);
                        txtMinute1.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 1:
                        tvYue2.setVisibility(View.VISIBLE);
                        tvHdd2.setVisibility(View.VISIBLE);
                        tvM2.setVisibility(View.VISIBLE);
                        ivSubIn2.setVisibility(View.GONE);
                        ivSubNone2.setVisibility(View.GONE);
                        txtHour2.setVisibility(View.VISIBLE);
                        txtMinute2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tvYue2.setVisibility(View.GONE);
                        tvHdd2.setVisibility(View.GONE);
                        tvM2.setVisibility(View.GONE);
                        ivSubIn2.setVisibility(View.VISIBLE);
                        ivSubNone2.setVisibility(View.GONE);
                        txtHour2.setVisibility(View.GONE);
                        txtMinute2.setVisibility(View.GONE);
                        break;
                    case 3:
                        tvYue2.setVisibility(View.GONE);
                        tvHdd2.setVisibility(View.GONE);
                        tvM2.setVisibility(View.GONE);
                        ivSubIn2.setVisibility(View.GONE);
                        ivSubNone2.setVisibility(View.VISIBLE);
                        txtHour2.setVisibility(View.GONE);
                        txtMinute2.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void initBanner() {
        // The pager and its indicator are looked up on every call, so a refresh simply rebinds
        // them when the new pictures arrive.
        infiniteViewPager = (InfiniteViewPager) findViewById(R.id.ipv_top_viewer);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.ipv_top_indicator);
        askForLoopPictureTask();
    }

    private void askForLoopPictureTask() {
        // The second constructor argument, 1, is passed through unchanged to the task.
        GetLoopPictureTask task = new GetLoopPictureTask(this, 1);
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onGetLoopPicture(HashMap<String, Object> result) {
        // The list is redrawn only for a non-null result with code 200; otherwise the current
        // banner stays.
        if (result != null && (int) result.get("code") == 200) {
            lpList = (List<HashMap<String, Object>>) result.get("list");
            drawLoopPicture();
        }
    }

    private void askForGetHomePageStations() {
        // Re-reads uid and token each time so a login or logout since the last load chooses the
        // right request form.
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        uid = shared.getString("uid", "");
        token = shared.getString("token","");
        deviceID = MyApplication.getInstance().getUniqueID();
        GetHomePageStationsTask task = new GetHomePageStationsTask(this);
        task.setListener(this);
        // A non-empty token sends ("0", token, deviceID); otherwise the anonymous form ("1", "",
        // "") is sent.
        if (token != null && !token.equals("")) {
            task.execute("0", token,deviceID);
        } else {
            task.execute("1","","");

        }
    }

    @Override
    public void onGetHomePageStations(HashMap<String, Object> result) {
        // Everything that follows the status check runs even when the code is not 200: the old
        // tick is cancelled, a new Runnable is posted and the spinner stops.
        if ((int) result.get("code") == 200) {
            stationList = (List<HashMap<String, Object>>) result.get("LineList");
            // Builds a comma-joined id list and remembers the first two ids, e.g. ids 12 and 34
            // give "12,34," before the trailing comma is trimmed.
            String ids = "";
            for (int i = 0; i < stationList.size(); i++) {
                String tempId = stationList.get(i).get("Id").toString();
                ids += tempId + ",";
                if (i == 0) {
                    stationId1 = tempId;
                } else if (i == 1) {
                    stationId2 = tempId;
                }
            }

            // Row click handlers are installed only when at least two stations exist, because each
            // handler indexes its own station (0 or 1).
            if (stationList.size() >= 2) {
                llStation1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both rows are disabled while a direction dialog is open and re-enabled
                        // on selection or cancel, so two dialogs cannot be opened together.
                        llStation1.setClickable(false);
                        llStation2.setClickable(false);
                        if (stationList == null) {
                            llStation1.setClickable(true);
                            llStation2.setClickable(true);
                        } else {
                            String station1LineNo = stationList.get(0).get("Name").toString();
                            String endStation = getWay1();
                            // "LineList" holds one entry per direction, each with an "EndStation";
                            // after the first live update it is the list put there by
                            // OnGetStationsInTimeDataList.
                            final List<HashMap<String, Object>> timeChildList1 = (List<HashMap<String, Object>>) stationList.get(0).get("LineList");
                            if (timeChildList1 != null) {
                                // mData must be set before the adapter below is created, since
                                // TopStationAdapter reads this shared field.
                                mData = timeChildList1;
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(TabTopActivity.this);
                                View convertView = TabTopActivity.this.getLayoutInflater().inflate(R.layout.top_dialog_list, null);
                                alertDialog.setCancelable(true);
                                alertDialog.setView(convertView);
                                // The dialog is created and shown before the list gets its
                                // listener and adapter; the view is already attached, so the rows
                                // appear once the adapter is set.
                                final Dialog dialog = alertDialog.create();
                                dialog.show();
                                ListView lv = (ListView) convertView.findViewById(R.id.lv);

                                lv.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The list is fetched again at tap time, so the choice is
                                        // taken from the station's current "LineList" even if a
                                        // live update replaced it while the dialog was open.
                                        final List<HashMap<String, Object>> timeChildList1 = (List<HashMap<String, Object>>) stationList.get(0).get("LineList");
                                        // The chosen end station is saved under "way1" in
                                        // preferences, and the next countdown tick picks the
                                        // matching direction.
                                        setWay1(timeChildList1.get(position).get("EndStation").toString());
                                        llStation1.setClickable(true);
                                        llStation2.setClickable(true);
                                        dialog.dismiss();
                                    }
                                });
                                // Cancelling with back or an outside tap must also re-enable both
                                // rows, or they would stay unclickable.
                                dialog.setOnCancelListener(new OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        llStation1.setClickable(true);
                                        llStation2.setClickable(true);
                                    }
                                });

                                // The adapter shows mData, which was just set to this station's
                                // direction list.
                                TopStationAdapter adapter = new TopStationAdapter(TabTopActivity.this);
                                lv.setAdapter(adapter);
                            } else {
                                llStation1.setClickable(true);
                                llStation2.setClickable(true);
                            }
                        }

                    }

                });
                llStation2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        llStation1.setClickable(false);
                        llStation2.setClickable(false);
                        if (stationList == null) {
                            llStation1.setClickable(true);
                            llStation2.setClickable(true);
                        } else {
                            String station2LineNo = stationList.get(1).get("Name").toString();
                            String endStation = getWay2();
                            // Same flow as the first row but for station index 1, saving the
                            // choice under "way2".
                            final List<HashMap<String, Object>> timeChildList2 = (List<HashMap<String, Object>>) stationList.get(1).get("LineList");
                            if (timeChildList2 != null) {
                                mData = timeChildList2;
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(TabTopActivity.this);
                                View convertView = TabTopActivity.this.getLayoutInflater().inflate(R.layout.top_dialog_list, null);
                                alertDialog.setView(convertView);
                                ListView lv = (ListView) convertView.findViewById(R.id.lv);
                                final Dialog dialog = alertDialog.create();
                                dialog.show();
                                lv.setOnItemClickListener(new OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        final List<HashMap<String, Object>> timeChildList1 = (List<HashMap<String, Object>>) stationList.get(1).get("LineList");
                                        // The selected direction's end station becomes the saved
                                        // "way2" value read on each tick.
                                        setWay2(timeChildList1.get(position).get("EndStation").toString());
                                        llStation1.setClickable(true);
                                        llStation2.setClickable(true);
                                        dialog.dismiss();
                                    }
                                });
                                TopStationAdapter adapter = new TopStationAdapter(TabTopActivity.this);
                                lv.setAdapter(adapter);
                                dialog.setOnCancelListener(new OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        llStation1.setClickable(true);
                                        llStation2.setClickable(true);
                                    }
                                });
                            } else {
                                llStation1.setClickable(true);
                                llStation2.setClickable(true);
                            }
                        }
                    }

                });
            }
            // Trims the last comma, e.g. "12,34," becomes "12,34"; with no stations ids stays ""
            // because lastIndexOf returns -1.
            if (ids.lastIndexOf(",") >= 0) {
                ids = ids.substring(0, ids.length() - 1);
            }
            // Index -1 asks the callback to replace every station's "LineList" from one combined
            // response.
            askForGetStationsInTimeDataList(ids, -1);

        }
        // Any previous Runnable is removed before a new one is built, so at most one countdown
        // loop is pending on handler from here.
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            public void run() {
                // When isCount is false the tick neither updates nor reposts, ending the loop
                // until onResume reloads stations.
                if (isCount) {
                    // With fewer than two stations, or before the first live data arrives, the
                    // tick only waits and tries again after 1000 ms.
                    if (stationList == null || stationList.size() < 2) {
                        handler.postDelayed(this, 1000);

                    } else {
                        if (timeList == null) {
                            handler.postDelayed(this, 1000);
                        } else {
                            List<HashMap<String, Object>> timeChildList1 = (List<HashMap<String, Object>>) stationList.get(0).get("LineList");
                            List<HashMap<String, Object>> timeChildList2 = (List<HashMap<String, Object>>) stationList.get(1).get("LineList");
                            HashMap<String, Object> timeChild1 = new HashMap<String, Object>();
                            HashMap<String, Object> timeChild2 = new HashMap<String, Object>();

                            // Picks the direction to show: the first entry when no "way1" is
                            // saved, else the last entry whose "EndStation" equals it.
                            if (timeChildList1 != null && timeChildList1.size() > 0) {
                                String way1 = getWay1();
                                if (way1.equals("")) {
                                    timeChild1 = timeChildList1.get(0);
                                } else {
                                    for (int i = 0; i < timeChildList1.size(); i++) {
                                        HashMap<String, Object> timeChild = timeChildList1.get(i);
                                        if (timeChild.get("EndStation").toString().equals(way1)) {
                                            timeChild1 = timeChild;
                                        }
                                    }
                                }
                                // timeChild1 starts as an empty map, so size 0 here means no entry
                                // matched the saved direction, and the first entry is used
                                // instead.
                                if (timeChild1.size() == 0) {
                                    timeChild1 = timeChildList1.get(0);
                                }
                                if (timeChild1.size() > 0) {
                                    tv_stationname1.setText(timeChild1.get("Name").toString());
                                    tv_way1.setText(timeChild1.get("EndStation").toString());
                                    lineNo1.setImageResource(Utils.getMapStationImageByLineNos(timeChild1.get("LineNo").toString()));
                                    final List<HashMap<String, Object>> reachList1 = (List<HashMap<String, Object>>) timeChild1.get("InTimeScheduleList");
                                    // Each tick subtracts 1 from the first arrival's
                                    // "RemainingTime" and writes it back into the shared map, so
                                    // the countdown continues from the stored value rather than
                                    // being recomputed.
                                    if (reachList1.size() > 0) {
                                        HashMap<String, Object> reach1 = reachList1.get(0);
                                        int remain1 = Integer.valueOf(reach1.get("RemainingTime").toString());
                                        remain1 -= 1;

                                        // Below 30 the row shows the arriving image. Otherwise
                                        // txtHour1 shows remain1 / 60 and txtMinute1 remain1 % 60,
                                        // each padded to two digits, e.g. 125 becomes 124, giving
                                        // "02" and "04".
                                        if (remain1 < 30) {
                                            setTimeVisible(1, 2);
                                        } else {
                                            setTimeVisible(1, 1);
                                            txtHour1.setText(remain1 / 60 < 10 ? "0" + remain1 / 60 + "" : remain1 / 60 + "");
                                            txtMinute1.setText(remain1 % 60 < 10 ? "0" + remain1 % 60 : remain1 % 60 + "");
                                        }
                                        reach1.put("RemainingTime", remain1);

                                        // Once the value drops below zero, only this station's
                                        // data is requested again, with index 0, while the tick
                                        // continues on the old data.
                                        if (remain1 < 0) {
                                            askForGetStationsInTimeDataList(stationId1, 0);
                                        }
                                    }
                                    // The second arrival is counted down the same way; tv_next1
                                    // shows remain / 60 + 1, e.g. 300 becomes 299, giving 4 + 1 =
                                    // 5.
                                    if (reachList1.size() > 1) {
                                        HashMap<String, Object> reach2 = reachList1.get(1);
                                        int remain1 = Integer.valueOf(reach2.get("RemainingTime").toString());
                                        remain1 -= 1;

                                        tv_next1.setText((remain1 / 60 + 1) + "");
                                        reach2.put("RemainingTime", remain1);
                                    }
                                }
                            }
                            // Same selection and fallback for the second row, using the saved
                            // "way2".
                            if (timeChildList2 != null && timeChildList2.size() > 0) {
                                String way2 = getWay2();
                                if (way2.equals("")) {
                                    timeChild2 = timeChildList2.get(0);
                                } else {
                                    for (int i = 0; i < timeChildList2.size(); i++) {
                                        HashMap<String, Object> timeChild = timeChildList2.get(i);
                                        if (timeChild.get("EndStation").toString().equals(way2)) {
                                            timeChild2 = timeChild;
                                        }
                                    }
                                }
                                if (timeChild2.size() == 0) {
                                    timeChild2 = timeChildList2.get(0);
                                }

                                if (timeChild2.size() > 0) {
                                    tv_stationname2.setText(timeChild2.get("Name").toString());
                                    tv_way2.setText(timeChild2.get("EndStation").toString());
                                    lineNo2.setImageResource(Utils.getMapStationImageByLineNos(timeChild2.get("LineNo").toString()));

                                    final List<HashMap<String, Object>> reachList2 = (List<HashMap<String, Object>>) timeChild2.get("InTimeScheduleList");
                                    // Same countdown as the first row; here the decremented value
                                    // is written back before the display is updated, with the same
                                    // result.
                                    if (reachList2.size() > 0) {
                                        HashMap<String, Object> reach2 = reachList2.get(0);
                                        int remain2 = Integer.valueOf(reach2.get("RemainingTime").toString());
                                        remain2 -= 1;
                                        reach2.put("RemainingTime", remain2);

                                        if (remain2 < 30) {
                                            setTimeVisible(2, 2);
                                        } else {
                                            setTimeVisible(2, 1);
                                            txtHour2.setText(remain2 / 60 < 10 ? "0" + remain2 / 60 + "" : remain2 / 60 + "");
                                            txtMinute2.setText(remain2 % 60 < 10 ? "0" + remain2 % 60 : remain2 % 60 + "");
                                        }
                                        if (remain2 < 0) {
                                            // A negative value refetches only station 2's data,
                                            // with index 1.
                                            askForGetStationsInTimeDataList(stationId2, 1);
                                        }
                                    }

                                    if (reachList2.size() > 1) {
                                        HashMap<String, Object> reach2 = reachList2.get(1);
                                        int remain2 = Integer.valueOf(reach2.get("RemainingTime").toString());
                                        remain2 -= 1;
                                        reach2.put("RemainingTime", remain2);
                                        tv_next2.setText((remain2 / 60 + 1) + "");
                                    }
                                }
                            }
                            // The next tick is posted only after a tick that has data, keeping the
                            // loop at about one run per second.
                            handler.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
        // The first tick runs 1000 ms after the stations load.
        handler.postDelayed(runnable, 1000);
        // Stops the pull-to-refresh spinner, whether or not the load succeeded.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void askForGetStationsInTimeDataList(String stationId, int nowStationIndex) {
        // nowStationIndex is passed through the task and back to OnGetStationsInTimeDataList,
        // where it decides which stations are updated.
        GetStationsInTimeDataListTask task = new GetStationsInTimeDataListTask(this, nowStationIndex);
        task.setListener(this);
        task.execute(stationId);
    }

    @Override
    public void OnGetStationsInTimeDataList(HashMap<String, Object> result, int nowStationIndex) {
        if ((int) result.get("code") == 200) {
            // Assigning timeList also releases the countdown loop, which waits while it is null.
            timeList = (List<List<HashMap<String, Object>>>) result.get("StationList");

            // A negative index maps response entry i onto station i, for as many entries as the
            // response holds.
            if (nowStationIndex < 0) {
                for (int i = 0; i < timeList.size(); i++) {
                    stationList.get(i).put("LineList", timeList.get(i));
                }
            } else if (!timeList.isEmpty()) {
                stationList.get(nowStationIndex).put("LineList", timeList.get(0));
            }
        }
    }

    private void drawLoopPicture() {
        // The adapter is rebuilt from lpList on each load; auto-scroll turns pages every 5000 ms.
        infiniteViewPager.setAdapter(new adp_banner_home(this, lpList));
        infiniteViewPager.setAutoScrollTime(5000);
        infiniteViewPager.startAutoScroll();
        // The indicator is bound after the adapter is set so it reads the current page count.
        circlePageIndicator.setViewPager(infiniteViewPager);

    }

    private void askForAdv() {
        GetAPPHomeAdvTask task = new GetAPPHomeAdvTask(this);
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onGetAPPHomeAdv(HashMap<String, Object> result) {
        // The grid is redrawn only for code 200; otherwise advList keeps its previous content.
        if ((int) result.get("code") == 200) {
            advList = (List<HashMap<String, Object>>) result.get("list");
            drawAPPHomeAdv();

        }
    }

    private void drawAPPHomeAdv() {
        // The cell width is the grid's current width divided by its column count, e.g. 720 / 2 =
        // 360.
        ImageAdapter imageAdapter = new ImageAdapter(this, advList, gv_topactivity_adv.getWidth() / gv_topactivity_adv.getNumColumns());
        gv_topactivity_adv.setAdapter(imageAdapter);

    }

    @Override
    public void onNewsList(HashMap<String, Object> result) {
        if ((int) result.get("code") == 200) {
            // Notices are redrawn only for code 200.
            nList = (List<HashMap<String, Object>>) result.get("list");
            drawNewsList();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing isCount makes the next countdown tick exit without reposting, and the notice
        // flipper stops while the tab is hidden.
        isCount = false;
        viewfli.stopFlipping();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login state is re-read on every resume, since another screen may have changed it.
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        uid = shared.getString("uid", "");
        token = shared.getString("token","");
        viewfli.startFlipping();
        fsvTabTop.smoothScrollTo(0, 0);
        // A station load starts only when the loop is stopped, so returning to the tab restarts
        // the countdown from fresh data.
        if (!isCount) {
            askForGetHomePageStations();
            isCount = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The static context and the agent-wide listener are cleared only when they still belong
        // to this instance, so a newer instance keeps its own.
        if (sContext == this) {
            sContext = null;
            UmengUpdateAgent.setUpdateListener(null);
        }
        super.onDestroy();
    }

    /**
     * The choice is saved with commit under "way1" in "userInfo", so the next tick reads it back
     * through getWay1.
     */
    private void setWay1(String endstation) {
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        shared.edit().putString("way1", endstation).commit();
    }

    private void setWay2(String endstation) {
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        shared.edit().putString("way2", endstation).commit();
    }

    /**
     * An empty string means no direction has been chosen, and the first direction is shown.
     */
    private String getWay1() {
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        String way1 = shared.getString("way1", "");
        return way1;
    }

    private String getWay2() {
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        String way2 = shared.getString("way2", "");
        return way2;
    }

    private void drawNewsList() {
        // All old notice views are removed first, so repeated loads do not stack duplicates.
        viewfli.removeAllViews();
        for (final HashMap<String, Object> item : nList) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.CENTER);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(0, 0, 15, 0);
            // Only "istop" values 2 and 4 get a marker icon; other values leave the image empty
            // but still in the row.
            switch (Integer.parseInt(item.get("istop").toString())) {
                case 2:
                    iv.setImageResource(R.drawable.zhiding);
                    break;
                case 4:
                    iv.setImageResource(R.drawable.jinji);
                    break;
                default:
                    break;
            }
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setSingleLine(true);
            // Each notice is a single line cut with an ellipsis at the end.
            tv.setLines(1);
            tv.setTextColor(Color.parseColor("#333333"));
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setText(item.get("name").toString());
            linearLayout.addView(iv);
            linearLayout.addView(tv);
            // The item is captured per row, so each click opens its own "url" in the web view with
            // which=99 and a fixed title.
            linearLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TabTopActivity.this, WebViewUrlActivity.class);
                    intent.putExtra("url", (String) item.get("url"));
                    intent.putExtra("which", 99);
                    intent.putExtra("extitle", "详情");
                    startActivity(intent);
                }
            });
            viewfli.addView(linearLayout);
        }
        viewfli.setInAnimation(this, R.anim.push_up_in);
        viewfli.setOutAnimation(this, R.anim.push_up_out);
        viewfli.startFlipping();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key counts, not held-key repeats; a second press within
        // 2000 ms finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // On the first press, or after more than 2000 ms, the user is warned and the time is
            // stored.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns a decimal byte count string into a size label for the update hint dialog; a
     * non-numeric string throws NumberFormatException.
     */
    private String byteToSize(String size) {
        double zs = Double.parseDouble(size);
        String s;//display size
        // The ".##" pattern prints no integer digit for values below 1, which is why "0" is added
        // in front in those cases.
        DecimalFormat df = new DecimalFormat(".##");
        // Above 500 KB the label uses MB, e.g. 600000 bytes is 585.9 KB, giving ".57" and then
        // "0.57MB".
        if ((zs / 1024) > 500) {
            s = df.format(zs / 1024 / 1024);
            if ((zs / 1024 / 1024) < 1) {
                s = "0" + s;
            }
            s = s + "MB";
        } else if (zs > 500) {
            s = df.format(zs / 1024);
            if ((zs / 1024) < 1) {
                s = "0" + s;
            }
            s = s + "KB";
        } else {
            // Smaller values keep the double's own text, e.g. 300 gives "300.0B".
            s = zs + "B";
        }
        return s;
    }

    private UpdateFailDialog failDialog;

    private List<HashMap<String, Object>> versionList;
    private UpdateHintDialog updateHintDialog;
    private UpdateProgressDialog updateProgressDialog;

    /**
     * Handles the CompareVersionTask answer; map must hold "code" and "NeedUpdate", and
     * "UpdateSize" and "list" when an update is needed.
     */
    @Override
    public void OnCompareVersion(HashMap<String, Object> map) {
        int code = (int) map.get("code");
        Boolean needUpdate = (Boolean) map.get("NeedUpdate");
        // Skipped entirely if the update agent already reported a new version before this answer
        // arrived.
        if (!isAppNeedUpdate) {
            if (code == 200 && needUpdate) {
                String updateSize = (String) map.get("UpdateSize");
                versionList = (List<HashMap<String, Object>>) map.get("list");
                // The total download size kept here is both the denominator for progress in
                // updateHandler and part of the space check.
                sum_size = Long.valueOf(updateSize);
                updateHintDialog = new UpdateHintDialog(this, R.style.updateDialog, versionList, byteToSize(updateSize), new UpdateHintDialog.UpdateHintDialogListen() {
                    @Override
                    public void onClick(View view) {
                        // Requires free space on the data partition above twice the download plus
                        // T_SIZE, e.g. a 20 MB update needs more than 50 MB free.
                        if (sum_size * 2 + T_SIZE < getMemFree()) {
                            updateHintDialog.dismiss();

                            updateProgressDialog = new UpdateProgressDialog(TabTopActivity.this, R.style.updateDialog, versionList);
                            updateProgressDialog.show();
                        } else {
                            Toast.makeText(TabTopActivity.this, "更新失败，您的剩余空间不足，建议您清理手机空间后再次尝试更新", Toast.LENGTH_LONG).show();
                            updateHintDialog.dismiss();
                        }
                    }
                });
                // One progress slot per version entry, indexed by the msg.what values that sendMsg
                // delivers.
                uSize = new long[versionList.size()];
                updateHintDialog.show();
            }
        }
    }

    private long[] uSize;
    private long sum_size;
    /**
     * Built in a field initializer, so it is bound to the thread that creates the activity and
     * every message sent through sendMsg is handled there.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what -1 reports a failed download; the fail dialog is shown unless it is already
            // open.
            if (msg.what == -1) {
                //下载失败
                if (!failDialog.isShowing()) {
                    failDialog.show();
                }
            } else {
                // A negative size keeps the slot's previous value, so a negative message does not
                // reduce the total.
                long zipSize = (long) msg.obj;
                if (zipSize < 0) {
                    zipSize = uSize[msg.what];
                }
                uSize[msg.what] = zipSize;

                long sum_cursize = 0;
                for (int i = 0; i < uSize.length; i++) {
                    sum_cursize += uSize[i];
                }
                // Progress is the sum of all slots against sum_size, e.g. slots 3000 and 2000 of
                // 10000 give 50.
                int progress = (int) (sum_cursize * 100 / sum_size);
                // For the last index a negative size means completion: the progress dialog closes
                // and success is shown; a non-negative size only updates progress.
                if (msg.what == versionList.size() - 1) {
                    if ((long) msg.obj >= 0) {
                        updateProgressDialog.updateProgress(progress);
                    } else {
                        updateProgressDialog.dismiss();
                        Toast.makeText(TabTopActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    updateProgressDialog.updateProgress(progress);
                }
            }
        }
    };

    //发送进度信息
    public void sendMsg(int index, long curzipsize) {
        // what carries the version index (or -1 for failure) and obj the bytes done, boxed as a
        // Long, which handleMessage casts back.
        Message msg = new Message();
        msg.what = index;
        msg.obj = curzipsize;
        updateHandler.sendMessage(msg);
    }

    /**
     * Free bytes on the data partition for the update space check; the annotation silences the
     * lint NewApi check for getAvailableBytes, which needs API level 18.
     */
    @SuppressLint("NewApi")
    private long getMemFree() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getAvailableBytes();
    }

    /**
     * Formats the root partition's free bytes as a readable size string.
     */
    @SuppressLint("NewApi")
    private String getRootFree() {
        StatFs fs = new StatFs(Environment.getRootDirectory().getPath());
        String s = Formatter.formatFileSize(this, fs.getAvailableBytes());
        return s;
    }

    /**
     * Readable free space of external storage when it is mounted; otherwise a fixed "not mounted"
     * label is returned.
     */
    @SuppressLint("NewApi")
    private String getSdFree() {
        String s;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            s = Formatter.formatFileSize(this, fs.getAvailableBytes());
        } else {
            s = "未装载";
        }
        return s;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass at the end.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // A null content, as when the scan is cancelled, does nothing.
            if (result.getContents() != null) {
                try {
                    // Links starting with http: or https:, in any case, open in the web view with
                    // which=1.
                    if (result.getContents().toLowerCase().startsWith("http:") || result.getContents().toLowerCase().startsWith("https:")) {
                        Intent intent = new Intent(context, WebViewUrlActivity.class);
                        intent.putExtra("url", result.getContents());
                        intent.putExtra("which", 1);
                        startActivity(intent);
                    } else {
                        // Any other content must be a JSON object; its "JumpType" and "JumpJson"
                        // go to Utils.addJump, and optString yields "" when a key is missing.
                        JSONObject object = new JSONObject(result.getContents());
                        String type = object.optString("JumpType");
                        String json = object.optString("JumpJson");
                        Utils.addJump(this, type, json);
                    }
                } catch (JSONException e) {
                    // Content that is neither a link nor valid JSON ends here with an
                    // "unrecognized QR code" toast.
                    e.printStackTrace();
                    Toast.makeText(context, "无法识别该二维码", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Non-scanner results reach the superclass, where other request codes are handled.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the whole file with a "\n" after every line, so a one-line file "1.2.3" comes back
     * as "1.2.3\n".
     */
    public static String ReadTxtFile(String strFilePath) {
        String path = strFilePath;
        String content = ""; //文件内容字符串
        //打开文件
        File file = new File(path);
        //如果path是传递过来的参数，可以做一个非目录的判断
        if (file.isDirectory()) {
            // A directory or a missing file both yield "0.0.0", so callers always get a version
            // string.
            content = "0.0.0";
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    //分行读取
                    while ((line = buffreader.readLine()) != null) {
                        content += line + "\n";
                    }
                    instream.close();//关闭输入流
                }
            } catch (FileNotFoundException e) {
                // Other read errors keep whatever was read before the error, possibly "".
                content = "0.0.0";
            } catch (IOException e) {}
        }
        return content;
    }

    /**
     * Grid adapter for the home adverts; each cell is an image loaded from the item's "picture"
     * URL, and a tap forwards the item's "jumpType" and "jumpJSON" to Utils.addJump.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private List<HashMap<String, Object>> datas;
        private int wWidth = 0;

        /**
         * wWidth is the cell width computed by drawAPPHomeAdv and sets both cell dimensions.
         */
        public ImageAdapter(Context context, List<HashMap<String, Object>> datas, int wWidth) {
            this.context = context;
            this.datas = datas;
            this.wWidth = wWidth;
        }


        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public HashMap<String, Object> getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final HashMap<String, Object> item = datas.get(i);

            NoScrollGridView gv = (NoScrollGridView) viewGroup;

            int columnWidth = gv.getColumnWidth();
            // Cell height scales the width by 180/375 in integer arithmetic, e.g. 360 * 180 / 375
            // = 172.
            int iheight = (wWidth * 180 / 375);
            // A new ImageView is created only when no recycled view is passed in; recycled cells
            // keep their earlier size.
            if (view == null) {
                ImageView imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(wWidth, iheight));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                view = imageView;
            }
            // Placeholder images cover loading and failure, both memory and disk caches are on,
            // and RGB_565 uses less memory per pixel than ARGB_8888.
            displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.index_ad_loading)
                    .showImageOnFail(R.drawable.index_ad_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // Runs for recycled views too, so each reused cell shows its current item's picture.
            imageLoader.displayImage(item.get("picture").toString(), ((ImageView) view), displayImageOptions);
            ((ImageView) view).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is replaced on every bind, so a recycled cell always jumps for
                    // the item it now shows.
                    Utils.addJump(context, item.get("jumpType").toString(), item.get("jumpJSON").toString());
                }
            });
            return view;
        }
    }

    private AtomicInteger what = new AtomicInteger(0);

    private boolean isContinue = true;

    private int height = 0;

    /**
     * Banner size in pixels, set in onCreate from the display width.
     */
    private int topImageWidth, topImageHeight;

    private ImageView imageView;
    private ImageView[] imageViews;
    private ViewGroup group;
    private ViewPager viewPager;
    private ArrayList<View> pageViews;

    /**
     * The current countdown loop; onGetHomePageStations replaces it after removing the old one
     * from handler.
     */
    private Runnable runnable;
    /**
     * Created with the activity, so countdown ticks run on the main thread and may update views
     * directly.
     */
    private Handler handler = new Handler();

    /**
     * Direction list for the station dialogs; it reads mData on every call, so it always shows the
     * list last assigned by a click handler.
     */
    public class TopStationAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public TopStationAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count follows mData's current size.
            return mData.size();
        }

        @Override
        public Object getItem(int arg0) {
            // The item and its id are not used by this list; clicks read the station's list by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.lv_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.img_no_item);
                holder.title = (TextView) convertView.findViewById(R.id.tv_lv_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows show the entry's "EndStation" text, and recycled rows reuse their cached child
            // views.
            String endStation = (String) mData.get(position).get("EndStation");
            holder.title.setText(endStation);
            // 按终点站区分线路图标和颜色
            if (endStation.equals("高桥西") || endStation.equals("东环南路")) {
                // Only the four listed end-station names get a line icon and colour; any other
                // name sets neither.
                holder.imageView.setImageResource(R.drawable.line_num_1);
                holder.title.setTextColor(Color.parseColor("#3b83ef"));
            } else if (endStation.equals("清水浦") || endStation.equals("栎社国际机场")) {
                holder.imageView.setImageResource(R.drawable.line_num_2);
                holder.title.setTextColor(Color.parseColor("#fa3535"));
            }
            return convertView;
        }

    }

    /**
     * Holds a row's icon and title so recycled rows skip the findViewById lookups.
     */
    public final class ViewHolder {
        public ImageView imageView;
        public TextView title;
    }
}
