/*
 * Declares the view references and the StationData slot for a station map screen. The views are a
 * map layout, a search area, a station panel with a pager and three tab items, line marker views,
 * and the station name, time and tip texts. The protected constructor takes 27 views that a
 * subclass has already found and stores each in a final field, so callers reach them without
 * lookups. Station data comes in only through the abstract setViewModel. In StationMapBindingImpl,
 * that setter stores the data in mStationViewModel, and the texts and visibilities are bound from
 * it.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.customview.CustomTextView;
import com.pelvovo.smartmetro.customview.MyAutoViewPager;
import com.pelvovo.smartmetro.customview.MyMapLayout;
import com.pelvovo.smartmetro.customview.StationTimeTextView;
import com.pelvovo.smartmetro.model2.StationData;

public abstract class StationMapBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout clStationContainer;
    @NonNull
    public final RelativeLayout rlSearchArea;
    @NonNull
    public final LinearLayout llMapContainer;
    @NonNull
    public final RelativeLayout rlMapMark;
    @NonNull
    public final LinearLayout llChooseLine;
    @NonNull
    public final LinearLayout llStationArea1;
    @NonNull
    public final RelativeLayout rlStationArea2;
    @NonNull
    public final LinearLayout llStationArea3;
    @NonNull
    public final LinearLayout llStationTime;
    /**
     * Receives slot 1 of the bindings array in StationMapBindingImpl. Its tag is cleared there
     * after the lookup.
     */
    @NonNull
    public final MyMapLayout mapLayout;
    @NonNull
    public final FrameLayout flStation;
    @NonNull
    public final NestedScrollView scrollView;
    @NonNull
    public final View viewSearchArea;
    @NonNull
    public final View viewStationArea;
    /**
     * Receives slot 35 in StationMapBindingImpl. That slot is found by view id rather than by tag.
     */
    @NonNull
    public final MyAutoViewPager stationPager;
    @NonNull
    public final TabLayout stationTabs;
    @NonNull
    public final TabItem tabItemFirst;
    @NonNull
    public final TabItem tabItemSecond;
    @NonNull
    public final TabItem tabItemThird;
    @NonNull
    public final CustomTextView ctvStationLast;
    /**
     * Shows the raw StationTime value. StationMapBindingImpl also compares that value with the
     * arrived text to decide what tvStationTips shows.
     */
    @NonNull
    public final StationTimeTextView stvStationTime;
    @NonNull
    public final TextView tvStationTips;
    @NonNull
    public final TextView tvStationName;
    @NonNull
    public final TextView tvStationEnglishName;
    @NonNull
    public final View viewLine1;
    @NonNull
    public final ImageView ivLayer;
    @NonNull
    public final View viewLine4;
    /**
     * Current station data. The subclass's setViewModel assigns it, and each binding pass reads it
     * once. When it is null, the name, time and line texts are blank and every line marker is
     * hidden.
     */
    protected StationData mStationViewModel;

    /**
     * Accepts null. The implementation in StationMapBindingImpl also subscribes to changes on the
     * new object, unsubscribes from the old one, and schedules a rebind.
     */
    public abstract void setViewModel(@Nullable StationData var1);

    /**
     * Every view arrives by position. Swapping two arguments of the same type compiles but binds
     * the wrong view. Examples are the three TabItems, the several LinearLayouts, or the View
     * dividers.
     */
    protected StationMapBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ConstraintLayout clStationContainer, RelativeLayout rlSearchArea, LinearLayout llMapContainer, RelativeLayout rlMapMark, LinearLayout llChooseLine, LinearLayout llStationArea1, RelativeLayout rlStationArea2, LinearLayout llStationArea3, LinearLayout llStationTime, MyMapLayout mapLayout, FrameLayout flStation, NestedScrollView scrollView, View viewSearchArea, View viewStationArea, MyAutoViewPager stationPager, TabLayout stationTabs, TabItem tabItemFirst, TabItem tabItemSecond, TabItem tabItemThird, CustomTextView ctvStationLast, StationTimeTextView stvStationTime, TextView tvStationTips, TextView tvStationName, TextView tvStationEnglishName, View viewLine1, ImageView ivLayer, View viewLine4) {
        super(_bindingComponent, _root, _localFieldCount);
        this.clStationContainer = clStationContainer;
        this.rlSearchArea = rlSearchArea;
        this.llMapContainer = llMapContainer;
        this.rlMapMark = rlMapMark;
        this.llChooseLine = llChooseLine;
        this.llStationArea1 = llStationArea1;
        this.rlStationArea2 = rlStationArea2;
        this.llStationArea3 = llStationArea3;
        this.llStationTime = llStationTime;
        this.mapLayout = mapLayout;
        this.flStation = flStation;
        this.scrollView = scrollView;
        this.viewSearchArea = viewSearchArea;
        this.viewStationArea = viewStationArea;
        this.stationPager = stationPager;
        this.stationTabs = stationTabs;
        this.tabItemFirst = tabItemFirst;
        this.tabItemSecond = tabItemSecond;
        this.tabItemThird = tabItemThird;
        this.ctvStationLast = ctvStationLast;
        this.stvStationTime = stvStationTime;
        this.tvStationTips = tvStationTips;
        this.tvStationName = tvStationName;
        this.tvStationEnglishName = tvStationEnglishName;
        this.viewLine1 = viewLine1;
        this.ivLayer = ivLayer;
        this.viewLine4 = viewLine4;
    }
}
