/*
 * Abstract binding that holds the views of a bus route screen, a progress bar, station list,
 * shadow view, switch control and toolbar, plus one TrainSchedule variable. A subclass passes in
 * the views it located and implements setBusRouteInfo, which must store the schedule in
 * busRouteInfo so that getBusRouteInfo can return it.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.pelvovo.smartmetro.customview.CustomTextView;
import com.pelvovo.smartmetro.model2.TrainSchedule;

public abstract class BusListBaseBinding extends ViewDataBinding {

    // views
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final RecyclerView stationList;
    @NonNull
    public final View shadowView;
    @NonNull
    public final CustomTextView switchStation;
    @NonNull
    public final Toolbar toolbar;
    // variables
    protected TrainSchedule busRouteInfo;

    /**
     * The five views are final and assigned once here, so a binding keeps the same view objects
     * for its whole life.
     */
    protected BusListBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , ProgressBar progressBar
        , RecyclerView stationList
        , View shadowView
        , CustomTextView switchStation
        , Toolbar toolbar
        ) {
        super(bindingComponent, root, localFieldCount);
        this.progressBar = progressBar;
        this.stationList = stationList;
        this.shadowView = shadowView;
        this.switchStation = switchStation;
        this.toolbar = toolbar;
    }
    /**
     * Implementations store the argument in busRouteInfo; until one does, getBusRouteInfo returns
     * null.
     */
    public abstract void setBusRouteInfo(@Nullable TrainSchedule BusRouteInfo);
    @Nullable
    public TrainSchedule getBusRouteInfo() {
        return busRouteInfo;
    }

}
