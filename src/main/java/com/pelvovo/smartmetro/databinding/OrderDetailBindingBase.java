/*
 * Holds the problem order screen's views as final fields, filled once by a single constructor that
 * a subclass calls with every view already found, plus a model field for the subclass. The base
 * binds nothing itself; it only stores references. The view parameters are positional, so their
 * order must match the field order.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.model2.StringMapHolder;

/**
 * Base of the problem order binding (ProblemOrderBinding): the views in the order the subclass passes
 * them, and the order shown.
 */
public abstract class OrderDetailBindingBase extends ViewDataBinding {
    @NonNull
    public final LinearLayout llContainer;
    @NonNull
    public final RelativeLayout rlContainer;
    @NonNull
    public final RelativeLayout rlBottomEnd;
    @NonNull
    public final RelativeLayout rlBottomCancel;
    @NonNull
    public final TextView text1;
    @NonNull
    public final TextView text11;
    @NonNull
    public final TextView text21;
    @NonNull
    public final TextView text31;
    @NonNull
    public final TextView text41;
    @NonNull
    public final TextView text51;
    @NonNull
    public final TextView text61;
    /**
     * The toolbar sits among the TextViews in the parameter list as well, matching its place in
     * the field order here.
     */
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TextView tvOrderCode;
    @NonNull
    public final TextView tvPayWay;
    @NonNull
    public final TextView tvPrice;
    @NonNull
    public final TextView tvProblemDescription;
    @NonNull
    public final TextView tvStationEndTime;
    @NonNull
    public final TextView tvStationStartTime;
    @NonNull
    public final TextView tvSubmitTime;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvFinishHint;
    @NonNull
    public final TextView tvTypeNofinish;
    @NonNull
    public final TextView tvCancelHint;
    /**
     * Nothing in this class reads or assigns it, so it stays null until a subclass sets it.
     */
    protected StringMapHolder model;

    /**
     * Eighteen of the twenty-three view parameters are TextViews, so passing two of them in
     * swapped order still compiles and silently puts each view in the wrong field.
     */
    protected OrderDetailBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
            LinearLayout llContainer,
            RelativeLayout rlContainer,
            RelativeLayout rlBottomEnd,
            RelativeLayout rlBottomCancel,
            TextView text1,
            TextView text11,
            TextView text21,
            TextView text31,
            TextView text41,
            TextView text51,
            TextView text61,
            Toolbar toolbar,
            TextView tvOrderCode,
            TextView tvPayWay,
            TextView tvPrice,
            TextView tvProblemDescription,
            TextView tvStationEndTime,
            TextView tvStationStartTime,
            TextView tvSubmitTime,
            TextView tvTitle,
            TextView tvFinishHint,
            TextView tvTypeNofinish,
            TextView tvCancelHint) {
        // localFieldCount goes to ViewDataBinding as the number of observable fields it tracks;
        // the super call must come first, as Java requires.
        super(bindingComponent, root, localFieldCount);
        this.llContainer = llContainer;
        this.rlContainer = rlContainer;
        this.rlBottomEnd = rlBottomEnd;
        this.rlBottomCancel = rlBottomCancel;
        this.text1 = text1;
        this.text11 = text11;
        this.text21 = text21;
        this.text31 = text31;
        this.text41 = text41;
        this.text51 = text51;
        this.text61 = text61;
        this.toolbar = toolbar;
        this.tvOrderCode = tvOrderCode;
        this.tvPayWay = tvPayWay;
        this.tvPrice = tvPrice;
        this.tvProblemDescription = tvProblemDescription;
        this.tvStationEndTime = tvStationEndTime;
        this.tvStationStartTime = tvStationStartTime;
        this.tvSubmitTime = tvSubmitTime;
        this.tvTitle = tvTitle;
        this.tvFinishHint = tvFinishHint;
        this.tvTypeNofinish = tvTypeNofinish;
        this.tvCancelHint = tvCancelHint;
    }
}
