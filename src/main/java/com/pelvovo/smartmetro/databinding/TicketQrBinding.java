/*
 * Declares the views of a QR ticket screen, plus a StringMapHolder slot for ticket data, as an
 * abstract ViewDataBinding. The views include an image, empty and progress layouts, QR code areas,
 * a code input view, and the ticket name and station texts. A subclass finds the eleven views and
 * hands them to the protected constructor, which stores each in a final field. No setter for the
 * ticket data is declared here.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.customview.TextInputCodeView;
import com.pelvovo.smartmetro.model2.StringMapHolder;

public abstract class TicketQrBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final LinearLayout layoutEmpty;
    @NonNull
    public final View viewDivider;
    @NonNull
    public final LinearLayout llTicket;
    @NonNull
    public final LinearLayout llProgress;
    @NonNull
    public final RelativeLayout rlQrCodeMain;
    @NonNull
    public final RelativeLayout rlQrCodeStationName;
    @NonNull
    public final TextInputCodeView inputCodeView;
    @NonNull
    public final TextView tvTicketName;
    @NonNull
    public final TextView tvStationEnd;
    @NonNull
    public final TextView tvStationStart;
    /**
     * TicketQrBindingImpl reads this on each pass. When it is null, the price, total and quantity
     * texts show "--" and the station texts are empty.
     */
    protected StringMapHolder mTicketViewModel;

    /**
     * Views arrive by position, so the order of the arguments must match the fields. Neighbours of
     * the same type, such as the two RelativeLayouts or the station texts, would swap without any
     * error.
     */
    protected TicketQrBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, ImageView imageView, LinearLayout layoutEmpty, View viewDivider, LinearLayout llTicket, LinearLayout llProgress, RelativeLayout rlQrCodeMain, RelativeLayout rlQrCodeStationName, TextInputCodeView inputCodeView, TextView tvTicketName, TextView tvStationEnd, TextView tvStationStart) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageView = imageView;
        this.layoutEmpty = layoutEmpty;
        this.viewDivider = viewDivider;
        this.llTicket = llTicket;
        this.llProgress = llProgress;
        this.rlQrCodeMain = rlQrCodeMain;
        this.rlQrCodeStationName = rlQrCodeStationName;
        this.inputCodeView = inputCodeView;
        this.tvTicketName = tvTicketName;
        this.tvStationEnd = tvStationEnd;
        this.tvStationStart = tvStationStart;
    }
}
