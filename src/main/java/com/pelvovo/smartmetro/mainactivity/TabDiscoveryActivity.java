/*
 * Builds a discovery screen from four asynchronous server tasks: a looping banner, a grid of
 * business-district covers, a paged news list and an optional web panel for a business activity.
 * onCreate and onRefresh start the tasks. Each task reports to one of the listener methods here,
 * which stores the returned list or fields and rebuilds the matching view. The banner, grid and
 * news callbacks share RefreshCount through CheckRefresh, so the pull-to-refresh spinner stops
 * after three of them have reported. Reaching the end of the scroll view requests the next news
 * page.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.BusinessDistrictInfo;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.adapter.adp_banner_home;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.pelvovo.smartmetro.task.GetBusinessActivityTask;
import com.pelvovo.smartmetro.task.GetBusinessDistrictNewsTask;
import com.pelvovo.smartmetro.task.GetBusinessDistrictTask;
import com.pelvovo.smartmetro.task.GetLoopPictureTask;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.SquareImageView;
import com.pelvovo.smartmetro.widget.WebViewWithProgressBar;
import com.pelvovo.smartmetro.widget.infiniteViewPager.InfiniteViewPager;
import com.pelvovo.smartmetro.widget.infiniteViewPager.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabDiscoveryActivity extends BaseActivity implements GetLoopPictureTask.OnGetLoopPictureListener,
        GetBusinessDistrictNewsTask.OnGetBusinessDistrictNewsListener, GetBusinessDistrictTask.OnBusinessDistrictListener,
        SwipeRefreshLayout.OnRefreshListener,GetBusinessActivityTask.GetBusinessActivityListener {

    private InfiniteViewPager infiniteViewPager;
    private CirclePageIndicator circlePageIndicator;
    private GridView gv_discovery;
    private TextView tv_title_header;
    private LinearLayout ll_discovery_bdnewslist;

    /**
     * Time in milliseconds of the back press that last showed the exit toast. It starts at zero,
     * so the first press always shows the toast.
     */
    private long mExitTime;

    /**
     * Replaced wholesale by onBusinessDistrict and then handed to a new ImageAdapter.
     */
    private List<HashMap<String, Object>> bdList = new ArrayList<>();
    private List<HashMap<String, Object>> lpList = new ArrayList<>();
    /**
     * Holds only the most recent page of news; drawBDNewsList appends its rows to what is already
     * on screen.
     */
    private List<HashMap<String, Object>> bdNewsList;
    private List<View> views;
    private LayoutInflater layoutInflater;
    private FloatScrollView fsv_discovery;

    private int topImageWidth;
    private int topImageHeight;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 1-based news page, raised by the scroll-end listener and set back to 1 by onRefresh.
     * drawBDNewsList clears old rows only when it is 1.
     */
    private int page = 1;

    private boolean loadingLock = false;

    private int RefreshCount = 0; //刷新次数统计

    private CallDialog callDialog=null;

    /**
     * Set after a scroll-end request and cleared in onGetBusinessDistrictNews whether or not the
     * request succeeded. Scrolling therefore starts at most one news request at a time.
     */
    private boolean loading = false;

    /**
     * Filled from a successful business-activity response; Url decides whether the web panel is
     * shown.
     */
    private String Name;
    private String BeginTime;
    private String EndTime;
    private String Url;

    private  LinearLayout ll_discovery;
    private LinearLayout ll_add;
    private WebViewWithProgressBar wv_add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: at a display width of 1080, the height is 1080*234/750 = 252720/750, which
        // integer division truncates to 336. This keeps a 750:234 aspect ratio.
        topImageWidth = getWindowManager().getDefaultDisplay().getWidth();
        topImageHeight = topImageWidth * 234 / 750;
        // The layout must be set before the init methods, because each of them looks views up with
        // findViewById.
        setContentView(R.layout.activity_tab_discovery);
        layoutInflater = getLayoutInflater();
        // Runs first because it binds fsv_discovery and ll_discovery_bdnewslist, which the title
        // click and drawBDNewsList use later.
        initSwipRefresh();
        initBusinessActivity();
        initHead();
        initBanner();
        initGrid();
        initBDNews();
    }

    private void initBusinessActivity(){
        // Started with an empty-string argument; the result arrives in onGetBusinessActivity,
        // which shows or hides ll_add and wv_add looked up below.
        GetBusinessActivityTask getBusinessActivityTask=new GetBusinessActivityTask(context);
        getBusinessActivityTask.setListener(this);
        getBusinessActivityTask.execute("");

        ll_discovery=(LinearLayout)findViewById(R.id.ll_discovery);
        ll_add=(LinearLayout)findViewById(R.id.ll_add);

        wv_add=(WebViewWithProgressBar)findViewById(R.id.wv_add);

    }


    private void initBDNews() {
        // Only page changes between calls; the other arguments stay fixed.
        GetBusinessDistrictNewsTask getBusinessDistrictNewsTask = new GetBusinessDistrictNewsTask(this, 0, page, 15);
        getBusinessDistrictNewsTask.setListener(this);
        getBusinessDistrictNewsTask.execute();
    }

    private void initSwipRefresh() {
        ll_discovery_bdnewslist = (LinearLayout) findViewById(R.id.ll_discovery_guess);
        fsv_discovery = (FloatScrollView) findViewById(R.id.fsv_discovery);
        fsv_discovery.setOnScrollEndListener(new FloatScrollView.OnScrollEndListener() {
            @Override
            public void onScrollEnd() {
                // Increments page before the request, so a failed page is skipped rather than
                // retried.
                if (!loading) {
                    page++;
                    initBDNews();
                    loading = true;
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_discovery);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner cycles through these four colours while refreshing.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void initBanner() {
        infiniteViewPager = (InfiniteViewPager) findViewById(R.id.ipv_discovery_viewer);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.ipv_discovery_indicator);
        askForLoopPictureTask();
    }

    private void initGrid() {
        gv_discovery = (GridView) findViewById(R.id.gv_discovery);
        askForBusinessDistrict();
    }

    private void initHead() {
        tv_title_header=(TextView)findViewById(R.id.tv_title_header);
        tv_title_header.setText("发现");
        tv_title_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title jumps the scroll view back to the top.
                fsv_discovery.scrollTo(0,0);
            }
        });

    }

    private void askForLoopPictureTask() {
        GetLoopPictureTask getLoopPictureTask = new GetLoopPictureTask(this, 2);
        getLoopPictureTask.setListener(this);
        getLoopPictureTask.execute();
    }

    private void askForBusinessDistrict() {
        GetBusinessDistrictTask getBusinessDistrictTask = new GetBusinessDistrictTask(this);
        getBusinessDistrictTask.setListener(this);
        getBusinessDistrictTask.execute();
    }

    @Override
    public void onBusinessDistrict(HashMap<String, Object> result) {
        // The code is cast to Integer here. Any code other than 200 shows the server's message and
        // leaves the old grid in place.
        if ((Integer) result.get("code") == 200) {
            bdList = (List<HashMap<String, Object>>) result.get("list");
            drawBusinessDistrict();
        } else {
            ToastUtils.showToast(context, (String) result.get("message"));
        }
        // Called on success and failure alike, so a failed request still counts toward stopping
        // the spinner.
        CheckRefresh();
    }

    private void CheckRefresh() {
        // Example: onRefresh sets the count to 0, the three callbacks bring it to 3, and the
        // spinner is stopped and the count reset. This happens only while the spinner is showing.
        RefreshCount++;
        if (RefreshCount == 3 && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            RefreshCount = 0;
        }
    }

    private void drawBusinessDistrict() {
        // A new adapter replaces the grid contents in one step rather than mutating the old list.
        gv_discovery.setAdapter(new ImageAdapter(this, bdList));
    }

    @Override
    public void onGetLoopPicture(HashMap<String, Object> result) {
        if ((Integer) result.get("code") == 200) {
            // On a non-200 code the banner keeps its previous pictures, and no message is shown.
            lpList = (List<HashMap<String, Object>>) result.get("list");
            drawLoopPicture();
        }
        CheckRefresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeats from a held key. Example: a press at t shows
        // the toast, a second press before t+2000 ms finishes the activity, and a later press
        // shows the toast again. Returning true consumes the event either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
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

    private void drawLoopPicture() {
        infiniteViewPager.setAdapter(new adp_banner_home(this, lpList));
        // The banner advances every 5000 ms; the indicator is bound only after the adapter exists.
        infiniteViewPager.setAutoScrollTime(5 * 1000);
        infiniteViewPager.startAutoScroll();
        circlePageIndicator.setViewPager(infiniteViewPager);
    }

    @Override
    public void onRefresh() {
        // Resetting page to 1 makes the next news result clear the old rows instead of appending.
        // Resetting RefreshCount lets the three callbacks stop the spinner.
        RefreshCount = 0;
        page = 1;
        initBanner();
        initGrid();
        initBDNews();
        initBusinessActivity();
    }

    private void drawBDNewsList() {
        // Page 1 starts a fresh list; later pages append below the existing rows.
        if (page == 1) {
            ll_discovery_bdnewslist.removeAllViews();
        }
        for (int i = 0; i < bdNewsList.size(); i++) {
            // Each row is inflated from the same item layout, and only one of its two variants is
            // made visible.
            LinearLayout mainll = (LinearLayout) getLayoutInflater().inflate(R.layout.lvitem_community, null);
            final LinearLayout ltext = (LinearLayout) mainll.findViewById(R.id.lvc_text);
            LinearLayout l1pic = (LinearLayout) mainll.findViewById(R.id.lvc_1pic);
            LinearLayout layout = (LinearLayout) mainll.findViewById(R.id.lvc_3pic);
            final HashMap<String, Object> item = bdNewsList.get(i);
            final String[] images = (String[]) item.get("images");
            final String name = (String) item.get("name");
            final String sendtime = (String) item.get("time");
            // Items without images use the text-only variant with the name and hide the top image.
            // Otherwise the single-picture variant shows the name, the time and images[0].
            if (images.length == 0) {
                ltext.setVisibility(View.VISIBLE);
                final ImageView iv = (ImageView) mainll.findViewById(R.id.lvc_snaptop);
                iv.setVisibility(View.GONE);
                TextView tv = (TextView) mainll.findViewById(R.id.lvc_txtcontent);
                tv.setText(name);
            } else {
                l1pic.setVisibility(View.VISIBLE);
                TextView tv = (TextView) mainll.findViewById(R.id.lvc_1piccontent);
                tv.setText(name);
                TextView tv2 = (TextView) mainll.findViewById(R.id.lvc_1picdate);
                tv2.setText(sendtime);
                ImageView iv2 = (ImageView) mainll.findViewById(R.id.lvc_1image);
                imageLoader.displayImage(images[0], iv2, displayImageOptions);
            }

            // The click handler captures this row's item, so each row opens its own url in
            // WebViewUrlActivity with which=99 and the given title.
            mainll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(
                            TabDiscoveryActivity.this, WebViewUrlActivity.class);
                    intent.putExtra("url", (String) item.get("url"));
                    intent.putExtra("which", 99);
                    intent.putExtra("extitle", "商圈资讯");
                    startActivity(intent);
                }
            });

            ll_discovery_bdnewslist.addView(mainll);
        }
        loadingLock = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //-----------------------------------------------img adapter------------------------------------------------------
    private class ImageAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> datas;
        private Context context;

        /**
         * Grid adapter over the business-district list. Each cell is a SquareImageView showing the
         * item's cover, and tapping it opens BusinessDistrictInfo.
         */
        public ImageAdapter(Context c, List<HashMap<String, Object>> datas) {
            context = c;
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; items carry no stable id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SquareImageView imageView;
            // Recycled cells are reused as is, and only the image and click handler are rebound
            // below.
            if (convertView == null) {
                imageView = new SquareImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // FIT_XY stretches the cover to fill the cell without keeping its aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageView = (SquareImageView) convertView;
            }
            final HashMap<String, Object> item = getItem(position);
            imageLoader.displayImage(item.get("cover").toString(), imageView, displayImageOptions);
            // The listener is set on every bind, so a recycled view opens the item now shown, not
            // the one it first held.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TabDiscoveryActivity.this, BusinessDistrictInfo.class);
                    // The id is read through toString and parseInt, so it works whether the map
                    // holds a number or a numeric string.
                    intent.putExtra("id", Integer.parseInt(item.get("id").toString()));
                    intent.putExtra("name", item.get("name").toString());
                    startActivity(intent);
                }
            });
            return imageView;
        }
    }

    @Override
    public void onGetBusinessDistrictNews(HashMap<String, Object> map) {
        // Cleared before the code check, so a failed page does not block later scroll-end
        // requests.
        loading = false;
        if ((Integer) map.get("code") == 200) {
            bdNewsList = (List<HashMap<String, Object>>) map.get("list");
            drawBDNewsList();
        }
        // Like the other two callbacks, this one always counts toward stopping the refresh
        // spinner.
        CheckRefresh();
    }


    @Override
    public void onGetBusinessActivity(HashMap<String, Object> map) {
        // Comparing the code as a string accepts either a numeric or a text value in the map.
        String code=map.get("code").toString();
        if(code.equals("200")){
            Name=map.get("Name").toString();
            BeginTime=map.get("Name").toString();
            EndTime=map.get("EndTime").toString();
            Url=map.get("Url").toString();

            // An empty Url hides the whole web panel. Otherwise the panel is shown, set up and
            // loaded with a fixed address passed through formatUrl.
            if("".equals(Url)){
                ll_add.setVisibility(LinearLayout.GONE);
                wv_add.setVisibility(LinearLayout.GONE);
            }else{

                ll_add.setVisibility(LinearLayout.VISIBLE);
                wv_add.setVisibility(LinearLayout.VISIBLE);
                WebSettings webSettings = wv_add.getSettings();
                // JavaScript must be on for the page to call the wmjp bridge below; the page is
                // always loaded fresh because caching is off.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAllowFileAccess(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                wv_add.getSettings().setAppCacheEnabled(true);
                // Bridge exposed to the page's JavaScript as "wmjp"
                wv_add.addJavascriptInterface(new Object(){
                    @JavascriptInterface
                    public void redirectapp(String type, String json) {
                        // Passes the page's type and json straight to Utils.addJump.
                        Utils.addJump(TabDiscoveryActivity.this, type, json);
                    }
                    @JavascriptInterface
                    public void CallMeMayBe(String phone) {//打电话
                        // WebView calls bridge methods on a background thread, so the dialog is
                        // built and shown on the UI thread.
                        runOnUiThread(() -> {
                            callDialog = new CallDialog(TabDiscoveryActivity.this,
                                    R.style.callDialogTheme, phone, "");
                            Window window = callDialog.getWindow();
                            // Stretches the dialog to full width and pins it to the bottom centre
                            // of the screen.
                            window.getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;//定义宽度
                            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            callDialog.show();
                        });
                    }
                }, "wmjp");


                wv_add.loadUrl(formatUrl("http://wx1.metro-app.example/MetroService/Dtgo/ActivityIndex_app?f=android"));
                // Links are first offered to openOutside. If it declines, they load inside this
                // panel through formatUrl, and true keeps the system from opening them elsewhere.
                wv_add.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (openOutside(view, url)) return true;
                        view.loadUrl(formatUrl(url));
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view,String url) {
                        super.onPageFinished(view, url);
                    }
                });
                // Every progress update installs a new WebViewClient that captures that update's
                // progress value, replacing the client set above.
                wv_add.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onProgressChanged(WebView view, final int newProgress) {
                        wv_add.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                if (openOutside(view, url)) return true;
                                // A link to exactly Url, tapped after the last progress update
                                // reached 100, also scrolls the screen back to the top.
                                if (Url.equals(url) && newProgress==100) {
                                    fsv_discovery.scrollTo(0,0);
                                }
                                view.loadUrl(formatUrl(url));
                                return true;
                            }
                        });

                    }
                });
            }
        }

        else if(code.equals("500")){
            // Code 500 shows a fixed network-check message; any other code shows the server's
            // message.
            ToastUtils.showToast(context, "请检查网络");
        }else{
            ToastUtils.showToast(context, map.get("message").toString());
        }

    }
}
