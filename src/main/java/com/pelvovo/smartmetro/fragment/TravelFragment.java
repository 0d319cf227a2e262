/*
 * Drives the metro travel screen: a pannable station map, a bottom sheet that slides between a
 * collapsed and an expanded top margin, and a start/end route picker. Station data comes from the
 * nearest-station service or the cached location and enters through applyNearbyStation.
 * loadStation and loadStationAround then fetch details over HTTP and push them into the data-bound
 * view model and the three pager pages. Search results, marker taps and marker buttons all pass
 * through selectStation and applyStationSelection, which set startStation and endStation, place
 * markers and request a travel estimate once both exist. Touches forwarded by the host activity
 * move the sheet through handleDrag, dragSheet and moveSheet, while a Handler keeps re-polling the
 * departure schedule.
 */
package com.pelvovo.smartmetro.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ls.widgets.map.MapWidget;
import com.ls.widgets.map.c.b_2;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Service.NearestService;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.MainActivity;
import com.pelvovo.smartmetro.activity.SearchStationActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.model.StationSchedule;
import com.pelvovo.smartmetro.customview.BasePageFragment;
import com.pelvovo.smartmetro.customview.MyAutoViewPager;
import com.pelvovo.smartmetro.customview.MyMapLayout;
import com.pelvovo.smartmetro.customview.StationTimeTextView;
import com.pelvovo.smartmetro.customview.TextImageView;
import com.pelvovo.smartmetro.map.Station;
import com.pelvovo.smartmetro.map.StationMarker;
import com.pelvovo.smartmetro.databinding.StationMapBinding;
import com.pelvovo.smartmetro.model2.StationData;
import com.pelvovo.smartmetro.http.HttpRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Use the {@link TravelFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TravelFragment extends BasePageFragment
        implements StationExportGuideBicycleFragment.OnFragmentInteractionListener,
        StationExportGuideBuildingFragment.OnFragmentInteractionListener,
        StationExportGuideBusAroundFragment.OnFragmentInteractionListener,
        StationExportGuideFragment.OnFragmentInteractionListener,
        StationInformationFragment.OnFragmentInteractionListener,
        StationIntroductionFragment.OnFragmentInteractionListener {

    /**
     * Fraction of the sheet's travel range used by shouldSnapToLowest; with a 1400 px range the
     * snap band is 210 px from either end.
     */
    private final static float SNAP_RATIO = 0.15f;
    /**
     * Milliseconds for every animateSheetBy slide; resetSearch waits 600 ms, so its deferred reset
     * lands after the slide it starts has ended.
     */
    private final static int ANIMATION_DURATION = 400;
    /**
     * moveSheet fades the map layer linearly from this value at highestTop down to zero at
     * lowestTop.
     */
    private final static float MAX_ALPHA = 0.33f;   // the highest layer alpha

    private OnFragmentInteractionListener fragmentListener;
    private StationMapBinding binding;
    private StationData viewModel;
    private TextImageView startStationText, endStationText, searchLinesView;
    /**
     * Root of the inflated binding; its measured height is the base for the collapsed and middle
     * sheet limits.
     */
    private View rootView = null; // Cached View
    private ImageView backButton, userAvatar;
    private LinearLayout closeSearch, searchBar, closeSearchTip, searchArea, stationArea1,
            stationArea3, stationTransform, needTransformTip, chooseLineLayout, stationTimeLayout;
    private ConstraintLayout stationArea, stationTip, stationConstraintLayout;
    private RelativeLayout mapLayer, stationArea2;

    /**
     * Station records keyed by API field names. applyNearbyStation points nearbyStation and
     * nearbyStationData at the same map object, but a marker tap later repoints only
     * nearbyStationData.
     */
    private HashMap<String, String> startStation, endStation, nearbyStationData, nearbyStation;
    private TextView tipCoast, tipCount, tipTime, tipChange, stationTimeTips, tipNoTransform,
            tipChangeTransfer;
    private StationTimeTextView stationTimeView;

    private MyAutoViewPager stationPager;
    private TabLayout tabLayout;
    private FrameLayout stationFrame;
    private ImageOptions avatarOptions;
    private StationPagerAdapter pagerAdapter;
    /**
     * Id of the station last requested; it stays null when the default station was loaded, so
     * refreshStations then skips the station reload.
     */
    private String stationId;

    /**
     * Top-margin values for stationFrame, in pixels. highestTop is the expanded position,
     * lowestTop the collapsed one and middleTop the bottom-bar threshold, all measured in
     * initLayoutHeights. downTouchY is where the current gesture began and lastTouchY the previous
     * event's raw Y.
     */
    private int lowestTop, highestTop, middleTop, downTouchY, lastTouchY;
    /**
     * Registered with MainActivity in onCreateView and removed in onDestroy; it hands every
     * forwarded MotionEvent to handleDrag.
     */
    private MainActivity.TouchListener touchListener;
    /**
     * Consumes every touch on the scroll view, so its content cannot scroll while the sheet is
     * being dragged. dragSheet detaches it past the top, and onSheetScroll reattaches it when the
     * content is scrolled back to zero.
     */
    private View.OnTouchListener sheetTouchListener;
    private RelativeLayout.LayoutParams mapLayoutParams;
    private View secondaryView, tertiaryView;

    /**
     * Extra heights passed to setStationAreaHeight when a tab is selected. tab2Height is refreshed
     * from the introduction page on each selection; the other two are read as they stand.
     */
    public int tab0Height, tab1Height, tab2Height = 0;

    public NestedScrollView scrollView;
    /**
     * Posts the repeating schedule refresh; refreshTask holds the one pending runnable so that a
     * newer one can replace it.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask;
    /**
     * Schedule entry last passed to loadSchedule; the refresh runnable reloads exactly this entry.
     */
    private HashMap<String, Object> currentSchedule;
    private boolean active = true;
    private NearestService nearestService;
    private boolean nearestBound = false;
    /**
     * Stays true until loadData runs; while it is set, refreshIfNeeded does nothing.
     */
    private boolean pendingInit = true;
    /**
     * Either flag makes handleDrag ignore events; lockTouch is set from outside through
     * setLockTouch.
     */
    private boolean lockTouch = false;
    /**
     * Set once the sheet content has scrolled away from its top. While it is set, dragSheet does
     * not move the sheet; it clears when scrollY returns to 0 or when an animation reaches
     * lowestTop.
     */
    private boolean scrolledDown = false;
    private boolean sheetEnabled = true;
    private boolean inputLocked = false;
    private boolean waitingDrag = false; // true when started touching, and not exceeding threshold distance
    boolean pendingLayout = true; // true when laying out the UI

    public static TravelFragment newInstance() {
        return new TravelFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Binding starts as soon as the fragment is created; the connection unbinds itself after
        // the first nearest-station result.
        bindNearestService();
    }

    @Override
    public void loadData() {
        // Cleared before the map is built, so later refreshIfNeeded calls go on to reload data.
        pendingInit = false;
        initMap();
    }

    /**
     * Binds only while a context is attached. nearestBound records whether the bind succeeded, so
     * the service is unbound either by the completion listener or by onDestroy.
     */
    public void bindNearestService() {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), NearestService.class);
            nearestBound = getActivity().bindService(intent, nearestConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect it installs a completion listener. The first result is marked as nearby, applied
     * through applyNearbyStation, and the service is then unbound if it is still bound.
     */
    ServiceConnection nearestConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // get the service instance from the binder and listen for the nearest station
            nearestService = ((NearestService.NearestBinder) service).getService();

            nearestService.setCompleteListener(new NearestService.OnCompleteListener() {
                void handleNearestStation(HashMap<String, Object> data) {
                    data.put("isNearby", "1");
                    TravelFragment.this.applyNearbyStation(data);
                    // The flag makes sure each binding is unbound once, whichever of this listener
                    // and onDestroy gets there first.
                    if (getActivity() != null && nearestBound) {
                        getActivity().unbindService(nearestConnection);
                        nearestBound = false;
                    }
                }

                @Override
                public void onComplete(HashMap<String, Object> stringObjectHashMap) {
                    handleNearestStation(stringObjectHashMap);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the same root is cached in rootView and
        // returned at the end.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_travel, container, false);
        rootView = binding.getRoot();
        DisplayMetrics outMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        stationArea1 = (LinearLayout) rootView.findViewById(R.id.ll_station_area1);
        searchArea = (LinearLayout) rootView.findViewById(R.id.search_area);
        stationArea = (ConstraintLayout) rootView.findViewById(R.id.station_area);
        stationTip = (ConstraintLayout) rootView.findViewById(R.id.ll_station_tip);
        tipCoast = (TextView) rootView.findViewById(R.id.tv_tips_coast);
        tipCount = (TextView) rootView.findViewById(R.id.tv_tips_count);
        tipTime = (TextView) rootView.findViewById(R.id.tv_tips_time);
        tipChange = (TextView) rootView.findViewById(R.id.tv_tips_change);
        stationTimeView = (StationTimeTextView) rootView.findViewById(R.id.tv_station_time);
        stationTimeTips = (TextView) rootView.findViewById(R.id.tv_station_time_tips);
        tipChangeTransfer = (TextView) rootView.findViewById(R.id.tv_tips_change_transfer);
        searchLinesView = (TextImageView) rootView.findViewById(R.id.tiv_search_lines);
        searchLinesView.setOnClickListener(i -> onSearchLinesClick(i));
        stationTimeView.setUnderTextView(stationTimeTips);
        stationTransform = (LinearLayout) rootView.findViewById(R.id.station_transform);
        tipNoTransform = (TextView) rootView.findViewById(R.id.tv_tip_no_transform);
        needTransformTip = (LinearLayout) rootView.findViewById(R.id.ll_tip_need_transform);
        closeSearch = (LinearLayout) rootView.findViewById(R.id.ll_close_search);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        closeSearchTip = (LinearLayout) rootView.findViewById(R.id.ll_close_search_tip);

        // Both the close control and the back arrow cancel the route search through resetSearch.
        closeSearch.setOnClickListener(i -> onCloseSearchClick(i));
        backButton.setOnClickListener(i -> onBackClick(i));
        stationArea.setOnClickListener(i -> onStationAreaClick(i));
        searchArea.setOnClickListener(i -> onSearchAreaClick(i));
        startStationText = (TextImageView) rootView.findViewById(R.id.tv_station_name_start);
        endStationText = (TextImageView) rootView.findViewById(R.id.tv_station_name_end);
        searchBar = (LinearLayout) rootView.findViewById(R.id.search_bar);
        // Each search entry uses its own request code, and onActivityResult routes the result by
        // that code: 12301 fills the start, 12302 the end, and 12300 the end plus the nearby
        // station as the start.
        startStationText.setOnClickListener(i -> onStartStationClick(i));
        endStationText.setOnClickListener(i -> onEndStationClick(i));
        searchBar.setOnClickListener(i -> onSearchBarClick(i));
        stationTransform.setOnClickListener(i -> onSwapStationsClick(i));

        mapLayer = (RelativeLayout) rootView.findViewById(R.id.layer);
        // The layer becomes clickable only at highestTop, so a tap on it collapses an expanded
        // sheet.
        mapLayer.setOnClickListener(i -> onLayerClick(i));

        // icon
        userAvatar = (ImageView) rootView.findViewById(R.id.iv_user);
        userAvatar.setOnClickListener(i -> onUserIconClick(i));
        avatarOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.mipmap.ico_head)
                .setFailureDrawableId(R.mipmap.ico_head)
                .setCircular(true).build();
        x.image().bind(userAvatar, "", avatarOptions);

        stationArea2 = (RelativeLayout) rootView.findViewById(R.id.ll_station_area2);
        stationArea3 = (LinearLayout) rootView.findViewById(R.id.ll_station_area3);
        stationFrame = (FrameLayout) rootView.findViewById(R.id.rl_station);
        // moveSheet mutates this same LayoutParams object. Its topMargin is the sheet's current
        // position and is what every snap and toggle test compares against.
        mapLayoutParams = (RelativeLayout.LayoutParams) stationFrame.getLayoutParams();

        scrollView = (NestedScrollView) rootView.findViewById(com.zenvono.library.R.id.scrollView);

        // initialize tab layout height and bottom sheet height
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Fires on every global layout, but initLayoutHeights does its work only on the first pass
        // because it flips pendingLayout there.
        vto.addOnGlobalLayoutListener(
                () -> initLayoutHeights());

        pagerAdapter =
                new StationPagerAdapter(getChildFragmentManager()); // 下方标签切换

        tabLayout = (TabLayout) rootView.findViewById(R.id.station_tabs);

        stationPager = (MyAutoViewPager) rootView.findViewById(R.id.station_container);
        stationPager.setAdapter(pagerAdapter);
        // With three pages and a limit of three, every page stays instantiated while off screen,
        // so the fragments reached through instantiateItem remain alive.
        stationPager.setOffscreenPageLimit(3);
        stationPager.setCurrentItem(0);

        // These two listeners keep the tabs and pages in step in both directions; the third
        // listener below resizes the sheet for the chosen page.
        stationPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(stationPager));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        setStationAreaHeight(tab0Height);
                        break;
                    case 1:
                        setStationAreaHeight(tab1Height);
                        break;
                    case 2:
                        // Queried on each selection rather than cached, so the value reflects the
                        // introduction page's state at that moment.
                        tab2Height = ((StationIntroductionFragment) pagerAdapter.instantiateItem(stationPager, 2)).getMapHeight();
                        setStationAreaHeight(tab2Height);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        stationConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.constraintLayout_station);
        secondaryView = rootView.findViewById(R.id.view2);
        tertiaryView = rootView.findViewById(R.id.view4);

        chooseLineLayout = (LinearLayout) rootView.findViewById(R.id.ll_choose_line);
        stationTimeLayout = (LinearLayout) rootView.findViewById(R.id.ll_station_time);

        // toggle the sheet between bottom and top
        stationArea1.setOnClickListener(i -> onPanelClick(i));

        // The host activity forwards events to this listener. handleDrag uses raw screen Y so that
        // values stay comparable while the sheet moves under the finger.
        touchListener = ev -> handleDrag(ev);
        sheetTouchListener = (view, event) -> onSheetTouch(view, event);
        // intercept station info view
        scrollView.setOnTouchListener(sheetTouchListener);

        // bind touch lister first
        ((MainActivity) getActivity()).addTouchListener(touchListener);

        TextView buyTicketView = (TextView) rootView.findViewById(R.id.tv_buy_ticket);

        // load local cache
        HashMap<String, Object> nearestStation = (HashMap<String, Object>) MyApplication.cacheManager.getObject("location");
        // A cached location is applied at once, and the view model is built from the same map.
        // Without one, the default station is requested and the view model starts with an empty
        // name, English name and time. applyNearbyStation also messages mapHandler here, but the
        // handler skips the message because mapWidget is still null until initMap.
        if (nearestStation != null) {
            nearestStation.put("isNearby", "1");
            applyNearbyStation(nearestStation);
            viewModel = new StationData(nearestStation);
        } else {
            HashMap<String, Object> emptyHash = new HashMap<>();
            loadStation(null);
            emptyHash.put("StationName", "");
            emptyHash.put("StationEnglishName", "");
            emptyHash.put("StationTime", "");
            viewModel = new StationData(emptyHash);
        }
        binding.setViewModel(viewModel);
        return rootView;
    }

    /**
     * Hides the route tip and replays the station-area fade. Both fades go to the same view's
     * animator, with the fade-in issued last.
     */
    private void onSearchLinesClick(View i) {
        stationTip.setVisibility(View.GONE);
        hideStationArea();
        showStationArea();
    }

    private void onCloseSearchClick(View i) {
        resetSearch();
    }

    private void onBackClick(View i) {
        resetSearch();
    }

    private void onStationAreaClick(View i) {
        onAreaTap();
    }

    private void onSearchAreaClick(View i) {
        onAreaTap();
    }

    private void onStartStationClick(View i) {
        Intent intent = new Intent(getActivity(), SearchStationActivity.class);
        this.startActivityForResult(intent, 12301);
    }

    private void onEndStationClick(View i) {
        Intent intent = new Intent(getActivity(), SearchStationActivity.class);
        this.startActivityForResult(intent, 12302);
    }

    private void onSearchBarClick(View i) {
        Intent intent = new Intent(getActivity(), SearchStationActivity.class);
        this.startActivityForResult(intent, 12300);
    }

    /**
     * Swaps start and end, refreshes both labels and clears both map markers, then re-places each
     * marker by its Code. A side that was null stays null and gets an empty label.
     */
    private void onSwapStationsClick(View i) {
        // Both clones are taken before either field is overwritten, so the swap cannot lose a
        // side.
        HashMap<String, String> tempStation = startStation != null ? (HashMap<String, String>) startStation.clone() : null,
                startStationBuffer = endStation != null ? (HashMap<String, String>) endStation.clone() : null;
        startStation = startStationBuffer;
        endStation = tempStation;
        startStationText.setText(startStation != null ? getStationName(startStation) : "");
        endStationText.setText(endStation != null ? getStationName(endStation) : "");
        clearEndMarker();
        clearStartMarker();
        // Set start to start and end to end
        if (startStation != null) {
            setStartStationByCode(startStation.get("Code"));
        }
        if (endStation != null) {
            setEndStationByCode(endStation.get("Code"));
        }
    }

    private void onLayerClick(View v) {
        // Acts only when the sheet is fully expanded; at any other position the tap has no effect.
        if (mapLayoutParams.topMargin == highestTop) {
            animateSheetBy(lowestTop - highestTop);
        }
    }

    /**
     * Measures the sheet limits once layout has sizes. Example: root 2000 px, area1 200, area2 300
     * and density 3 give lowestTop 2000 - 200 - 300 - 27 = 1473, highestTop 200 - 100 = 100, and
     * middleTop 2000 - 200 - 21 = 1779.
     */
    private void initLayoutHeights() {
        if (pendingLayout) {
            middleTop = rootView.getMeasuredHeight() - stationArea1.getMeasuredHeight() -
                    Util.convertDpToPixel(7, TravelFragment.this.getContext());
            updateLowestTop();
            updateHighestTop();
            // The scroll listener is added only once, here, and the sheet is then placed
            // collapsed. moveSheet needs lowestTop and highestTop set first, because its alpha and
            // visibility logic compare against them.
            scrollView.scrollTo(0, 0);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(
                    () -> onSheetScroll());
            // move sheet to bottom at first
            moveSheet(lowestTop);
            pendingLayout = !pendingLayout;
        }
    }

    /**
     * Tracks whether the sheet content has left its top. The first positive scroll only raises
     * scrolledDown. Reaching 0 again clears it and restores the touch-consuming listener, so the
     * next gesture drags the sheet rather than the content.
     */
    private void onSheetScroll() {
        // when sheet is at top and is trying to scroll up
        int scrollY = scrollView.getScrollY();
        if (!scrolledDown && scrollY > 0) {
            scrolledDown = true;
            return;
        }

        if (scrollY == 0) {
            scrolledDown = false;
            scrollView.setOnTouchListener(sheetTouchListener);
        }
    }

    /**
     * A tap on the header toggles between the two ends; at any mid-travel position neither
     * equality holds and the tap is ignored.
     */
    private void onPanelClick(View v) {
        if (mapLayoutParams.topMargin == lowestTop) {
            animateSheetBy(highestTop - lowestTop);
        } else if (mapLayoutParams.topMargin == highestTop) {
            animateSheetBy(lowestTop - highestTop);
        }
    }

    /**
     * Gesture handling for the sheet. DOWN records the start point. MOVE waits for one step larger
     * than 35 px (lastTouchY is updated on every move, so the step is measured from the previous
     * event, not from the down point) and then drags by 1.1 times each step, so a 40 px step moves
     * 44 px. UP settles to an end unless the sheet already rests at one.
     */
    private void handleDrag(MotionEvent e) {
        if (inputLocked || lockTouch) return;
        int y = (int) e.getRawY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                downTouchY = y;
                waitingDrag = true;
                break;

            case MotionEvent.ACTION_MOVE:
                int distance = y - lastTouchY;
                // if waiting drag, don't drag sheet until distance exceed threshold
                if (waitingDrag) {
                    if (Math.abs(distance) > 35) {
                        waitingDrag = false;
                        dragSheet((int) (distance * 1.1f));
                    }
                } else {
                    dragSheet((int) (distance * 1.1f));
                }
                lastTouchY = y;
                break;

            case MotionEvent.ACTION_UP:
                if (mapLayoutParams.topMargin == lowestTop ||
                        mapLayoutParams.topMargin == highestTop) {
                    return;
                }
                // Example: with limits 100 and 1500, a finger that moved up and a topMargin of
                // 1350, 1350 > 1290, so the sheet returns to 1500 with a delta of 150.
                animateSheetBy((shouldSnapToLowest(y) ? lowestTop : highestTop) - mapLayoutParams.topMargin);
                break;
        }
    }

    /**
     * Prefers the Name entry and falls back to StationName when Name is null or empty; the result
     * can itself be null.
     */
    private String getStationName(HashMap<String, String> stationData) {
        String key = "StationName";
        if (!TextUtils.isEmpty(stationData.get("Name"))) {
            key = "Name";
        }
        return stationData.get(key);
    }

    /**
     * Subtracts both header areas and 9 dp from the root height. It is re-run before snapping, so
     * size changes in stationArea2 are picked up.
     */
    private void updateLowestTop() {
        lowestTop = rootView.getMeasuredHeight() - stationArea1.getMeasuredHeight() -
                stationArea2.getMeasuredHeight() - Util.convertDpToPixel(9,
                TravelFragment.this.getContext());
    }

    private void resetLowestTop() {
        lowestTop = rootView.getMeasuredHeight() - stationArea1.getMeasuredHeight() -
                stationArea2.getMeasuredHeight() - Util.convertDpToPixel(9,
                TravelFragment.this.getContext());
    }

    /**
     * Derived from stationArea1's measured height less a fixed 100 px, and computed only in
     * initLayoutHeights.
     */
    private void updateHighestTop() {
        highestTop = stationArea1.getMeasuredHeight() - 100;
    }

    /**
     * Both snap helpers recompute lowestTop and animate from the current margin, so the delta is 0
     * when the sheet is already collapsed.
     */
    private void snapToBottom() {
        resetLowestTop();
        animateSheetBy(lowestTop - mapLayoutParams.topMargin);
    }

    private void snapToBottomAfterMeasure() {
        updateLowestTop();
        animateSheetBy(lowestTop - mapLayoutParams.topMargin);
    }

    private void showStationTip() {
        if (stationTip.getVisibility() == View.GONE) {
            stationTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a top margin and everything tied to it. The map layer accepts clicks only at exactly
     * highestTop, and the content scroll resets at lowestTop. Above lowestTop both header areas
     * fade out; at lowestTop either the search area or, unless a reset is running, the station
     * area fades in. Alpha example: with limits 100 and 1500, y 800 gives (1 - 700/1400) * 0.33 =
     * 0.165.
     */
    private void moveSheet(int y) {
        if (y == highestTop) {
            mapLayer.setClickable(true);

        } else if (y == lowestTop) {
            mapLayer.setClickable(false);
            scrollView.scrollTo(0, 0);
        }

        if (y < lowestTop) {
            hideSearchArea();
            hideStationArea();
        } else if (searchVisible) {
            showSearchArea();
        } else if (!resettingSearch) {
            showStationArea();
        }

        if (y < middleTop) {
            hideBottomBar();
        } else {
            showBottomBar();
        }

        // Setting the params again is what makes the frame lay out at the new margin.
        mapLayoutParams.topMargin = y;
        mapLayer.setAlpha((1 - ((float) y - highestTop) / ((float) lowestTop - highestTop)) * MAX_ALPHA);
        stationFrame.setLayoutParams(mapLayoutParams);
    }

    /**
     * Resets the four estimate labels to the placeholder string, then requests the estimate for
     * the two ids. An empty or literal null body hides both transfer rows and leaves the tip as it
     * was. A JSON object fills price, count, time and transfer fields on the UI thread and then
     * reveals the tip.
     */
    private void loadTravelEstimate(String startId, String endId) {
        tipNoTransform.setVisibility(View.GONE);
        needTransformTip.setVisibility(View.VISIBLE);
        tipCoast.setText(getResources().getString(R.string.station_line_tip_empty));
        tipCount.setText(getResources().getString(R.string.station_line_tip_empty));
        tipTime.setText(getResources().getString(R.string.station_line_tip_empty));
        tipChange.setText(getResources().getString(R.string.station_line_tip_empty));
        HttpRequest httpRequest = new HttpRequest(getContext());
        httpRequest.setUrl("https://api.example//Api/StationLines/Estimation").addParam("StartStationId", startId).addParam("EndStationId", endId).setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object responseData) {
                try {
                    if (responseData == null || TextUtils.equals(responseData.toString(), "") || TextUtils.equals(responseData.toString(), "null")) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                needTransformTip.setVisibility(View.GONE);
                                tipNoTransform.setVisibility(View.GONE);
                            });
                        }
                        return;
                    }
                    final HashMap<String, Object> jsonData = Util.toMap((JSONObject) responseData);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            tipCoast.setText(jsonData.get("Price").toString());
                            tipCount.setText(jsonData.get("PathCount").toString());
                            tipTime.setText(jsonData.get("CostTime").toString());
                            String changeCount = jsonData.get("ChangeCount").toString();
                            String changeStationName = jsonData.get("ChangeStationName").toString();

                            // A change count of 0 shows the no-transfer row; any other value shows
                            // the transfer row with the change station name.
                            if (TextUtils.equals(changeCount, "0")) {
                                tipNoTransform.setVisibility(View.VISIBLE);
                                needTransformTip.setVisibility(View.GONE);
                            } else {
                                tipNoTransform.setVisibility(View.GONE);
                                tipChangeTransfer.setText(changeStationName);
                                needTransformTip.setVisibility(View.VISIBLE);
                            }

                            tipChange.setText(jsonData.get("ChangeCount").toString());
                            showStationTip();
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so the placeholders stay on screen.
            @Override
            public void onFailure(int responseCode, String responseString) {

            }
        }).send();

    }

    /**
     * Stores the requested id before falling back to the default, so a default load leaves
     * stationId null. The surroundings request goes out first, then the station record is fetched.
     * On the UI thread the record is marked nearby when its Id matches nearbyStation, and then
     * feeds the view model, the map page, the schedule and the introduction page.
     */
    private void loadStation(String id) {
        stationId = id;
        if (id == null) id = "16";
        loadStationAround(id);

        HttpRequest httpRequest = new HttpRequest(getContext());
        httpRequest.setUrl("https://api.example/Api/Stations/" + id).setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object responseData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            final HashMap<String, Object> jsonData = Util.toMap((JSONObject) responseData);
                            if (nearbyStation != null && jsonData != null) {

                                if (TextUtils.equals(jsonData.get("Id").toString(), nearbyStation.get("Id"))) {
                                    jsonData.put("isNearby", "1");
                                }
                            }
                            // LineIds is a comma list turned into four booleans; for example,
                            // "1,3" sets isLine1 and isLine3 and leaves isLine2 and isLine4 false.
                            List lineList = Arrays.asList(jsonData.get("LineIds").toString().split(","));
                            jsonData.put("isLine1", lineList.contains("1"));
                            jsonData.put("isLine2", lineList.contains("2"));
                            jsonData.put("isLine3", lineList.contains("3"));
                            jsonData.put("isLine4", lineList.contains("4"));

                            viewModel.setData(jsonData);
                            binding.setViewModel(viewModel);
                            // The map page is updated only when both coordinates are nonzero.
                            if ((double) jsonData.get("Latitude") != 0 && (double) jsonData.get("Longitude") != 0) {
                                ((StationExportGuideFragment) pagerAdapter.instantiateItem(stationPager, 0)).showStationOnMap((double) jsonData.get("Latitude"), (double) jsonData.get("Longitude"));
                            }
                            // Pages are reached through the adapter's instantiateItem at fixed
                            // positions and cast to fixed types, so the page order in
                            // StationPagerAdapter must not change.
                            showRouteSchedule((ArrayList<HashMap<String, Object>>) jsonData.get("StationTimes"));
                            ((StationIntroductionFragment) pagerAdapter.instantiateItem(stationPager, 2)).loadMap(jsonData.get("StationMapImageUrl").toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int responseCode, String responseString) {

            }
        }).send();
    }

    /**
     * Converts the nearby station to a string map and looks up its Code through
     * Util.getKeyFromValue in MyApplication.stationDict using the Id. It keeps that map as both
     * nearbyStationData and nearbyStation, loads the station, and then asks mapHandler to act on
     * it.
     */
    private void applyNearbyStation(HashMap<String, Object> stationData) {
        // convert ob to string
        HashMap<String, String> stationDataForReplaceNearByObject = Util.convertObjString(stationData);

        // find code for current nearby station
        String code = Util.getKeyFromValue(MyApplication.stationDict, stationDataForReplaceNearByObject.get("Id"));

        stationDataForReplaceNearByObject.put("Code", code);

        // bind cache
        nearbyStationData = stationDataForReplaceNearByObject;
        nearbyStationData.put("isNearby", "1");
        nearbyStation = stationDataForReplaceNearByObject;

        loadStation(stationData.get("Id").toString());

        // bind map
        mapHandler.sendEmptyMessage(2);
    }

    /**
     * Gives the raw surroundings JSON to the export guide page and its StationFacilties array to
     * the information page, then shows page 0 and sizes the sheet with tab0Height. A missing
     * facilities array is only logged, and the page switch still happens.
     */
    private void loadStationAround(String id) {
        HttpRequest httpRequest = new HttpRequest(getContext());
        httpRequest.setUrl("https://api.example//Api/Stations/" + id + "/Around").setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object responseData) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (responseData == null || TextUtils.equals(responseData.toString(), "") || TextUtils.equals(responseData.toString(), "null")) {
                            return;
                        }
                        JSONObject jsonData = (JSONObject) responseData;
                        ((StationExportGuideFragment) pagerAdapter.instantiateItem(stationPager, 0)).loadStationData(jsonData);
                        try {
                            ((StationInformationFragment) pagerAdapter.instantiateItem(stationPager, 1)).showFacilities(jsonData.getJSONArray("StationFacilties"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        stationPager.setCurrentItem(0);
                        setStationAreaHeight(tab0Height);
                    });
                }
            }

            @Override
            public void onFailure(int responseCode, String responseString) {

            }
        }).send();
    }

    /**
     * Clamps the remembered direction index to the list (index 2 with two entries becomes 0), then
     * shows that entry's first and last times and terminus and loads its live times. Each call
     * replaces the click listener, so the direction dialog offers the latest list loaded.
     */
    private void showRouteSchedule(ArrayList<HashMap<String, Object>> defaultSchedule) {
        selectedRouteIndex = selectedRouteIndex < defaultSchedule.size() ? selectedRouteIndex : 0;
        HashMap<String, Object> schedule = defaultSchedule.get(selectedRouteIndex);
        viewModel.putValue("StationStartTime", schedule.get("FirstTime").toString());
        viewModel.putValue("StationEndTime", schedule.get("LastTime").toString());
        viewModel.putValue("StationLast", schedule.get("EndStationName").toString());
        loadSchedule(schedule);
        binding.setViewModel(viewModel);
        chooseLineLayout.setOnClickListener((View view) -> onChooseLineClick(defaultSchedule, view));
    }

    private void onChooseLineClick(ArrayList defaultSchedule, View view) {
        showDirectionDialog(TravelFragment.this.getActivity(),
                getString(R.string.pick_metro_dirction),
                defaultSchedule);
    }

    /**
     * Builds a one-column picker in which each schedule entry becomes a row titled with a fixed
     * prefix plus its EndStationName. A tap passes the row position to onDirectionSelected, which
     * indexes the same list.
     */
    private void showDirectionDialog(Context context, String title, ArrayList<HashMap<String, Object>> schedule) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // load dialog_inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_dialog_choose, null);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        AlertDialog dialog = alertDialog.create();
        // A transparent window background means only the inflated layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView view_title = (TextView) view.findViewById(R.id.tv_title);
        ImageView imageCloseBtn = (ImageView) view.findViewById(R.id.img_close);
        view_title.setText(title);
        imageCloseBtn.setOnClickListener((View v) -> dismissDialog(dialog, v));

        ArrayList<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < schedule.size(); i++) {
            final int index = i;
            Map<String, Object> map = new HashMap<String, Object>() {{
                put("title", "开往" + schedule.get(index).get("EndStationName").toString());
            }};
            listData.add(map);
        }
        // create the adapter
        SimpleAdapter simpleAdapter = new SimpleAdapter(context,
                listData,
                R.layout.layout_listview_choose_no_img,
                new String[]{"title", "subtitle"},
                new int[]{R.id.title, R.id.subtitle});

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener((parent, view1, position, id) -> onDirectionSelected(schedule, dialog, parent, view1, position, id));
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Shows the chosen direction and stores its position in selectedRouteIndex, so the next
     * showRouteSchedule after a reload keeps this direction while it is still in range.
     */
    private void onDirectionSelected(ArrayList<HashMap<String, Object>> schedule, AlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        final HashMap<String, Object> selected = schedule.get(position);
        // update UI
        viewModel.putValue("StationStartTime", selected.get("FirstTime").toString());
        viewModel.putValue("StationEndTime", selected.get("LastTime").toString());
        viewModel.putValue("StationLast", selected.get("EndStationName").toString());
        binding.setViewModel(viewModel);

        loadSchedule(selected);
        selectedRouteIndex = position;
        dialog.dismiss();
    }

    /**
     * Null entries are ignored. The entry is remembered before the request so that the refresh
     * runnable in parseSchedule reloads the same direction.
     */
    private void loadSchedule(HashMap<String, Object> schedule) {
        if (schedule != null) {
            currentSchedule = schedule;
            loadScheduleTime(schedule.get("StationId").toString(),
                    schedule.get("Flag").toString(),
                    schedule.get("LineId").toString());
        }
    }


    /**
     * Requests live times for a station and keeps only the entry matching flag and lineId. An
     * empty or literal null body clears both texts, and no match leaves the display untouched.
     * Otherwise the seconds value is used only when the status is 1 and a run time exists, else -1
     * is passed. The converted text is then shown on the UI thread.
     */
    private void loadScheduleTime(String stationId, String flag, String lineId) {
        HttpRequest httpRequest = new HttpRequest(getContext());
        httpRequest.setUrl("https://api.example/Api/StationLines/ScheduleTime/" + stationId).setCallback(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(Object responseData) {
                try {
                    if (responseData == null || TextUtils.equals(responseData.toString(), "") || TextUtils.equals(responseData.toString(), "null")) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                clearStationTime();
                            });
                        }
                        return;
                    }
                    List<Object> jsonArray = Util.toList((JSONArray) responseData);
                    StationSchedule schedule = TravelFragment.this.parseSchedule(jsonArray, flag, lineId);
                    if (schedule == null) return;

                    ArrayList<HashMap<String, String>> stationRunTimes = schedule.getRunTimes();
                    String seconds = "-1";
                    String status_new = schedule.getStatus();
                    if (TextUtils.equals(status_new, "1") && !stationRunTimes.isEmpty()) {
                        seconds = stationRunTimes.get(0).get("second");
                    }

                    final String showTime = Util.convertSecondMinute(seconds, status_new);
                    // The countdown is stopped before the new text is set.
                    stationTimeView.stopCountdown();

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showStationTime(showTime);
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int responseCode, String responseString) {
            }

            void clearStationTime() {
                stationTimeView.setText("");
                stationTimeTips.setText("");
            }

            // The two status strings get an absolute 20 sp size span and an empty caption; any
            // other value is set as plain text and leaves the caption unchanged.
            void showStationTime(String stationTime) {
                // changing font-size to 20sp in case of "正在进站" or "列车停运"
                if (TextUtils.equals("正在进站", stationTime) || TextUtils.equals("列车停运", stationTime)) {
                    SpannableString spannableString;
                    spannableString = new SpannableString(stationTime);
                    int fontSize = Util.convertSpToPixels(getContext(), (float) 20.0); // px
                    AbsoluteSizeSpan absoluteSizeSpan;
                    absoluteSizeSpan = new AbsoluteSizeSpan(fontSize);
                    spannableString.setSpan(absoluteSizeSpan, 0, stationTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    stationTimeView.setText(spannableString);
                    stationTimeTips.setText("");
                } else {
                    stationTimeView.setText(stationTime);
                }
            }
        }).send();
    }

    /**
     * Walks every entry, and the last one matching flag and LineId decides the result. Status 2
     * gives an empty run list. A StationRunTimes text of null gives status -1. Otherwise the first
     * run time receives a second entry from Util.getDateDiff between now and its IntimeStr.
     * minSeconds starts at -100 and is raised to each seconds value at or above it.
     */
    private StationSchedule parseSchedule(List<Object> in_stationRunTimes, String flag, String LineId) {
        StationSchedule result = null;
        long minSeconds = -100;
        for (int i = 0; i < in_stationRunTimes.size(); i++) {
            HashMap<String, Object> station = (HashMap<String, Object>) in_stationRunTimes.get(i);
            if (TextUtils.equals(station.get("Flag").toString(), flag) &&
                    TextUtils.equals(station.get("LineId").toString(), LineId)) {
                //状态
                String str_StationStatus = station.get("StationStatus").toString();
                if (TextUtils.equals(str_StationStatus, "2")) {
                    result = new StationSchedule("2", new ArrayList<>());
                } else {
                    if (TextUtils.equals(station.get("StationRunTimes").toString(), "null")) {
                        result = new StationSchedule("-1", new ArrayList<>());
                    } else {
                        ArrayList<HashMap<String, String>> stationTimes = (ArrayList<HashMap<String, String>>) station.get("StationRunTimes");
                        if (stationTimes.size() > 0) {
                            Date nowTime = new Date();
                            Date inTime_new = Util.parseTimeDate(stationTimes.get(0).get("IntimeStr").toString());
                            long seconds = Util.getDateDiff(nowTime, inTime_new);
                            stationTimes.get(0).put("second", seconds + "");
                            Log.e("trantimein", "flag = " + flag + "  line = " + LineId + "second = " + seconds);

                            if (minSeconds == 0) minSeconds = seconds;
                            if (minSeconds <= seconds) {
                                minSeconds = seconds;
                            }
                        }
                        result = new StationSchedule(station.get("StationStatus").toString(), stationTimes);
                        Log.e("trantimein", "StationStatus = " + station.get("StationStatus"));
                    }
                }
            }
        }
        Log.e("trantimemin", "flag = " + flag + "  line = " + LineId + "second = " + minSeconds);
        if (minSeconds > -1) {
            if (refreshTask != null) {
                handler.removeCallbacks(refreshTask);
            }
            // When minSeconds is above -1, one refresh is queued (minSeconds + 1) seconds later;
            // 120 gives 121000 ms. Replacing the previous runnable keeps at most one refresh
            // pending, and each refresh comes back through loadSchedule to this point.
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    loadSchedule(currentSchedule);
                }
            };
            handler.postDelayed(refreshTask, (minSeconds + 1) * 1000);
        }
        return result;
    }

    /**
     * Public switch checked at the start of handleDrag; while it is true, forwarded touches do not
     * move the sheet.
     */
    public void setLockTouch(boolean lock) {
        this.lockTouch = lock;
    }

    /**
     * Picks the settle target after a drag, with the direction taken from downTouchY. Moving up
     * snaps back down only while the sheet is still within SNAP_RATIO of lowestTop; moving down
     * snaps down once it is past SNAP_RATIO below highestTop. With limits 100 and 1500: up at 1300
     * goes down, up at 1200 goes up, down at 311 goes down. No net movement returns false, which
     * means the top.
     */
    public boolean shouldSnapToLowest(int y) {
        if (downTouchY - y > 0 && mapLayoutParams.topMargin > lowestTop - (lowestTop - highestTop) * SNAP_RATIO)
            return true;
        if (downTouchY - y < 0 && mapLayoutParams.topMargin > highestTop + (lowestTop - highestTop) * SNAP_RATIO)
            return true;
        return false;
    }

    public void animateSheetBy(int distance) {
        animateSheetOffset(distance, ANIMATION_DURATION);
    }

    /**
     * Animates from the current margin by delta along the ease-out curve 2f - f², which covers 75%
     * of the distance at half time; from 1500 by -1400 the margin is then 450. Each frame goes
     * through moveSheet, and reaching lowestTop clears scrolledDown.
     */
    public void animateSheetOffset(final int delta, int duration) {
        ValueAnimator slide = ValueAnimator.ofFloat(0, 1);
        final int initialY = mapLayoutParams.topMargin;
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();
                TravelFragment.this.moveSheet(initialY + ((int) ((-1 * fraction * fraction + 2 * fraction) * delta)));
                if (mapLayoutParams.topMargin == lowestTop) {
                    scrolledDown = false;
                }
            }
        });
        slide.setDuration(duration);
        slide.start();
    }

    /**
     * Adds a step to the margin but refuses any step past lowestTop. A step above highestTop is
     * refused too and also removes the scroll view's blocking listener, so further upward swipes
     * scroll the content. Nothing moves while scrolledDown is set.
     */
    public void dragSheet(int y) {
        if (scrolledDown) return;

        final int newY = mapLayoutParams.topMargin + y;

        if (newY > lowestTop) {
            return;
        } else if (newY < highestTop) {
            scrollView.setOnTouchListener(null);
            return;
        }
        moveSheet(newY);
    }

    /**
     * Returning true consumes every event, which keeps the scroll view from scrolling while this
     * listener is attached.
     */
    private static boolean onSheetTouch(View v, MotionEvent event) {
        // intercept view touch
        return true;
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context fails at attach
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    // For handle key down
    public void onKeyDown(int keyCode, KeyEvent event) {
        // A plain method, not an override, so it runs only when something calls it. Back first
        // hides the marker, then collapses an expanded sheet. Otherwise it resets the search when
        // the search area is not showing, and finishes the activity when it is.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mapMarker != null)
                mapMarker.hide();
            if (mapLayoutParams.topMargin <= highestTop) {
                // Sheet is at the top
                // Bring it back to the bottom
                animateSheetBy(lowestTop - highestTop);
            } else if (!searchVisible) {
                // cancel search
                resetSearch();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Slides the sheet down, swaps the station area for the search area and clears markers at
     * once, but clears the chosen stations and labels only after 600 ms. resettingSearch stays
     * true until then, so moveSheet, which runs on every animation frame, does not fade the
     * station area back in.
     */
    private void resetSearch() {
        resettingSearch = true;
        snapToBottomAfterMeasure();
        hideStationArea();
        showSearchArea();
        clearEndMarker();
        clearStartMarker();
        clearRouteMarker();
        mapWidget.c();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                resettingSearch = false;
                searchVisible = true;
                startStation = null;
                endStation = null;
                startStationText.setText("");
                endStationText.setText("");
            }
        }, 600);
    }

    /**
     * Fades out and sets GONE only when the fade ends. Each call replaces the animator's listener,
     * so a later show call on the same view stops this GONE from being applied.
     */
    private void hideStationArea() {
        stationArea.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                stationArea.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Visibility is restored when the fade-in starts, so the view is laid out again while it
     * fades; the avatar is brought back to full alpha too.
     */
    private void showStationArea() {
        stationArea.animate().alpha(1).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                stationArea.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        userAvatar.animate().alpha(1);
    }

    private void hideSearchArea() {
        searchArea.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                searchArea.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    private void showSearchArea() {
        searchArea.animate().alpha(1).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                searchArea.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        userAvatar.animate().alpha(1);
    }

    /**
     * Undoes setup from onCreate and onCreateView: removes the forwarded touch listener, stops the
     * countdown, cancels the pending schedule refresh, and unbinds the service if it is still
     * bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).removeTouchListener(touchListener);
        stationTimeView.stopCountdown();
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        if (nearestBound) {
            getActivity().unbindService(nearestConnection);
            nearestBound = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        fragmentListener = null;
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    private static void onUserIconClick(View view) {
    }

    /**
     * Three fixed pages. Other methods reach them through instantiateItem and cast them by
     * position: 0 is the export guide, 1 the information page and 2 the introduction page.
     */
    public class StationPagerAdapter extends FragmentStatePagerAdapter {

        public StationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return StationExportGuideFragment.newInstance();
                case 1:
                    return StationInformationFragment.newInstance();
                case 2:
                    return StationIntroductionFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    /**
     * Shows the picked name at once through a view model holding only StationName (taken from
     * Name) and resets the countdown. It then loads full details by id when present, otherwise by
     * Id, before applying the selection. The double cast reuses the string map as an object map.
     */
    private void selectStation(HashMap<String, String> stationData, int inputSource) {
        if (stationData == null) return;
        HashMap<String, String> tempStationData = new HashMap<>();
        tempStationData.put("StationName", stationData.get("Name"));
        HashMap<String, Object> jsonData = (HashMap<String, Object>) (HashMap<String, ?>) tempStationData;
        viewModel.setData(jsonData);
        binding.setViewModel(viewModel);
        stationTimeView.reset();
        loadStation(stationData.get(TextUtils.isEmpty(stationData.get("id")) ? "Id" : "id"));
        applyStationSelection(stationData, inputSource);
    }

    /**
     * Same as selectStation, but it can skip the name, reset and reload; with false it only
     * records the station through applyStationSelection.
     */
    private void selectStationWithFlag(HashMap<String, String> stationData, int inputSource, boolean showStationName) {
        if (stationData == null) return;
        if (showStationName) {
            HashMap<String, String> tempStationData = new HashMap<>();
            tempStationData.put("StationName", stationData.get("Name"));
            HashMap<String, Object> jsonData = (HashMap<String, Object>) (HashMap<String, ?>) tempStationData;
            viewModel.setData(jsonData);
            binding.setViewModel(viewModel);
            stationTimeView.reset();
            loadStation(stationData.get(TextUtils.isEmpty(stationData.get("id")) ? "Id" : "id"));
        }
        applyStationSelection(stationData, inputSource);
    }

    /**
     * Source 12305, from a marker tap, only stores the station as nearbyStationData and leaves the
     * sheet and search state alone; any other source collapses the sheet and shows the station
     * area. Sources 12300 and 12302 set the end, and 12300 also takes nearbyStation as the start
     * through a nested call with 12301. Remaining sources set the start. With both ends set, the
     * estimate is requested.
     */
    private void applyStationSelection(HashMap<String, String> stationData, int inputSource) {
        if (stationData == null) return;
        if (inputSource != 12305) {
            // shrink map
            snapToBottom();
            hideSearchArea();
            showStationArea();
            searchVisible = false;
        } else {
            // inputSource == 12305
            nearbyStationData = stationData;
        }

        // Set start/end station's information
        if (inputSource == 12302 || inputSource == 12300) {
            // End labels prefer Name and fall back to StationName, the reverse of the start
            // branch's order of tests.
            String key = "Name";
            if (TextUtils.isEmpty(stationData.get(key))) key = "StationName";
            endStationText.setText(stationData.get(key));
            endStation = stationData;
            setEndStationByCode(endStation.get("Code"));
            // if direct one-station search, select current location as startStation
            if (inputSource == 12300) {
                startStation = nearbyStation;
                // The nested call sets startStation again and, when both ends exist, requests its
                // own estimate before this call requests one too.
                selectStationWithFlag(startStation, 12301, false);
            }
        } else if (inputSource != 12305) {
            // if not searching, update start
            String key = "StationName";
            if (!TextUtils.isEmpty(stationData.get("Name"))) {
                key = "Name";
            }
            startStationText.setText(stationData.get(key));
            startStation = stationData;
            setStartStationByCode(startStation.get("Code"));
        }
        // load current station and route info only if enough information is given
        if (startStation != null && endStation != null) {
            loadTravelEstimate(getStationId(startStation), getStationId(endStation));
            return;
        }

        // Without both ends there is no estimate, so the route tip is hidden.
        stationTip.setVisibility(View.GONE);
    }

    /**
     * Prefers Id and falls back to id when Id is null or empty.
     */
    private String getStationId(HashMap<String, String> stationData) {
        return stationData.get(TextUtils.isEmpty(stationData.get("Id")) ? "id" : "Id");
    }

    /**
     * Code 12308 carries both stations. The end is applied first and the start second, so the
     * start station's detail request is sent last. Codes 12300 to 12302 carry a single stationData
     * map, which is applied with the code as its source. Results other than RESULT_OK change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12308) {
            // direct input case
            if (resultCode == Activity.RESULT_OK) {
                HashMap<String, String> endStationStrHash =
                        (HashMap<String, String>) data.getSerializableExtra("endStationData");

                HashMap<String, String> startStationStrHash =
                        (HashMap<String, String>) data.getSerializableExtra("startStationData");
                selectStation(endStationStrHash, 12302);
                selectStation(startStationStrHash, 12301);
            }
        } else if (requestCode == 12300 || requestCode == 12301 || requestCode == 12302) {
            if (resultCode == Activity.RESULT_OK) {
                HashMap<String, String> stationData =
                        (HashMap<String, String>) data.getSerializableExtra("stationData");
                selectStation(stationData, requestCode);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ---------- Map related ---------- */

    private MapWidget mapWidget;
    /**
     * Screen area relative to a 1440 by 1440 reference; it is set in initMap and used to size the
     * station icons.
     */
    private float screenScale;
    private StationMarker mapMarker;
    /**
     * Intrinsic height of the last scaled icon built. addStationMarker and showCurrentMarker both
     * overwrite it, and marker placement converts it to dp by dividing by density.
     */
    private int markerHeight;
    /**
     * Id of the highlighted station, where 0 means none. When it is nonzero, showCurrentMarker
     * hands it to the route layer before adding the new icon.
     */
    private int selectedStationId = 0;

    /**
     * Multiplier on the 56 by 53 dp route icons, giving 112 by 106 dp.
     */
    private int routeIconScale = 2;
    /**
     * Direction index into the station's StationTimes, kept across reloads.
     */
    private int selectedRouteIndex = 0;

    /**
     * Layer ids passed to the widget in initMap and used afterwards to address each layer.
     */
    private int stationLayer = 0;
    private int routeLayer = 1;
    private int startLayer = 2;
    private int endLayer = 3;
    /**
     * True during resetSearch's 600 ms delay; while it holds, moveSheet keeps the station area
     * hidden.
     */
    private boolean resettingSearch = false;
    /**
     * True while the search area is the one shown at the collapsed position; applyStationSelection
     * clears it and resetSearch sets it again.
     */
    private boolean searchVisible = true;

    /**
     * Builds the map when loadData runs. It derives screenScale, blanks a LOGO field by
     * reflection, creates and configures the widget, attaches it to the layout, passes the four
     * layer ids in order, adds station markers, and wires scroll, touch and one more callback set
     * before queuing message 1 on mapHandler.
     */
    private void initMap() {

        // Detect screen scale
        DisplayMetrics outMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Example: 1080 by 1920 gives 2073600 / 2073600 = 1.0, so station icons are 200 px; 720 by
        // 1280 gives about 0.44, so they are 88 px.
        screenScale = (float) (outMetrics.widthPixels * outMetrics.heightPixels) / (float) (1440 * 1440);

        // remove logo
        try {
            // Reflection failures are only logged, so the map is still built if the class or field
            // is not found.
            Class<?> cLogo = Class.forName("com.ls.widgets.map.h.f");
            Object oLogo = cLogo.newInstance();
            Field mLogo = cLogo.getDeclaredField("LOGO");
            mLogo.setAccessible(true);
            mLogo.set(oLogo, null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        mapWidget = new MapWidget(getContext(), "map", 12);
        mapWidget.c();
        com.ls.widgets.map.b.d config = mapWidget.getConfig();
        config.a(true);
        config.c(false);
        config.b(13);
        config.a(10);
        config.b(true);

        LinearLayout layoutMap = (LinearLayout) binding.getRoot().findViewById(R.id.layout_map);

        MyMapLayout layout = (MyMapLayout) binding.getRoot().findViewById(R.id.my_map_layout);
        layout.setScrollView(scrollView);
        // MyMapLayout receives both the scroll view and this fragment.
        layout.setFragment(this);
        layoutMap.addView(mapWidget);

        mapWidget.a((long) stationLayer);
        mapWidget.a((long) routeLayer);
        mapWidget.a((long) startLayer);
        mapWidget.a((long) endLayer);
        initMarkers();

        mapWidget.setOnMapScrolledListener((widget, event) ->
                onMapScrolled(widget, event)
        );

        mapWidget.setOnMapTouchListener((widget, event) ->
                onMapTouch(widget, event)
        );


        // Two of these callbacks re-run the marker positioning from onMapTouch while the marker is
        // showing, so a visible marker is re-placed; the other two are empty.
        mapWidget.a(new com.ls.widgets.map.d.b_2() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
                if (mapMarker.isShowing()) {
                    Station station = MyApplication.stationDatabase.getStationById(selectedStationId);
                    if (station != null) {
                        float density = getResources().getDisplayMetrics().density;
                        int markerDPHeight = (int) (markerHeight / density);
                        int screenX = toScreenX(station.getPinX());
                        int screenY = toScreenY(station.getPinY()) - markerDPHeight;
                        showMarkerInfo(screenX, screenY, station.getName(), selectedStationId);
                    }
                }
            }

            @Override
            public void c() {
            }

            @Override
            public void d() {
                if (mapMarker.isShowing()) {
                    Station station = MyApplication.stationDatabase.getStationById(selectedStationId);
                    if (station != null) {
                        float density = getResources().getDisplayMetrics().density;
                        int markerDPHeight = (int) (markerHeight / density);
                        int screenX = toScreenX(station.getPinX());
                        int screenY = toScreenY(station.getPinY()) - markerDPHeight;
                        showMarkerInfo(screenX, screenY, station.getName(), selectedStationId);
                    }
                }
            }
        });
        // center the map on the nearby station
        mapHandler.sendEmptyMessage(1);
    }

    private void onMapScrolled(MapWidget widget, com.ls.widgets.map.c.a_2 event) {
        updateMarkerPosition(widget, event);
    }

    /**
     * Taps with no hit items hide the marker. A hit reads the station id from the item list at
     * index stationLayer, highlights that station, computes the marker's screen point from its
     * pin, and shows the marker. showCurrentMarker runs before selectedStationId changes, so it is
     * the previous id that gets handed to the route layer.
     */
    private void onMapTouch(MapWidget widget, b_2 event) {
        Log.e("onTouch", "\"mapX\": " + event.c() + ",\"mapY\":" + event.d() + "\n" +
                "," + "\"screenX\": " + event.a() + "\"screenY\":" + event.b());


        if (event.e().size() <= 0) {
            //关闭所有除地图层外的marker
            if (mapMarker != null)
                mapMarker.hide();
            return;
        }


        int stationid = (Integer) ((com.ls.widgets.map.c.c_2) event.e().get(stationLayer)).a();
        Station station = MyApplication.stationDatabase.getStationById(stationid);
        if (station != null) {
            mapWidget.c(station.getMapX(),
                    station.getMapY() - Util.convertDpToPixel(50, getContext())
            );
            // display current marker
            showCurrentMarker(stationid, station.getPinX(), station.getPinY());
            float density = getResources().getDisplayMetrics().density;
            // markerHeight now holds the route icon's height set by showCurrentMarker; dividing by
            // density gives dp, so 318 px at density 3 is 106.
            int markerDPHeight = (int) (markerHeight / density);
            int screenX = toScreenX(station.getPinX());
            int screenY = toScreenY(station.getPinY()) - markerDPHeight;
            selectedStationId = stationid;
            showMarkerInfo(screenX, screenY, station.getName(), stationid);
        }
    }

    /**
     * Messages 1 and 2 both resolve nearbyStation's Code to a database station and pass its map
     * coordinates to two different widget methods. Either message is ignored while nearbyStation,
     * the station database or mapWidget is null.
     */
    Handler mapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (nearbyStation != null && MyApplication.stationDatabase != null &&
                            mapWidget != null) {
                        Station station = MyApplication.stationDatabase.getStationByCode(nearbyStation.get("Code"));
                        if (station != null) {
                            mapWidget.b(station.getMapX(), station.getMapY());
                        }
                    }
                    break;
                case 2:
                    if (nearbyStation != null && MyApplication.stationDatabase != null &&
                            mapWidget != null) {
                        Station marker_station = MyApplication.stationDatabase.getStationByCode(nearbyStation.get("Code"));
                        if (marker_station != null) {
                            mapWidget.c(marker_station.getMapX(), marker_station.getMapY());
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Creates the popup marker inside layout_map_mark and adds one icon for each station in the
     * database, in database order.
     */
    private void initMarkers() {
        mapMarker = new StationMarker(getContext(),
                (ViewGroup) binding.getRoot().findViewById(R.id.layout_map_mark));
        for (int i = 0; i < MyApplication.stationDatabase.getStationCount(); i++) {
            addStationMarker(MyApplication.stationDatabase.getStationAt(i).getId(),
                    MyApplication.stationDatabase.getStationAt(i).getMapX(),
                    MyApplication.stationDatabase.getStationAt(i).getMapY());
        }
    }

    /**
     * Scales the white station icon to 200 px times screenScale on each call, pivots it at its
     * center, and passes it to the station layer's object.
     */
    private void addStationMarker(int id, int x, int y) {
        Drawable icon = getResources().getDrawable(R.drawable.station_white);
        icon = scaleDrawable(icon, (int) (200 * screenScale), (int) (200 * screenScale));
        markerHeight = icon.getIntrinsicHeight();
        com.ls.widgets.map.f.d marker = new com.ls.widgets.map.f.d(id, icon, new Point(x, y),
                com.ls.widgets.map.h.e.a(icon, com.ls.widgets.map.h.e.a_2.PIVOT_CENTER), true, false);
        mapWidget.b(stationLayer).a(marker);
    }

    /**
     * When a previous id exists, it is handed to the route layer first. The current-station icon,
     * 112 by 106 dp with a bottom-center pivot, is then passed to the same layer.
     */
    private void showCurrentMarker(int id, int x, int y) {
        com.ls.widgets.map.d.a_2 routeLayerItemsLoader = mapWidget.b(routeLayer);
        if (selectedStationId != 0)
            routeLayerItemsLoader.a(Integer.valueOf(selectedStationId));
        int width = 56 * routeIconScale;
        int height = 53 * routeIconScale;
        Drawable icon = getResources().getDrawable(R.mipmap.icon_route_current);
        icon = scaleDrawable(icon, Util.convertDpToPixel(width, getContext()), Util.convertDpToPixel(height, getContext()));
        markerHeight = icon.getIntrinsicHeight();
        com.ls.widgets.map.f.d marker = new com.ls.widgets.map.f.d(id, icon, new Point(x, y),
                com.ls.widgets.map.h.e.a(icon, com.ls.widgets.map.h.e.a_2.PIVOT_BOTTOM_CENTER), false, false);
        routeLayerItemsLoader.a(marker);
    }

    /**
     * Rescales by the ratio of target to intrinsic size through an intermediate bitmap; a 100 px
     * icon scaled to 200 px uses a factor of 2.0. The intrinsic size must be positive because it
     * becomes the bitmap size.
     */
    private Drawable scaleDrawable(Drawable drawable, int w, int h) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap oldbmp = drawableToBitmap(drawable); // drawable转换成bitmap
        Matrix matrix = new Matrix(); // 创建操作图片用的Matrix对象
        float scaleWidth = ((float) w / width); // 计算缩放比例
        float scaleHeight = ((float) h / height);
        matrix.postScale(scaleWidth, scaleHeight); // 设置缩放比例
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true); // 建立新的bitmap，其内容是对原bitmap的缩放后的图
        return new BitmapDrawable(newbmp);
    }

    // drawable 转换成bitmap
    private Bitmap drawableToBitmap(Drawable drawable) {
        // Opaque drawables use RGB_565 and all others ARGB_8888 so transparency survives. The
        // bounds are reset to the full intrinsic size before drawing.
        int width = drawable.getIntrinsicWidth(); // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565); // 取drawable的颜色格式
        Canvas canvas = new Canvas(bitmap); // 建立对应bitmap的画布
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas); // 把drawable内容画到画布中
        return bitmap;
    }

    /**
     * When the id is found in the station list, selecting with source 12305 loads its details and
     * records it as nearbyStationData without collapsing the sheet. The marker's buttons capture
     * this id, so the left one makes it the start and the right one the end. Ids 84 to 90 and 31
     * to 37 show the marker above the point, raised by the marker height in dp; other ids show it
     * reversed, lowered by the same amount.
     */
    private void showMarkerInfo(int x, int y, String name, int id) {
        // load highlighted marker on map
        HashMap<String, String> data = getStationMapById(id);
        selectStation(data, 12305);
        RelativeLayout markerLayout = (RelativeLayout) binding.getRoot().findViewById(R.id.layout_map_mark);
        if (mapMarker != null) {
            mapMarker.hide();
        }
        mapMarker.setStationName(name);
        // Marker touch handler
        mapMarker.setTouchListener((view, event) -> onMarkerTouch(view, event));
        // Marker button handlers
        mapMarker.setLeftClickListener(view -> onStartMarkerClick(id, view));
        mapMarker.setRightClickListener(view -> onEndMarkerClick(id, view));

        float density = getResources().getDisplayMetrics().density;
        double markerDPHeight = markerHeight / density;

        Log.e("UTAG_onResponseId", String.valueOf(id));
        switch (id) {
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
                mapMarker.showAt(markerLayout, x, y - (int) markerDPHeight);
                break;
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                mapMarker.showAt(markerLayout, x, y - (int) markerDPHeight);
                break;
            default:
                mapMarker.showReversed(markerLayout, x, y + (int) markerDPHeight);
        }
    }

    /**
     * Hides the marker when the finger lifts but returns false, so the event is not consumed here.
     */
    private boolean onMarkerTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mapMarker != null)
                mapMarker.hide();
        }
        return false;
    }

    /**
     * Places the start icon for the id, then runs the full selection as source 12301; the end
     * handler below mirrors this with 12302.
     */
    private void onStartMarkerClick(int id, View view) {
        mapMarker.hide();
        setStartStationById(id);
        // set start to current station
        selectStation(getStationMapById(id), 12301);
    }

    private void onEndMarkerClick(int id, View view) {
        mapMarker.hide();
        setEndStationById(id);
        // set end to current station
        selectStation(getStationMapById(id), 12302);
    }

    /**
     * Converts map coordinates to view pixels by scaling and then subtracting the scroll; 500 at
     * scale 1.5 with scrollX 300 gives 450.
     */
    private int toScreenX(int value) {
        return (int) ((float) value * mapWidget.getScale() - mapWidget.getScrollX());
    }

    private int toScreenY(int value) {
        return (int) ((float) value * mapWidget.getScale() - mapWidget.getScrollY());

    }

    /**
     * Passes the event's two values to shiftBy, but only while the marker is showing.
     */
    private void updateMarkerPosition(MapWidget widget, com.ls.widgets.map.c.a_2 event) {
        int mapScrollX = event.a();
        int mapScrollY = event.b();
        if (mapMarker.isShowing()) {
            mapMarker.shiftBy(mapScrollX, mapScrollY);
        }
    }

    /**
     * Does nothing before initMap. clearStartMarker runs before the new 112 by 106 dp start icon
     * with a bottom-center pivot is passed to the start layer.
     */
    private void showStartMarker(int id, int x, int y) {
        if (mapWidget == null)
            return;
        com.ls.widgets.map.d.a_2 routeLayerItemsLoader = mapWidget.b(startLayer);
        clearStartMarker();
        int width = 56 * routeIconScale;
        int height = 53 * routeIconScale;

        Drawable icon = getResources().getDrawable(R.mipmap.icon_route_start);
        icon = scaleDrawable(icon, Util.convertDpToPixel(width, getContext()), Util.convertDpToPixel(height, getContext()));

        com.ls.widgets.map.f.d marker = new com.ls.widgets.map.f.d(id, icon, new Point(x, y),
                com.ls.widgets.map.h.e.a(icon, com.ls.widgets.map.h.e.a_2.PIVOT_BOTTOM_CENTER), false, false);
        routeLayerItemsLoader.a(marker);
    }

    /**
     * Same steps as showStartMarker, using the end layer and the end icon.
     */
    private void showEndMarker(int id, int x, int y) {
        if (mapWidget == null)
            return;
        com.ls.widgets.map.d.a_2 routeLayerItemsLoader = mapWidget.b(endLayer);
        clearEndMarker();
        int width = 56 * routeIconScale;
        int height = 53 * routeIconScale;

        Drawable icon = getResources().getDrawable(R.mipmap.icon_route_end);
        icon = scaleDrawable(icon, Util.convertDpToPixel(width, getContext()), Util.convertDpToPixel(height, getContext()));

        com.ls.widgets.map.f.d marker = new com.ls.widgets.map.f.d(id, icon, new Point(x, y),
                com.ls.widgets.map.h.e.a(icon, com.ls.widgets.map.h.e.a_2.PIVOT_BOTTOM_CENTER), false, false);
        routeLayerItemsLoader.a(marker);
    }

    /**
     * Unlike the show methods, these use mapWidget without a null check, so initMap must already
     * have run.
     */
    private void clearStartMarker() {
        mapWidget.a(startLayer).a();
    }

    private void clearEndMarker() {
        mapWidget.a(endLayer).a();
    }

    private void clearRouteMarker() {
        mapWidget.a(routeLayer).a();
        if (mapMarker != null)
            mapMarker.hide();
    }

    /**
     * The by-id and by-code setters resolve a station in the database, place the marker at its pin
     * point, and pass that point to the widget; an unknown id or code does nothing.
     */
    private void setStartStationById(int id) {
        Station station = MyApplication.stationDatabase.getStationById(id);
        if (station != null) {
            showStartMarker(id, station.getPinX(), station.getPinY());
            mapWidget.c(station.getPinX(), station.getPinY());
        }
    }

    private void setStartStationByCode(String code) {
        Station station = MyApplication.stationDatabase.getStationByCode(code);
        if (station != null) {
            showStartMarker(station.getId(), station.getPinX(), station.getPinY());
            mapWidget.c(station.getPinX(), station.getPinY());
        }
    }

    private void setEndStationById(int id) {
        Station station = MyApplication.stationDatabase.getStationById(id);
        if (station != null) {
            showEndMarker(id, station.getPinX(), station.getPinY());
            mapWidget.c(station.getPinX(), station.getPinY());
        }
    }

    /**
     * This variant also does nothing while mapWidget is null.
     */
    private void setEndStationByCode(String code) {
        Station station = MyApplication.stationDatabase.getStationByCode(code);
        if (station != null) {
            if (mapWidget != null) {
                showEndMarker(station.getId(), station.getPinX(), station.getPinY());
                mapWidget.c(station.getPinX(), station.getPinY());
            }
        }
    }

    /**
     * Resolves the id to a code in the database, then scans the global station list for the entry
     * with that Code, converting each entry to strings. The match gets an id entry looked up from
     * stationDict by code. Entries that fail to parse are logged and skipped, and no match returns
     * null.
     */
    private HashMap<String, String> getStationMapById(int id) {
        String code = MyApplication.stationDatabase.getStationById(id).getCode();
        for (int i = 0; i < MyApplication.stationList.length(); i++) {
            try {
                HashMap<String, String> stationData = Util.toStringMap(MyApplication.stationList.getJSONObject(i));
                if (TextUtils.equals(stationData.get("Code"), code)) {
                    stationData.put("id", Util.getValueFromKey(MyApplication.stationDict, code));
                    return stationData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Adds a fixed 144 dp before resizing stationArea3; 600 px at density 3 becomes 600 + 432 =
     * 1032 px.
     */
    public void setStationAreaHeight(int height) {
        height += Util.convertDpToPixel(144, getContext());
        stationArea3.getLayoutParams().height = height;
        stationArea3.requestLayout();
    }

    public void showBottomBar() {
    }

    public void hideBottomBar() {
    }

    private void onAreaTap() {
    }

    /**
     * Reloads what is known: the current station when one was picked, the nearby-station search
     * while none is known, and the estimate when both ends are set.
     */
    public void refreshStations() {
        if (stationId != null) loadStation(stationId);
        if (nearbyStationData == null &&
                nearbyStation == null)
            bindNearestService();
        if (startStation != null && endStation != null)
            loadTravelEstimate(getStationId(startStation), getStationId(endStation));
    }

    /**
     * Skips the refresh until loadData has run.
     */
    public void refreshIfNeeded() {
        if (!pendingInit) {
            refreshStations();
        }
    }

}
