/*
 * Holds the ride record detail screen's views as final fields set once by a positional
 * constructor, plus a model field, and requires each subclass to supply setDetail for handing over
 * the record to show. The base itself writes nothing to the views. Views must be passed in the
 * exact field order; most are TextViews, so a swap compiles without error.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.pelvovo.smartmetro.customview.TextImageView;

import com.pelvovo.smartmetro.model2.StringMapHolder;

/**
 * Base of the ride record detail bindings (RefundApplyBinding): the views in the order the subclass
 * passes them, and the record shown.
 */
public abstract class RecordDetailBinding extends ViewDataBinding {
    @NonNull
    public final Button btnPay;
    @NonNull
    public final LinearLayout llPayWay;
    /**
     * A RelativeLayout, like the four rl fields after it, so a subclass must pass that type in
     * this slot.
     */
    @NonNull
    public final RelativeLayout viewHeaderDivider;
    @NonNull
    public final RelativeLayout rlPayInfo;
    @NonNull
    public final RelativeLayout rlCouponInfo;
    @NonNull
    public final RelativeLayout rlApplyDescription;
    @NonNull
    public final RelativeLayout rlSubmitApply;
    /**
     * viewRefundTip and viewDividerLeft are TextViews, sharing one type with the text and tv
     * fields, so any of them can be swapped in the call without a compile error.
     */
    @NonNull
    public final TextView viewRefundTip;
    @NonNull
    public final TextView viewDividerLeft;
    @NonNull
    public final TextView text1;
    @NonNull
    public final TextView text11;
    @NonNull
    public final TextView text11New;
    @NonNull
    public final TextView text21;
    @NonNull
    public final TextView text21New;
    @NonNull
    public final TextView text31;
    @NonNull
    public final TextView text41;
    @NonNull
    public final TextView text51New;
    @NonNull
    public final TextView text61New;
    @NonNull
    public final TextView tvExtraStr;
    @NonNull
    public final TextView tvExtraPrice;
    @NonNull
    public final TextView tvApplyResultTag;
    /**
     * The toolbar is mid-list among the TextViews, so its argument must come right after
     * tvApplyResultTag.
     */
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TextView tvTradeMemoTag;
    @NonNull
    public final TextView tvApplyDescription;
    /**
     * The only field of the app's own TextImageView type; the subclass must pass that widget here,
     * not a plain TextView.
     */
    @NonNull
    public final TextImageView tvMineDes;
    @NonNull
    public final TextView tvMineName;
    @NonNull
    public final TextView tvApplyResult;
    @NonNull
    public final TextView tvOrderCode;
    @NonNull
    public final TextView tvPayWay;
    @NonNull
    public final TextView tvRmb;
    @NonNull
    public final TextView tvPrice;
    @NonNull
    public final TextView tvCouponPrice;
    @NonNull
    public final TextView tvEndTime;
    @NonNull
    public final TextView tvApplyEnd;
    @NonNull
    public final TextView tvStartTime;
    @NonNull
    public final TextView tvApplyStart;
    @NonNull
    public final TextView tvApplySubmit;
    @NonNull
    public final TextView tvStatusDesc;
    @NonNull
    public final TextView tvStatusDescAlt;
    /**
     * Not read or set in this class; it stays null unless a subclass assigns it.
     */
    protected StringMapHolder model;

    /**
     * The view parameters follow localFieldCount in field order; the body only copies each into
     * its field, so every view lookup must be done by the caller.
     */
    protected RecordDetailBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            Button btnPay,
            LinearLayout llPayWay,
            RelativeLayout viewHeaderDivider,
            RelativeLayout rlPayInfo,
            RelativeLayout rlCouponInfo,
            RelativeLayout rlApplyDescription,
            RelativeLayout rlSubmitApply,
            TextView viewRefundTip,
            TextView viewDividerLeft,
            TextView text1,
            TextView text11,
            TextView text11New,
            TextView text21,
            TextView text21New,
            TextView text31,
            TextView text41,
            TextView text51New,
            TextView text61New,
            TextView tvExtraStr,
            TextView tvExtraPrice,
            TextView tvApplyResultTag,
            Toolbar toolbar,
            TextView tvTradeMemoTag,
            TextView tvApplyDescription,
            TextImageView tvMineDes,
            TextView tvMineName,
            TextView tvApplyResult,
            TextView tvOrderCode,
            TextView tvPayWay,
            TextView tvRmb,
            TextView tvPrice,
            TextView tvCouponPrice,
            TextView tvEndTime,
            TextView tvApplyEnd,
            TextView tvStartTime,
            TextView tvApplyStart,
            TextView tvApplySubmit,
            TextView tvStatusDesc,
            TextView tvStatusDescAlt) {
        // localFieldCount is handed to ViewDataBinding as the number of observable fields it
        // tracks; it must be the first statement.
        super(bindingComponent, root, localFieldCount);
        this.btnPay = btnPay;
        this.llPayWay = llPayWay;
        this.viewHeaderDivider = viewHeaderDivider;
        this.rlPayInfo = rlPayInfo;
        this.rlCouponInfo = rlCouponInfo;
        this.rlApplyDescription = rlApplyDescription;
        this.rlSubmitApply = rlSubmitApply;
        this.viewRefundTip = viewRefundTip;
        this.viewDividerLeft = viewDividerLeft;
        this.text1 = text1;
        this.text11 = text11;
        this.text11New = text11New;
        this.text21 = text21;
        this.text21New = text21New;
        this.text31 = text31;
        this.text41 = text41;
        this.text51New = text51New;
        this.text61New = text61New;
        this.tvExtraStr = tvExtraStr;
        this.tvExtraPrice = tvExtraPrice;
        this.tvApplyResultTag = tvApplyResultTag;
        this.toolbar = toolbar;
        this.tvTradeMemoTag = tvTradeMemoTag;
        this.tvApplyDescription = tvApplyDescription;
        this.tvMineDes = tvMineDes;
        this.tvMineName = tvMineName;
        this.tvApplyResult = tvApplyResult;
        this.tvOrderCode = tvOrderCode;
        this.tvPayWay = tvPayWay;
        this.tvRmb = tvRmb;
        this.tvPrice = tvPrice;
        this.tvCouponPrice = tvCouponPrice;
        this.tvEndTime = tvEndTime;
        this.tvApplyEnd = tvApplyEnd;
        this.tvStartTime = tvStartTime;
        this.tvApplyStart = tvApplyStart;
        this.tvApplySubmit = tvApplySubmit;
        this.tvStatusDesc = tvStatusDesc;
        this.tvStatusDescAlt = tvStatusDescAlt;
    }

    /**
     * The one abstract member: a subclass must define how a record is taken in and shown, and this
     * base gives no default, so no subclass can be instantiated without it.
     */
    public abstract void setDetail(StringMapHolder detail);
}
