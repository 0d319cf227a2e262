/*
 * Binds one TrainSchedule to a bus route screen by copying six values from the schedule's data map
 * into text views. The public constructor has mapBindings gather twelve views, and the private one
 * gives slots 7 to 11 to the base class, keeps slots 0 to 6 and forces a first pass.
 * setBusRouteInfo and forceRebind set bits in dirtyFlags under the object's lock and request a
 * rebind. executeBindings later takes and clears those bits and, if either low bit was set,
 * rereads the map and writes all six text views.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.customview.CustomTextView;
import com.pelvovo.smartmetro.customview.TextBusStationNameView;
import com.pelvovo.smartmetro.customview.TextBusStationTimeView;
import com.pelvovo.smartmetro.model2.TrainSchedule;

import java.util.HashMap;

public class BusStationListBinding extends BusListBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Lists the views located by id and the bindings slot each one lands in; the casts in the
     * private constructor depend on these slot numbers.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 7);
        sViewsWithIds.put(R.id.switchStation, 8);
        sViewsWithIds.put(R.id.rv_bus_station_list, 9);
        sViewsWithIds.put(R.id.shadow_prelollipop, 10);
        sViewsWithIds.put(com.ucitychina.iafc.intercon.R.id.progress, 11);
    }
    // views
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    private final TextBusStationNameView busLineNameView;
    @NonNull
    private final TextView arrivedTimeText;
    @NonNull
    private final TextView arrivedStationText;
    @NonNull
    private final TextView endStationNameText;
    @NonNull
    private final TextBusStationTimeView startTimeView;
    @NonNull
    private final TextBusStationTimeView endTimeView;

    public BusStationListBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private BusStationListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ProgressBar) bindings[11]
            , (RecyclerView) bindings[9]
            , (View) bindings[10]
            , (CustomTextView) bindings[8]
            , (Toolbar) bindings[7]
            );
        // Slots 0 to 6 hold the root and the six text views written by executeBindings; each tag
        // is reset to null after capture, and setRootTag then tags the root with this binding.
        this.rootView = (RelativeLayout) bindings[0];
        this.rootView.setTag(null);
        this.busLineNameView = (TextBusStationNameView) bindings[1];
        this.busLineNameView.setTag(null);
        this.arrivedTimeText = (TextView) bindings[2];
        this.arrivedTimeText.setTag(null);
        this.arrivedStationText = (TextView) bindings[3];
        this.arrivedStationText.setTag(null);
        this.endStationNameText = (TextView) bindings[4];
        this.endStationNameText.setTag(null);
        this.startTimeView = (TextBusStationTimeView) bindings[5];
        this.startTimeView.setTag(null);
        this.endTimeView = (TextBusStationTimeView) bindings[6];
        this.endTimeView.setTag(null);
        setRootTag(root);
        // The first pass runs even before any schedule is set, so every text view starts out with
        // null text.
        forceRebind();
    }

    /**
     * Overwrites rather than adds to pending bits; since executeBindings only tests the mask 0x3,
     * a dropped 0x1 changes nothing.
     */
    public void forceRebind() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setBusRouteInfo(@Nullable TrainSchedule BusRouteInfo) {
        // The field is assigned outside the lock; the bit set afterwards keeps a pass pending, so
        // that pass reads the new schedule.
        this.busRouteInfo = BusRouteInfo;
        synchronized(this) {
            // 0x1 marks busRouteInfo as changed. executeBindings() treats it the same as a full rebind (0x2)
            // because it tests both under the mask 0x3.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Always false because the base class was given zero local fields: changes made inside a
     * TrainSchedule or its map after binding are not observed, so callers must call
     * setBusRouteInfo or forceRebind to refresh.
     */
    @Override
    protected boolean onFieldChange(int maskLocalizationTag, Object obj, int bindingPosition) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyNotifyBit;
        // Reading and clearing the flags in one locked step means a setter call made during this
        // pass leaves fresh bits for another pass instead of being lost.
        synchronized(this) {
            dirtyNotifyBit = dirtyFlags;
            dirtyFlags = 0;
        }
        final TrainSchedule busRouteInfo = this.busRouteInfo;
        java.lang.Object busRouteInfoEndStationName = null;
        java.lang.Object busRouteInfoArrivedTime = null;
        HashMap<String, Object> busRouteInfoData = null;
        java.lang.Object busRouteInfoStartTime = null;
        java.lang.Object busRouteInfoEndTime = null;
        java.lang.Object busRouteInfoBusLineName = null;
        java.lang.Object busRouteInfoArrivedStation = null;

        if ((dirtyNotifyBit & 0x3L) != 0) {


                // A null schedule, a null map or a missing key leaves the value null, and that
                // null still reaches the view in the write step below.
                if (busRouteInfo != null) {
                    // read busRouteInfo.data
                    busRouteInfoData = busRouteInfo.getData();
                }
                if (busRouteInfoData != null) {
                    // read busRouteInfo.data.get("EndStationName")
                    busRouteInfoEndStationName = busRouteInfoData.get("EndStationName");
                    // read busRouteInfo.data.get("arrivedTime")
                    busRouteInfoArrivedTime = busRouteInfoData.get("arrivedTime");
                    // read busRouteInfo.data.get("EndTime")
                    busRouteInfoEndTime = busRouteInfoData.get("EndTime");
                    // read busRouteInfo.data.get("arrivedStation")
                    busRouteInfoArrivedStation = busRouteInfoData.get("arrivedStation");
                    // read busRouteInfo.data.get("BusLineName")
                    busRouteInfoBusLineName = busRouteInfoData.get("BusLineName");
                    // read busRouteInfo.data.get("StartTime")
                    busRouteInfoStartTime = busRouteInfoData.get("StartTime");
                }
        }
        if ((dirtyNotifyBit & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.busLineNameView, (CharSequence) busRouteInfoBusLineName);
            TextViewBindingAdapter.setText(this.arrivedTimeText, (CharSequence) busRouteInfoArrivedTime);
            TextViewBindingAdapter.setText(this.arrivedStationText, (CharSequence) busRouteInfoArrivedStation);
            TextViewBindingAdapter.setText(this.endStationNameText, (CharSequence) busRouteInfoEndStationName);
            TextViewBindingAdapter.setText(this.startTimeView, (CharSequence) busRouteInfoStartTime);
            TextViewBindingAdapter.setText(this.endTimeView, (CharSequence) busRouteInfoEndTime);
        }
    }
    // dirty flags: 0x1 busRouteInfo changed, 0x2 full rebind
    private  long dirtyFlags = 0xffffffffffffffffL;
}
