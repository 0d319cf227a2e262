/*
 * Holds the ticket order screen's views as final fields, assigned once by a constructor that takes
 * them in field order, plus a model field for subclasses. Nothing here reads the model or writes a
 * view, so showing an order is left to the subclass.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.model2.StringMapHolder;

/**
 * Base of the ticket order binding (TicketOrderBinding): the views in the order the subclass passes
 * them, and the order shown.
 */
public abstract class TicketDetailBindingBase extends ViewDataBinding {
    /**
     * The three dividers are plain Views, the most general type, so any View a subclass passes for
     * them is accepted.
     */
    @NonNull
    public final View divider;
    @NonNull
    public final View divider2;
    @NonNull
    public final View divider3;
    @NonNull
    public final LinearLayout layout1;
    @NonNull
    public final RelativeLayout rlBottomBuy;
    /**
     * clRoot is the only ConstraintLayout field, so this class needs the constraint layout support
     * library.
     */
    @NonNull
    public final ConstraintLayout clRoot;
    @NonNull
    public final TextView text1;
    @NonNull
    public final TextView text11;
    @NonNull
    public final TextView tvTimeCreate;
    @NonNull
    public final TextView tvPriceTotal;
    @NonNull
    public final TextView text21;
    @NonNull
    public final TextView tvOrderCode;
    @NonNull
    public final TextView text31;
    @NonNull
    public final TextView tvChannelPay;
    @NonNull
    public final TextView text41;
    @NonNull
    public final TextView tvTicketName;
    @NonNull
    public final TextView text51;
    @NonNull
    public final TextView tvPrice;
    @NonNull
    public final TextView text61;
    @NonNull
    public final TextView tvQuantity;
    @NonNull
    public final TextView text71;
    @NonNull
    public final TextView tvChangeCount;
    /**
     * Declared as a TextView, so only a TextView fits this slot.
     */
    @NonNull
    public final TextView llTicketInfo;
    @NonNull
    public final Toolbar toolbar;
    /**
     * llChangeInfo and llCancelInfo are Buttons and come last, after the toolbar.
     */
    @NonNull
    public final Button llChangeInfo;
    @NonNull
    public final Button llCancelInfo;
    /**
     * Nothing in this class reads or sets it; it stays null until a subclass assigns it.
     */
    protected StringMapHolder model;

    /**
     * Views follow localFieldCount in the same order as the fields; the body only copies
     * references, so the caller must find each view beforehand, and two same-typed views swapped
     * in the call compile but end up in the wrong fields.
     */
    protected TicketDetailBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
            View divider,
            View divider2,
            View divider3,
            LinearLayout layout1,
            RelativeLayout rlBottomBuy,
            ConstraintLayout clRoot,
            TextView text1,
            TextView text11,
            TextView tvTimeCreate,
            TextView tvPriceTotal,
            TextView text21,
            TextView tvOrderCode,
            TextView text31,
            TextView tvChannelPay,
            TextView text41,
            TextView tvTicketName,
            TextView text51,
            TextView tvPrice,
            TextView text61,
            TextView tvQuantity,
            TextView text71,
            TextView tvChangeCount,
            TextView llTicketInfo,
            Toolbar toolbar,
            Button llChangeInfo,
            Button llCancelInfo) {
        // localFieldCount goes to ViewDataBinding as the count of observable fields it tracks;
        // Java requires this call first.
        super(bindingComponent, root, localFieldCount);
        this.divider = divider;
        this.divider2 = divider2;
        this.divider3 = divider3;
        this.layout1 = layout1;
        this.rlBottomBuy = rlBottomBuy;
        this.clRoot = clRoot;
        this.text1 = text1;
        this.text11 = text11;
        this.tvTimeCreate = tvTimeCreate;
        this.tvPriceTotal = tvPriceTotal;
        this.text21 = text21;
        this.tvOrderCode = tvOrderCode;
        this.text31 = text31;
        this.tvChannelPay = tvChannelPay;
        this.text41 = text41;
        this.tvTicketName = tvTicketName;
        this.text51 = text51;
        this.tvPrice = tvPrice;
        this.text61 = text61;
        this.tvQuantity = tvQuantity;
        this.text71 = text71;
        this.tvChangeCount = tvChangeCount;
        this.llTicketInfo = llTicketInfo;
        this.toolbar = toolbar;
        this.llChangeInfo = llChangeInfo;
        this.llCancelInfo = llCancelInfo;
    }
}
