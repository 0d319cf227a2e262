/*
 * Builds a page with a collapsing app bar that holds an auto-playing image banner and a matching
 * tab strip, above a paged news list, all inside a swipe-refresh layout. loadData fetches the
 * banner and builds the news list, which loads page one. A pull to refresh resets paging and
 * fetches both again, refreshIfNeeded refetches whichever list is empty, and scrolling to the
 * bottom asks for the next page. Responses are moved onto the UI thread before any view is
 * touched, after checking that the fragment still has an activity. The pageIndex, hasMore and
 * loadingNews fields decide whether a news request goes out and whether its results replace or
 * extend newsList. App-bar offsets switch pull-to-refresh on or off and toggle full-screen on the
 * host MainActivity.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pelvovo.smartmetro.Adapter.LifeNewsListAdapter;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.customview.VpSwipeRefreshLayout;
import com.pelvovo.smartmetro.http.HttpRequest;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 * Use the {@link LifeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LifeFragment extends BasePageFragment implements AppBarLayout.OnOffsetChangedListener, LifeTopImageFragment.OnFragmentInteractionListener {

    /**
     * Set in onAttach, where the host is checked against the interface, and cleared in onDetach.
     */
    private OnFragmentInteractionListener callback;

    private ViewPager topViewPager;
    private View rootView;
    private AppBarLayout appBarLayout;
    private Banner banner;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;



    /**
     * Raw maps parsed from the LoopList response. Banner clicks look entries up by position, so
     * this order must match the image URL order handed to the banner.
     */
    private ArrayList bannerList = new ArrayList();
    /**
     * Page numbers start at 1. A response for page 1 replaces newsList, while any later page is
     * appended to it.
     */
    private int pageIndex = 1;
    private LinearLayout newsTitleLayout;

    private boolean topLoaded = false;
    /**
     * Stays true until loadData runs. Until then, reloadIfNotFirst does nothing.
     */
    private boolean firstLoad = true;
    /**
     * Taken from the HasElse field of each news response. Once false, loadNews returns at once
     * until onRefresh sets it back to true.
     */
    private boolean hasMore = true;
    private HttpRequest topRequest;
    /**
     * Built on the first news load and then reused for later pages with a new PageIndex.
     */
    private HttpRequest newsRequest;


    /**
     * On message code 100011, moves topViewPager forward one page, wrapping from the last page
     * back to the first. For example, with 4 pages, page 3 goes to 0 and page 1 goes to 2. The
     * no-argument Handler runs on the looper of the thread that creates the fragment.
     */
    private Handler scrollHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == 100011){

                int currentIndex = topViewPager.getCurrentItem();
                if(currentIndex == topViewPager.getAdapter().getCount() -1){
                    topViewPager.setCurrentItem(0);
                }
                else {
                    topViewPager.setCurrentItem(currentIndex + 1);
                }
            }
            super.handleMessage(msg);
        };
    };

    public LifeFragment() {
        // Required empty public constructor
    }

    public static LifeFragment newInstance() {
        LifeFragment fragment = new LifeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void loadData(){
        firstLoad = false;
        loadBanner();
        initNewsList();
    }

    /**
     * Refetches only what is empty. The news fetch still passes through loadNews' hasMore and
     * loadingNews checks, so it can return without sending anything.
     */
    public void refreshIfNeeded(){
        if(this.bannerList.size() == 0){
            loadBanner();
        }
        if(this.newsList.size() == 0){
            loadNews();
        }
    }

    private VpSwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView =  inflater.inflate(R.layout.fragment_life, container, false);

        Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolBar);
        ((MainActivity) getActivity()).setSupportActionBar(toolBar );
        this.appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBarLayout);
        this.refreshLayout = (VpSwipeRefreshLayout)rootView.findViewById(R.id.mSwipeRefreshLayout);
        // Pull-to-refresh is controlled here. onResume also registers the fragment itself as an
        // offset listener, which handles full-screen separately.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (al,offset) -> onAppBarOffset(al,offset));
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        this.banner =  (Banner)rootView.findViewById(R.id.top_container);

        //设置banner样式
        banner.setBannerStyle(BannerConfig.NOT_INDICATOR);
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.Default);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(5000);

        banner.setIndicatorGravity(BannerConfig.CENTER);
        // Reads the entry's JumpJSON text as a JSON object and opens WebViewActivity with its id
        // value as the URL. If the JSON is malformed, the exception is printed and the click does
        // nothing.
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                Log.e("OnBannerClick","index" + position);
                AnalyticsHelper.onCountEvent(LifeFragment.this.getContext(),"life_banner_click_event","life_banner_channel","index"+position);

                try {
                    JSONObject jumpItem = new JSONObject(((HashMap)bannerList.get(position)).get("JumpJSON").toString());
                    Intent it = new Intent(getContext(), WebViewActivity.class);
                    it.putExtra("URL", jumpItem.getString("id"));
                    it.putExtra("title", "资讯详情");
                    getContext().startActivity(it);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Sets up the shared singleton loader, which the banner's fallback and LifeNewsListAdapter
        // both use.
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        return rootView;
    }

    private void onAppBarOffset(AppBarLayout layout, int offset){
        // An offset of 0 means the bar is fully expanded. Refresh is allowed only then, so a pull
        // while the bar is partly collapsed, such as offset -1, expands the bar instead of
        // refreshing.
        if(offset >= 0){
            refreshLayout.setEnabled(true);
        }
        else{
            refreshLayout.setEnabled(false);
        }
    }

    private void onRefresh(){
        // Going back to page 1 makes the next news response replace the list. Resetting hasMore
        // lets loadNews run again after the list was used up.
        pageIndex = 1;
        hasMore = true;
        loadBanner();
        loadNews();
    }

    public void loadBanner(){
        if(topRequest != null){
            topRequest.resend();
        }
        else {
            new   HttpRequest(getContext()).url("https://app.example/CMS/TCM/GetLoopPicture")
                    .param("Count","10").param("PageIndex","1").param("Location","1").send(new HttpRequest.ResponseCallback() {
                @Override
                public void onFailure(int code,String msg) {
                    Log.e("utag_life2",msg);
                    topLoaded = true;
                    refreshLayout.setRefreshing(false);
                }
                @Override
                public void onSuccess(final Object responseData) {
                    // A null activity means the fragment has detached, so the response is dropped.
                    FragmentActivity activity = getActivity();
                    if(activity == null){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            try {
                                // Checked again inside the Runnable, because the fragment can
                                // detach between the callback and the time the UI thread runs it.
                                if(!LifeFragment.this.isAdded()){
                                    return;
                                }
                                bannerList.clear();
                                bannerList.addAll(Util.toList(((JSONObject)responseData).getJSONArray("LoopList")));

                                List imageUrls = new ArrayList();
                                // Tries the shared bitmap cache first. On a miss, the loader
                                // fetches the image, stores it under its URL and then shows it.
                                banner.setImageLoader(new ImageLoader(){
                                    @Override
                                    public void displayImage(Context context, Object path, View imageView) {
                                        showImage(context,path,(ImageView)imageView);
                                    }



                                    public void showImage(Context context, Object path, ImageView imageView) {
                                        String url =   path.toString();
                                        Bitmap bmp = MyApplication.imageCache.getBitmap(url);
                                        if(bmp != null){
                                            imageView.setImageBitmap(bmp);
                                        }
                                        else {
                                            imageLoader.displayImage(url,imageView, Util.options, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String url0, View view, Bitmap loadedImage) {
                                                    MyApplication.imageCache.putBitmap(url,loadedImage);
                                                    imageView.setImageBitmap(loadedImage);
                                                }
                                            });
                                        }
                                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    }
                                });

                                // The tabs are rebuilt from scratch, with one tab per banner
                                // entry, so the page index in onPageSelected maps directly to a
                                // tab index.
                                TabLayout tabLayout = (TabLayout)rootView.findViewById(R.id.top_tab_layout);
                                while (tabLayout.getTabCount() > 0)
                                {
                                    tabLayout.removeTabAt(0);
                                }
                                for (int i = 0; i < bannerList.size(); i++) {

                                    // Each entry's Photo value becomes one banner image, in the
                                    // same order as bannerList.
                                    imageUrls.add(((HashMap)bannerList.get(i)).get("Photo").toString());
                                    tabLayout.addTab(tabLayout.newTab().setText("Tab " + i));
                                }

                                banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                    }

                                    @Override
                                    public void onPageSelected(int position) {
                                        tabLayout.setScrollPosition(position, 0f, true);
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int state) {

                                    }
                                });

                                //设置图片集合
                                banner.setImages(imageUrls);
                                //banner设置方法全部调用完毕时最后调用
                                banner.start();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });



                }
            });
        }
    }

    /**
     * Builds one LifeTopImageFragment per map in images, and reports the size of images as its
     * page count.
     */
    public class LifeTopImageAdapter extends FragmentStatePagerAdapter {

        ArrayList<HashMap<String,Object>> images;
        protected LifeTopImageAdapter() {
            super(null);
        }

        @Override
        public Fragment getItem(int position) {
            return LifeTopImageFragment.newInstance(this.images.get(position));
        }

        @Override
        public int getCount() {
            return this.images.size();
        }
    }


    /**
     * Shared with LifeNewsListAdapter and changed in place, so the wrapper only needs
     * notifyDataSetChanged after each response.
     */
    ArrayList<HashMap<String,Object>> newsList = new ArrayList<HashMap<String,Object>>();
    HeaderAndFooterWrapper adapter;
    /**
     * Allows one news request in flight at a time. It is cleared on success, on failure and when
     * the activity is gone, so later loads are not blocked.
     */
    boolean loadingNews = false;

    TextView footerText;
    ProgressBar footerProgress;
    /**
     * Each call clears newsList and builds a new adapter and footer, then requests the page in
     * pageIndex, subject to loadNews' guards.
     */
    public void initNewsList() {
        this.newsList.clear();
        RecyclerView rvNewlist = (RecyclerView)rootView.findViewById(R.id.rv_news_list);

        this.adapter= new HeaderAndFooterWrapper( new LifeNewsListAdapter(newsList,this.imageLoader));

        rvNewlist.setLayoutManager( new LinearLayoutManager(getContext()));
        rvNewlist.setAdapter(adapter);
        View footerView =  getLayoutInflater().inflate(R.layout.layout_rv_footer, null);
        footerText = (TextView)footerView.findViewById(R.id.tv_footer_bar);
        footerProgress = (ProgressBar)footerView.findViewById(R.id.progress_footer_bar);
        // The footer starts blank. showFooterLoading only fills it once a request actually goes
        // out.
        hideFooterLoading();
        this.adapter.addFootView(footerView);

        loadNews();


        NestedScrollView scrollView =  (NestedScrollView)rootView.findViewById(com.zenvono.library.R.id.scrollView);

        // Without this scroll view, reaching the bottom never triggers the next page.
        if(scrollView != null){
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY > oldScrollY) {
                        Log.i("scrolllistener", "Scroll DOWN");
                    }
                    if (scrollY < oldScrollY) {
                        Log.i("scrolllistener", "Scroll UP");
                    }

                    if (scrollY == 0) {
                        Log.i("scrolllistener", "TOP SCROLL");
                    }

                    if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                        Log.i("scrolllistener", "BOTTOM SCROLL");
                    }
                    // The bottom is reached when scrollY equals the content height minus the
                    // viewport height. For example, with 3000px of content and an 1800px viewport,
                    // that is scrollY 1200. pageIndex moves forward only if more pages exist and
                    // no request is pending.
                    if (scrollY ==   (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                        if(hasMore && !loadingNews){
                            pageIndex++;
                            loadNews();
                        }
                        scrollView.smoothScrollBy(0,0);
                    }
                }
            });
        }
        newsTitleLayout = (LinearLayout)rootView.findViewById(R.id.ll_new_news_list_title);
        // Tapping the news title scrolls the scroll view back to the top.
        newsTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, 0);
            }
        });

    }


    @Override
    public void onDestroy() {
        // These are the caches of the shared singleton loader, not caches private to this
        // fragment.
        this.imageLoader.clearMemoryCache();
        this.imageLoader.clearDiskCache();
        super.onDestroy();
    }

    /**
     * Before loadData has run, this does nothing, so the first load stays with loadData.
     */
    public void reloadIfNotFirst(){
        if(!firstLoad){
            refreshIfNeeded();
        }
    }


    private void showFooterLoading(){
        // The footer views exist only after initNewsList, so each footer helper does nothing
        // before then.
        if(this.footerProgress == null){return;}
        this.footerProgress.setVisibility(View.VISIBLE);
        this.footerText.setText("加载中……");
    }

    private void hideFooterLoading(){
        if(this.footerProgress == null){return;}
        this.footerProgress.setVisibility(View.GONE);
        this.footerText.setText("");
    }

    private void showNoMoreFooter(){
        if(this.footerProgress == null){return;}
        this.footerProgress.setVisibility(View.GONE);
        this.footerText.setText(getString(R.string.listhasnoelse));
    }

    private void loadNews() {
        // Returns without sending anything if the list is used up or a request is already pending.
        // The flag is set before sending so that a scroll arriving meanwhile is ignored.
        if(!hasMore){ return ;}
        if(loadingNews){return;}
        loadingNews = true;
        showFooterLoading();

        if(newsRequest != null){
            // Later calls reuse the same request object, changing only PageIndex before resending.
            newsRequest.param("PageIndex", "" + pageIndex).resend();
        }
        else {
            newsRequest = new   HttpRequest(getContext()).url("https://app.example/CMS/TCM/GetNewsList")
                    .param("Count","20").param("PageIndex","" + pageIndex).param("TagID","0").param("IsTop","0").param("StartTime","2018-01-01 00:00:00").send(new HttpRequest.ResponseCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    Log.e("utag_life2", msg);
                    refreshLayout.setRefreshing(false);
                    topLoaded = true;
                    // Clearing the flag lets the next scroll or refresh try again.
                    loadingNews = false;

                }

                @Override
                public void onSuccess(Object responseData) {
                    FragmentActivity activity = getActivity();
                    if(activity == null){
                        loadingNews = false;
                        return;
                    }
                    activity.runOnUiThread(() -> this.handleNews(responseData));
                }

                private void handleNews(Object responseData){

                    refreshLayout.setRefreshing(false);

                    try {
                        // Cleared before parsing, so a JSONException cannot leave loading stuck
                        // on.
                        loadingNews = false;
                        HashMap<String,Object> res = Util.toMap((JSONObject)responseData);
                        // The HasElse value is cast straight to boolean. A false value stops
                        // further paging.
                        hasMore = (boolean)res.get("HasElse");
                        // Appends, so pages add up until initNewsList clears the list or a
                        // refresh brings page 1 again.
                        if(pageIndex == 1){
                            newsList.clear();
                        }
                        newsList.addAll((ArrayList)res.get("NewsList"));

                        hideFooterLoading();

                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }

                        // Replaces the blank footer with the no-more text once the last page has
                        // arrived.
                        if(!hasMore){
                            showNoMoreFooter();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            callback = (OnFragmentInteractionListener) context;
        } else {
            // The host must implement OnFragmentInteractionListener. Any other host fails as soon as
            // it attaches.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is not kept from here.
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Acts only while MainActivity reports page 3 as current. Collapsing more than 200px sets
        // full-screen, and anything less clears it. For example, offset -250 goes full-screen,
        // while -150 leaves it.
        MainActivity callback = (MainActivity)this.getActivity();
        if(callback != null && callback.isCurrentPage(3)){
            if(verticalOffset < -200){
                ((MainActivity) this.getActivity()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else{
                ((MainActivity) this.getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
