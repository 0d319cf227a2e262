/*
 * Hosts the trip-planning tab: a WebView shows a station map page, and the user picks a start and
 * an end station either by tapping a station on the map or through a separate selection screen.
 * Map taps arrive through the JavaScript bridge named "app", which records the tapped station and
 * shows its info panel; the set-start and set-end buttons then copy that station into the start or
 * end fields and ask the page to mark it. Choices made on other screens reach the tab as messages
 * to the public static handler, so the chosen stations, the two labels and the WebView are kept in
 * static fields it can reach. The search button checks both ends and opens the route screen with
 * their ids, names and landmarks.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.GetPathLineInfoActivity;
import com.pelvovo.smartmetro.activities.StationListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.location.StationDetailActivity;
import com.pelvovo.smartmetro.function.location.StationSelectActivity;
import com.pelvovo.smartmetro.task.GetStationsSketchPointTask;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.WebViewWithProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 路径：出行选择出发终点activity
 */
public class TabGoHtmlActivity extends BaseActivity implements GetStationsSketchPointTask.OnStationsSketchPointListener
{
    private ImageView img_trans_html;//地铁线路
    private TextView tv_title_header;
    private ImageView img_left;
    private ImageView img_back;//返回副按钮
    private ImageView img_home;//回到主页副按钮
    private ImageView img_right;//导航副按钮
    private LinearLayout layout_right;
    private TextView tv_go_detail_html;//html页面跳转到 "了解站点更多
    private TextView tv_stationname_html;

    /**
     * Static so the static handler and the static JS helpers can reach it; it is assigned in
     * initMap, so those helpers only work once onCreate has run.
     */
    private static WebViewWithProgressBar wv_map;//嵌入式浏览器

    private SharedPreferences shared;
    private String uid;
    private String deviceID;
    private String token;//记录用户身份
    private Boolean isCollect;

    /**
     * An empty string means "not chosen": the search button tests for it and the reset button
     * writes it back. Ids are held as strings but must parse as decimal integers wherever
     * Integer.valueOf is applied to them.
     */
    private static String startStationId = "";
    private static String endStationId = "";

    private static String startStationName;    
    private static String suggestExit;
    /**
     * Static and bound in initView; the static handler writes to it, so start and end messages
     * must only arrive after onCreate.
     */
    private static TextView tv_start;
    private static String startLandmarkName;
    private static String endStationName;
    private static String endLandmarkName;

    private static TextView tv_end;
    /**
     * Time in ms of the last back press that showed the exit hint; it starts at 0, so the first
     * press always shows the hint.
     */
    private long mExitTime;//返回按钮按两次program exit
    private RelativeLayout rl_refresh;//重置
    private RelativeLayout rl_search;//搜索
    private RelativeLayout rl_set_start;//设为起点
    private RelativeLayout rl_set_end;//设为终点

    int remain1 = 0;
    int remain2 = 0;
    /**
     * Written by the map page's click callback and read by the set-start, set-end and detail
     * buttons, so they always act on the station tapped last.
     */
    private String nowStationName;//选中点位名
    private String nowStationId;//选中点位ID
    private String nowLineNo;
    private LinearLayout ll_total_html;
    private Handler mHandler = new Handler();
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";//SDK地址访问密钥

    /**
     * Replaced as a whole by the sketch-point task's list when its code is 200; otherwise it keeps
     * its current content.
     */
    private static List<HashMap<String, Object>> metroStationList = new ArrayList<HashMap<String, Object>>();

