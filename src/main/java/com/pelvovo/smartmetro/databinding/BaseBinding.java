/*
 * Abstract data-binding base that holds the view references its subclasses share: start and end
 * station TextViews, start and end TextImageViews, and a LinearLayout container, plus a protected
 * ObjectMapHolder that a subclass's executeBindings() reads. Each subclass constructor picks these
 * views out of its own mapped bindings array and passes them up once, so the view fields are fixed
 * for the life of the binding.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.customview.TextImageView;
import com.pelvovo.smartmetro.model2.ObjectMapHolder;

public abstract class BaseBinding extends ViewDataBinding {
    @NonNull
    public final TextImageView imgStationNameEnd;
    @NonNull
    public final TextImageView imgStationNameStart;
    @NonNull
    public final LinearLayout llContainer;
    @NonNull
    public final TextView tvEndStationText;
    @NonNull
    public final TextView tvStartStationText;
    /**
     * StationInfoBinding.executeBindings() reads this holder and treats null the same as an empty
     * map, clearing its texts.
     */
    protected ObjectMapHolder model;

    protected BaseBinding(android.databinding.DataBindingComponent bindingComponent, View root, int localFieldCount,
                          LinearLayout llContainer, TextView tvEndStationText, TextImageView imgStationNameEnd, TextImageView imgStationNameStart, TextView tvStartStationText
    ) {
        // The subclass's local field count goes straight to ViewDataBinding; the shown subclasses
        // pass 0.
        super(bindingComponent, root, localFieldCount);
        this.llContainer = llContainer;
        this.tvEndStationText = tvEndStationText;
        this.imgStationNameEnd = imgStationNameEnd;
        this.imgStationNameStart = imgStationNameStart;
        this.tvStartStationText = tvStartStationText;
    }
}
