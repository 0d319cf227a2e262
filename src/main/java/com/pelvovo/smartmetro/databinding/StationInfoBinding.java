/*
 * Fills a station summary layout from an ObjectMapHolder's map: the entries "aboutTime",
 * "aboutCount", "aboutChange", "startStationName" and "endStationName" become the text of five
 * TextViews. The constructor locates the views through mapBindings, hands the shared ones to
 * BaseBinding and marks everything dirty. executeBindings() then takes and clears the flag word
 * under the lock and, when bit 0x1 or 0x2 is set, reads the inherited model and writes all five
 * texts at once.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.customview.TextImageView;
import com.pelvovo.smartmetro.model2.ObjectMapHolder;

import java.util.HashMap;

public class StationInfoBinding extends BaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        // Slots 6 to 8 are found by resource ID, and the lower slots hold the views whose tags the
        // constructor clears.
        viewIds.put(R.id.tv_station_name_start, 6);
        viewIds.put(R.id.tv_station_name_end, 7);
        viewIds.put(R.id.ll_line_info, 8);
    }

    @NonNull
    private final FrameLayout flContainer;
    @NonNull
    private final TextView tvAboutChange;
    @NonNull
    private final TextView tvAboutCount;
    @NonNull
    private final TextView tvAboutTime;
    /**
     * Starts with every bit set; the constructor's markAllDirty() replaces it with 0x2.
     */
    private long dirtyFlags = -1L;

    public StationInfoBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots, indices 0 to 8, matching the highest index read in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, includes, viewIds));
    }

    private StationInfoBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows BaseBinding's constructor: container from slot 8, end text from
        // slot 2, end image from slot 7, start image from slot 6 and start text from slot 1.
        super(bindingComponent, root, 0, (LinearLayout) bindings[8], (TextView) bindings[2], (TextImageView) bindings[7], (TextImageView) bindings[6], (TextView) bindings[1]);
        flContainer = (FrameLayout) bindings[0];
        flContainer.setTag(null);
        tvAboutTime = (TextView) bindings[3];
        tvAboutTime.setTag(null);
        tvAboutCount = (TextView) bindings[4];
        tvAboutCount.setTag(null);
        tvAboutChange = (TextView) bindings[5];
        tvAboutChange.setTag(null);
        // The two inherited TextViews have their tags cleared too, since they are bound below.
        tvEndStationText.setTag(null);
        tvStartStationText.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

    /**
     * Assigns 0x2, which passes the 0x3 mask in executeBindings(). Within this class only this method raises a
     * bit, so each call rebinds every view from the map.
     */
    public void markAllDirty() {
        synchronized (this) {
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

        // No field listener is registered, because super received a local field count of 0, so
        // this never reports a change.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking and clearing the flags inside the lock means a markAllDirty() that arrives during
        // binding leaves 0x2 set for another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ObjectMapHolder model = this.model;
        Object modelAboutTime = null;
        Object modelStartStationName = null;
        Object modelEndStationName = null;
        Object modelAboutCount = null;
        Object modelAboutChange = null;

        long modelChanged = 3L & dirtyFlags;
        if (modelChanged != 0) {
            HashMap<String, Object> modelMap;
            if (model != null) {
                modelMap = model.getValues();
            } else {
                modelMap = null;
            }
            // A null holder or map leaves all five values null, so the views are cleared rather
            // than skipped.
            if (modelMap != null) {
                modelAboutChange = modelMap.get("aboutChange");
                modelAboutTime = modelMap.get("aboutTime");
                modelAboutCount = modelMap.get("aboutCount");
                modelStartStationName = modelMap.get("startStationName");
                modelEndStationName = modelMap.get("endStationName");
            }
        }

        if (modelChanged != 0) {
            // Each value is cast to CharSequence. Null passes the cast, but a map value of any
            // other non-CharSequence type throws ClassCastException here.
            android.databinding.adapters.TextViewBindingAdapter.setText(tvAboutTime, (CharSequence) modelAboutTime);
            android.databinding.adapters.TextViewBindingAdapter.setText(tvAboutCount, (CharSequence) modelAboutCount);
            android.databinding.adapters.TextViewBindingAdapter.setText(tvAboutChange, (CharSequence) modelAboutChange);
            android.databinding.adapters.TextViewBindingAdapter.setText(tvEndStationText, (CharSequence) modelEndStationName);
            android.databinding.adapters.TextViewBindingAdapter.setText(tvStartStationText, (CharSequence) modelStartStationName);
        }
    }
}