    /**
     * Takes station choices posted as messages: what 1 sets the start, what 2 sets the end, and
     * what 0 does nothing. The data bundle carries stationName, stationId and landmarkName, and
     * for the end also suguestexit.
     */
    public static Handler staticHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
            }
            else if (msg.what == 1) // 起点
            {
                Bundle data = msg.getData();
                startStationName = data.getString("stationName");
                startStationId = data.getString("stationId");
                startLandmarkName = data.getString("landmarkName");
                tv_start.setText(startLandmarkName);
                // The label shows the landmark rather than the station name, and the map marker
                // gets the id parsed to int; a non-numeric stationId throws NumberFormatException
                // here, after the fields have already been updated.
                setGraphicByJs(Integer.valueOf(startStationId), 1);
            }
            else if (msg.what == 2) // 终点
            {
                Bundle data = msg.getData();
                endStationName = data.getString("stationName");
                endStationId = data.getString("stationId");
                endLandmarkName = data.getString("landmarkName");
                // Only the end message carries a suggested exit; it is later forwarded to the
                // route screen under the same key.
                suggestExit = data.getString("suguestexit");
                tv_end.setText(endLandmarkName);
                setGraphicByJs(Integer.valueOf(endStationId), 2);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_go_html);
        
        // 获取uid
        deviceID = MyApplication.getInstance().getUniqueID();
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        uid = shared.getString("uid", "");
        token = shared.getString("token", "");
        new ArrayList<Integer>();

        // Order matters: initView binds the labels and the info panel before initMap registers the
        // bridge whose callback updates that panel.
        initHead();
        initView();
        initMap();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // Requiring repeat count 0 stops a held key from counting as a second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // Example: a press at 10000 ms with mExitTime 0 gives a gap over 2000, so the hint
            // shows and 10000 is stored; a press at 11500 gives 1500, so finish runs; a press at
            // 12500 instead would show the hint again. The back key is consumed in both branches.
            if ((System.currentTimeMillis() - mExitTime) > 2000)
            {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            }
            else
            {
                finish();
            }
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private static void setGraphicByJs(int stationid, int type)
    {
        // Builds a call such as javascript:setGraphicForAndroid(12,1); type 1 marks the start and
        // 2 the end, the same codes the handler and the set buttons use.
        wv_map.loadUrl("javascript:setGraphicForAndroid(" + stationid + "," + type + ")");
    }

    private static void clearGraphicByJs()
    {
        wv_map.loadUrl("javascript:clearGraphicForAndroid()");
    }

    private static String toJsStringLiteral(String value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            {
                sb.append(c);
            }
            else
            {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.append('\'').toString();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // view初始化
    private void initView()
    {

        // 重置为默认
        rl_refresh = (RelativeLayout) findViewById(R.id.rl_refresh);
        rl_refresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the page's markers, resets both labels and both ids to the "not chosen"
                // state, and hides the station info panel.
                clearGraphicByJs();
                tv_start.setText("起点");
                tv_end.setText("终点");
                startStationId = "";
                endStationId = "";
                ll_total_html.setVisibility(View.GONE);
            }
        });

        // 搜索路线
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        rl_search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Emptiness is checked before equality, so two unset ends give the "choose
                // stations" hint rather than the "choose different stations" one.
                if (startStationId.equals("") || endStationId.equals("")) // 起点或者终点为空
                {
                    Toast.makeText(TabGoHtmlActivity.this, "请选择起始站点", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (startStationId.equals(endStationId))
                    {
                        Toast.makeText(TabGoHtmlActivity.this, "请选择不同的起始点", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Intent intent = new Intent(TabGoHtmlActivity.this, GetPathLineInfoActivity.class);
                        // Ids go out as ints and the rest as strings; the set-end button does not
                        // touch suggestExit, so it carries whatever the last end message set, or
                        // null.
                        intent.putExtra("startstationid", Integer.valueOf(startStationId));
                        intent.putExtra("endstationid", Integer.valueOf(endStationId));
                        intent.putExtra("startstation", startStationName);
                        intent.putExtra("endstation", endStationName);
                        intent.putExtra("startlandmark", startLandmarkName);
                        intent.putExtra("endlandmark", endLandmarkName);
                        intent.putExtra("suguestexit", suggestExit);
                        startActivity(intent);
                    }
                }
            }
        });

        // 设为起点
        rl_set_start = (RelativeLayout) findViewById(R.id.rl_set_start);
        rl_set_start.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike setGraphicByJs, the id is passed as a quoted string literal; the landmark
                // is set to the station name because a map tap carries no landmark.
                wv_map.loadUrl("javascript:setGraphicForAndroid(" + toJsStringLiteral(nowStationId) + ",1)");
                startStationId = nowStationId;
                startStationName = nowStationName;
                startLandmarkName = nowStationName;
                tv_start.setText(startStationName);
            }
        });
        // 设为终点
        rl_set_end = (RelativeLayout) findViewById(R.id.rl_set_end);
        rl_set_end.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wv_map.loadUrl("javascript:setGraphicForAndroid(" + toJsStringLiteral(nowStationId) + ",2)");
                endStationName = nowStationName;
                endStationId = nowStationId;
                endLandmarkName = nowStationName;
                tv_end.setText(endStationName);
            }
        });
        // 点击显示站点信息布局
        ll_total_html = (LinearLayout) findViewById(R.id.ll_total_html);
        img_trans_html = (ImageView) findViewById(R.id.img_trans_html);
        img_trans_html.setVisibility(View.VISIBLE);
        tv_stationname_html = (TextView) findViewById(R.id.tv_stationname_html);
        // 跳转到站点详情页面
        tv_go_detail_html = (TextView) findViewById(R.id.tv_go_detail_html);
        tv_go_detail_html.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The intent carries only the tapped station's id and name.
                shared = getSharedPreferences("userInfo", MODE_PRIVATE);
                uid = shared.getString("uid", "");

                Intent intent = new Intent(TabGoHtmlActivity.this, StationDetailActivity.class);
                intent.putExtra("id", nowStationId);
                intent.putExtra("name", nowStationName);
                startActivity(intent);
            }
        });

        tv_start = (TextView) findViewById(R.id.tv_start);
        // 跳转到起点选择页面StationSelectActivity
        tv_start.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(TabGoHtmlActivity.this, StationSelectActivity.class);
                intent.putExtra("type", "start");
                // Started from the parent activity with request code 129, so the result goes to
                // the parent's onActivityResult rather than to this activity; the type extra tells
                // the picker which end is being chosen.
                TabGoHtmlActivity.this.getParent().startActivityForResult(intent, 129);
            }
        });

        tv_end = (TextView) findViewById(R.id.tv_end);
        // 跳转到终点选择页面StationSelectActivity
        tv_end.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                Intent intent = new Intent(TabGoHtmlActivity.this, StationSelectActivity.class);
                intent.putExtra("type", "end");
                // Same request code as the start picker; only the type extra, "end" here, tells
                // the two requests apart.
                TabGoHtmlActivity.this.getParent().startActivityForResult(intent, 129);
            }
        });

    }

    // 副标题初始化
    private void initHead()
    {
        tv_title_header = (TextView) findViewById(R.id.tv_title_header);
        tv_title_header.setText("出行");
        img_right = (ImageView) findViewById(R.id.img_right);
        img_right.setImageResource(R.drawable.gotopright);
        img_right.setVisibility(View.VISIBLE);
        img_right.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // The right header button opens the station list screen.
                Intent intent = new Intent(TabGoHtmlActivity.this, StationListActivity.class);
                startActivity(intent);
            }
        });
        layout_right = (LinearLayout) findViewById(R.id.layout_right);

        // The left button is looked up here and hidden together with the home button, so this
        // tab's header shows only the title and the right button.
        img_back = (ImageView) findViewById(R.id.img_left);
        img_back.setVisibility(View.GONE);
        img_home = (ImageView) findViewById(R.id.img_home);
        img_home.setVisibility(View.GONE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initMap()
    {
        wv_map = (WebViewWithProgressBar) findViewById(R.id.wv_map);
        WebSettings webSettings = wv_map.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
        webSettings.setDomStorageEnabled(true); // 开启DOM
        webSettings.setDatabaseEnabled(true); // 数据库
        // This overrides the earlier true, so zooming stays supported but the on-screen zoom
        // controls are off.
        webSettings.setBuiltInZoomControls(false);
        wv_map.getSettings().setAppCacheEnabled(true);

        // Page script reaches this object as window.app and calls app.graphicClickByJs(name, id,
        // lineNos) when a station marker is tapped; the three fields are written on the bridge
        // thread and then read inside the posted runnable.
        wv_map.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void graphicClickByJs(final String stationName, final String stationId, final String lineNos)
            {
                nowStationId = stationId;//点击图标站点id
                nowStationName = stationName;//点击图标的站点名
                nowLineNo = lineNos;//点击站点对应的线号
                // JS回调不在主线程，切回主线程更新界面
                mHandler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        // The station icon is chosen from the tapped station's line-number string.
                        img_trans_html.setImageResource(Utils.getMapStationImageByLineNos(nowLineNo));
                        ll_total_html.setVisibility(View.VISIBLE);
                        tv_stationname_html.setText(nowStationName);
                            
                    }
                });
            }
        }, "app");

        wv_map.loadUrl("http://map.example/MetroService/Station/test"); // 加载站点地图页面
        // The station list request starts right after the page load is issued and does not wait
        // for the page to finish.
        askForStation();
    }

    private void AlertMsg(String format, Object... args)
    {
        // The text is formatted once, then both shown as a short toast and logged under the tag
        // AlertMsg.
        final String msg = String.format(format, args);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        Log.i("AlertMsg", msg);
    }

    private void askForStation()
    {
        // This activity serves as both the task's context and its listener, so the result comes
        // back through onStationsSketchPoint.
        GetStationsSketchPointTask task = new GetStationsSketchPointTask(this);
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onStationsSketchPoint(HashMap<String, Object> result)
    {
        // Unboxing needs the code entry to be present as an Integer; any code other than 200
        // leaves the current station list unchanged.
        int code = (Integer) result.get("code");
        if (code == 200)
        {
            metroStationList = (List<HashMap<String, Object>>) result.get("list");
        }
    }

}
