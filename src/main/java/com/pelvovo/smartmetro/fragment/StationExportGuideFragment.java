/*
 * Hosts the station-exit guide: a three-page ViewPager kept in step with a TabLayout (landmark
 * buildings, nearby bus stops, bicycles), plus a map drawn in a WebView. loadStationData hands
 * each JSON array to the matching child page through the pager adapter. Each page's height is
 * computed from its row count and pushed to the parent TravelFragment, which must be the parent
 * fragment for most methods here to work. Selecting a tab re-applies that tab's stored height,
 * recolors the tab text and updates the caption. loadData must follow onCreateView, and
 * showStationOnMap does nothing until loadData has set mapWebView.
 */
package com.pelvovo.smartmetro.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.customview.MyMapLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StationExportGuideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StationExportGuideFragment extends BasePageFragment implements StationExportGuideBicycleFragment.OnFragmentInteractionListener, StationExportGuideBuildingFragment.OnFragmentInteractionListener, StationExportGuideBusAroundFragment.OnFragmentInteractionListener {

    private OnFragmentInteractionListener listener;

    private Bundle savedInstanceState;
    private View rootView;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    public StationGuidePagerAdapter pagerAdapter;

    /**
     * Pixel heights for each tab, set by the show*Data methods and applied on tab selection; each
     * stays 0 until its data arrives.
     */
    public int buildingTabHeight ;
    public int busAroundTabHeight ;
    private int selectedTab = 0;


    private WebView mapWebView;
    private TextView tabNameView;
    private ImageView locationButton;

    public StationExportGuideFragment() {
        // Required empty public constructor

    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment StationExportGuideFragment.
     */
    public static StationExportGuideFragment newInstance() {
        StationExportGuideFragment fragment = new StationExportGuideFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        getArguments();

    }


    /**
     * Configures the map WebView and loads the map page, then wires MyMapLayout to the parent
     * TravelFragment's scrollView and to that parent fragment. It reads rootView, so it needs
     * onCreateView to have run.
     */
    @Override
    public void loadData()
    {
        MyMapLayout myMapLayout = (MyMapLayout)rootView.findViewById( R.id.my_map_layout );

        mapWebView = (WebView)rootView.findViewById(R.id.webView_map);
        WebSettings webSettings = mapWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        // Later calls override earlier ones, so the settings end with setSupportZoom(false) and
        // built-in zoom controls turned on but not displayed.
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setTextZoom(100);
        mapWebView.setInitialScale(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging exists from KitKat on, and is turned on only when the app's
            // debuggable flag is set.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webSettings.setAppCacheEnabled(true);

        mapWebView.loadUrl("http://stationmap.example/static/StationDetailMAP/index.html");
        // The parent must be a TravelFragment; otherwise this cast throws ClassCastException.
        myMapLayout.setScrollView( ((TravelFragment)getParentFragment()).scrollView );
        myMapLayout.setFragment( getParentFragment() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_station_export_guide, container, false);
        tabLayout=(TabLayout) rootView.findViewById(R.id.station_export_guide_tabs);
        tabNameView=(TextView) rootView.findViewById(R.id.tv_tabName);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int contentHeight=rootView.getMeasuredHeight();
            }
        } );

        ViewGroup tabLayoutViewGroup;
        // Styles every tab present in the inflated layout at this point, before the ViewPager is
        // attached. Margins are given in pixels.
        for (int i=0;i<tabLayout.getTabCount();i++) {
            // The TabLayout's first child is taken as the container of the tab views, indexed by
            // tab position.
            tabLayoutViewGroup=(ViewGroup)tabLayout.getChildAt( 0 );
            View tab = tabLayoutViewGroup.getChildAt( i );
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            mp.setMargins(25,10,25,25);


            // Elevation and translationZ exist only from Lollipop on, so older devices get flat
            // tabs.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tab.setElevation(10f);
                tab.setTranslationZ(-4f);
            }

            // Raises the tab to elevation 15 while pressed and returns it to 10 on release.
            // Returning false leaves the event to the tab, so tapping still selects it.
            tab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent touchEvent) {
                    switch (touchEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tab.setElevation(15f);
                                tab.setTranslationZ(-4f);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tab.setElevation(10f);
                                tab.setTranslationZ(-4f);
                            }
                            break;
                    }
                    return false;
                }
            });
            tab.requestLayout();
        }
        // Applies the selected tab's stored height to the parent, plus a tab-specific selected
        // text color and caption. Positions 0, 1 and 2 are buildings, bus stops and bicycles,
        // matching StationGuidePagerAdapter.
        tabLayout.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch(tab.getPosition())
                {
                    case 0:
                        updateParentHeight( buildingTabHeight );
                        tabLayout.setTabTextColors( getResources().getColor(R.color.tabText),getResources().getColor(R.color.exportGuideTabTextSelect1)  );
                        tabNameView.setText( getResources().getText( R.string.export_guide_tab_text_1 ) );
                        break;
                    case 1:
                        updateParentHeight( busAroundTabHeight  );
                        tabLayout.setTabTextColors( getResources().getColor(R.color.tabText),getResources().getColor(R.color.exportGuideTabTextSelect2)  );
                        tabNameView.setText( getResources().getText( R.string.export_guide_tab_text_2 ) );
                        break;
                    case 2:
                        updateParentHeight( bicycleTabHeight );
                        tabLayout.setTabTextColors( getResources().getColor(R.color.tabText),getResources().getColor(R.color.exportGuideTabTextSelect3)  );
                        tabNameView.setText( getResources().getText( R.string.export_guide_tab_text_3 ) );
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Uses the child fragment manager, so the pages are children of this fragment.
        pagerAdapter = new StationGuidePagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.station_guide_container);
        locationButton = (ImageView)rootView.findViewById(R.id.location);
        locationButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        } );
        viewPager.setAdapter(pagerAdapter);
        // With only three pages, a limit of 3 keeps every created page and its view in place
        // instead of tearing it down when it goes off screen.
        viewPager.setOffscreenPageLimit(3);
        // These two listeners sync both ways: swiping moves the tab indicator, and tapping a tab
        // switches the page. The tab listener added above also fires on these changes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        return rootView;
    }

    /**
     * Dispatches the station response to the three pages; a null response changes nothing. The
     * building call runs first and is the only one that switches to page 0 and sets the parent
     * height. The bus and bike calls only store their heights and fill their pages.
     */
    public void loadStationData(JSONObject response)
    {
        if (response != null)
        {
            // A missing or non-array key skips only its own tab.
            JSONArray buildings = response.optJSONArray( "OutboundLankmarks" );
            if (buildings != null) showBuildingData(buildings);
            JSONArray busStops = response.optJSONArray( "OutboundBusstops" );
            if (busStops != null) showBusAroundData(busStops);
            JSONArray bikes = response.optJSONArray( "OutboundBikes" );
            if (bikes != null) showBicycleData(bikes);
        }
    }
    int tabHeightOffset = 0;
    /**
     * Shows the landmark page: stores its height at 84 dp per row, switches the pager to page 0
     * and applies that height to the parent, then passes the array to the building fragment.
     */
    public void showBuildingData(JSONArray response)
    {
        buildingTabHeight = calculateTabHeight( response, 84 );
        viewPager.setCurrentItem( 0 );
        updateParentHeight( buildingTabHeight );
        // instantiateItem returns the fragment the adapter already holds for this position, or
        // creates it through getItem, so the cast relies on the page order in
        // StationGuidePagerAdapter.
        StationExportGuideBuildingFragment oFragment = (StationExportGuideBuildingFragment)pagerAdapter.instantiateItem(viewPager, 0);
        oFragment.updateOutbounds( response );
    }

    public void showBusAroundData(JSONArray response)
    {
        // Bus rows are given 144 dp each; this height is applied only when the bus tab is
        // selected.
        busAroundTabHeight = calculateTabHeight( response, 144 );
        StationExportGuideBusAroundFragment oFragment = (StationExportGuideBusAroundFragment)pagerAdapter.instantiateItem(viewPager, 1);
        oFragment.loadBuses(response);
    }

    public int bicycleTabHeight = 0;
    public void showBicycleData(JSONArray response)
    {
        // Bicycle rows use 84 dp, like buildings, and their height is likewise applied only on tab
        // selection.
        bicycleTabHeight = calculateTabHeight( response, 84 );
        StationExportGuideBicycleFragment oFragment = (StationExportGuideBicycleFragment)pagerAdapter.instantiateItem(viewPager, 2);
        oFragment.updateBikeList(response);
    }

    /**
     * Converts a row count to a tab height in pixels. An empty array gets a fixed 592 dp;
     * otherwise the height is itemHeight dp per row plus 256 dp. For example, 3 buildings at 84 dp
     * give 3 × 84 + 256 = 508 dp, and 2 bus stops at 144 dp give 544 dp.
     */
    private int calculateTabHeight(JSONArray response, float itemHeight)
    {
        int tabHeight = response.length() == 0 ? Util.convertDpToPixel( 592, getContext() ) : Util.convertDpToPixel( itemHeight * response.length() + 256, getContext());
        // resizes the station area to the building tab's current height
        ((TravelFragment)getParentFragment()).setStationAreaHeight(buildingTabHeight);
        // Callers assign the returned value only after this returns, so the resize above uses
        // buildingTabHeight as it stood before the current call, which is 0 on the first building
        // load. showBuildingData then applies the new value through updateParentHeight.
        return tabHeight;
    }

    /**
     * Records the height as the parent's tab0Height and resizes its station area at once;
     * StationInformationFragment writes tab1Height instead.
     */
    private void updateParentHeight( int height){
        ((TravelFragment)getParentFragment()).tab0Height=height;
        ((TravelFragment)getParentFragment()).setStationAreaHeight(height);
    }

    /**
     * Centers the map on a station by running JavaScript in the page, relying on the loaded page
     * to define setStationInfo and window.map. Posting queues the call on the WebView's thread
     * after pending work. evaluateJavascript exists only from KitKat on, so older devices skip it.
     * For latitude 31.2 and longitude 121.5, the script calls
     * setStationInfo('{"Longitude":"121.5","Latitude":"31.2"}') and then zooms to 17.
     */
    public void showStationOnMap(final double latitude,final double longitude)
    {

        if (mapWebView != null) {

            mapWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (mapWebView != null) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mapWebView.evaluateJavascript(
                                    "(function() { " +
                                            "setStationInfo('{" + "\"Longitude\":\"" + longitude + "\","+ "\"Latitude\":\"" + latitude + "\"}');"+
                                            "window.mapZoom = 17;" +
                                            "window.map.setZoom(window.mapZoom);" +
                                    "})();",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue( String s) {
                                            handleResult(s);
                                        }

                                        public void handleResult(String data){
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Like the child pages, this requires the host activity to implement the interface.
        // Implementing the child listeners here does not satisfy their checks, because child
        // fragments are attached with the activity's context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }


    /**
     * Creates each page on demand. FragmentPagerAdapter calls getItem only when no fragment exists
     * yet for a position, so each newInstance call runs once per page while the fragments survive.
     */
    public class StationGuidePagerAdapter extends FragmentPagerAdapter {

        public StationGuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return StationExportGuideBuildingFragment.newInstance();
                case 1:
                    return StationExportGuideBusAroundFragment.newInstance();
                case 2:
                    return  StationExportGuideBicycleFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem and with the tab-selection switch.
            return 3;
        }
    }

}
