/*
 * Connects a StationData map to the station map views. The constructor finds 36 views.
 * setViewModel subscribes to the data and sets a dirty bit. executeBindings then reads the map by
 * string key and pushes texts and visibilities onto the views. All state is one dirty-flag word
 * guarded by this object's lock. Bit 1 means the view model or its content changed, and bit 2
 * means markDirty asked for a full refresh. executeBindings copies the word and zeroes it before
 * binding. Higher bits are set during a pass to record which branch each condition took.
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
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.customview.CustomTextView;
import com.pelvovo.smartmetro.customview.MyAutoViewPager;
import com.pelvovo.smartmetro.customview.MyMapLayout;
import com.pelvovo.smartmetro.customview.StationTimeTextView;
import com.pelvovo.smartmetro.model2.StationData;

import java.util.HashMap;

public class StationMapBindingImpl extends StationMapBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps layout view ids to slots 15–35 of the bindings array. mapBindings finds slots 0–14
     * through view tags instead.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts with every bit set. The constructor's markDirty replaces this with 2 before the first
     * pass.
     */
    private long mDirtyFlags = -1L;
    /**
     * These views are bound here but are not exposed as fields of StationMapBinding.
     */
    @NonNull
    private final RelativeLayout rlRoot;
    @NonNull
    private final TextView tvStartTime;
    @NonNull
    private final TextView tvEndTime;
    @NonNull
    private final TextView tvNearby;
    @NonNull
    private final TextView tvLine1;
    @NonNull
    private final TextView tvLine2;
    @NonNull
    private final TextView tvLine3;
    @NonNull
    private final TextView tvLine31;
    @NonNull
    private final TextView tvLine4;

    static {
        // Each slot index must be unique and below 36, the array size passed to mapBindings. The
        // order of the puts does not matter.
        sViewsWithIds.put(R.id.search_area, 15);
        sViewsWithIds.put(R.id.station_area, 16);
        sViewsWithIds.put(R.id.layout_map, 17);
        sViewsWithIds.put(R.id.layout_map_mark, 18);
        sViewsWithIds.put(R.id.layer, 19);
        sViewsWithIds.put(R.id.rl_station, 20);
        sViewsWithIds.put(R.id.constraintLayout_station, 21);
        sViewsWithIds.put(R.id.view1, 22);
        sViewsWithIds.put(R.id.view2, 23);
        sViewsWithIds.put(R.id.ll_station_area1, 24);
        sViewsWithIds.put(R.id.ll_station_time, 25);
        sViewsWithIds.put(R.id.view4, 26);
        sViewsWithIds.put(com.zenvono.library.R.id.scrollView, 27);
        sViewsWithIds.put(R.id.ll_station_area2, 28);
        sViewsWithIds.put(R.id.ll_choose_line, 29);
        sViewsWithIds.put(R.id.station_tabs, 30);
        sViewsWithIds.put(R.id.tabItem1, 31);
        sViewsWithIds.put(R.id.tabItem2, 32);
        sViewsWithIds.put(R.id.tabItem3, 33);
        sViewsWithIds.put(R.id.ll_station_area3, 34);
        sViewsWithIds.put(R.id.station_container, 35);
    }

    public StationMapBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's view tree once and fills a 36-slot array, combining
        // tag-based slots with those listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds));
    }

    private StationMapBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots map to base fields by position: slot 1 becomes mapLayout, slots 31–33 become the
        // three tab items, and slot 35 becomes stationPager. The count 1 reserves one observed
        // local field, slot 0, which setViewModel registers.
        super(bindingComponent, root, 1, (ConstraintLayout) bindings[21], (RelativeLayout) bindings[19], (LinearLayout) bindings[17], (RelativeLayout) bindings[18], (LinearLayout) bindings[29], (LinearLayout) bindings[24], (RelativeLayout) bindings[28], (LinearLayout) bindings[34], (LinearLayout) bindings[25], (MyMapLayout) bindings[1], (FrameLayout) bindings[20], (NestedScrollView) bindings[27], (View) bindings[15], (View) bindings[16], (MyAutoViewPager) bindings[35], (TabLayout) bindings[30], (TabItem) bindings[31], (TabItem) bindings[32], (TabItem) bindings[33], (CustomTextView) bindings[12], (StationTimeTextView) bindings[10], (TextView) bindings[11], (TextView) bindings[2], (TextView) bindings[3], (View) bindings[22], (ImageView) bindings[23], (View) bindings[26]);
        // Slot 0 is the layout root. Every slot below 15 was found through its tag, so each of
        // those views has its tag cleared here.
        this.rlRoot = (RelativeLayout) bindings[0];
        this.rlRoot.setTag(null);
        this.tvStartTime = (TextView) bindings[13];
        this.tvStartTime.setTag(null);
        this.tvEndTime = (TextView) bindings[14];
        this.tvEndTime.setTag(null);
        this.tvNearby = (TextView) bindings[4];
        this.tvNearby.setTag(null);
        this.tvLine1 = (TextView) bindings[5];
        this.tvLine1.setTag(null);
        this.tvLine2 = (TextView) bindings[6];
        this.tvLine2.setTag(null);
        this.tvLine3 = (TextView) bindings[7];
        this.tvLine3.setTag(null);
        this.tvLine31 = (TextView) bindings[8];
        this.tvLine31.setTag(null);
        this.tvLine4 = (TextView) bindings[9];
        this.tvLine4.setTag(null);
        // These six base-class views also came from tagged slots (1, 2, 3, 10, 11 and 12), so
        // their tags are cleared too.
        this.mapLayout.setTag(null);
        this.ctvStationLast.setTag(null);
        this.stvStationTime.setTag(null);
        this.tvStationTips.setTag(null);
        this.tvStationName.setTag(null);
        this.tvStationEnglishName.setTag(null);
        // Links this binding to the root view so it can be found from that view later.
        setRootTag(root);
        // Requests a full refresh, so the first pass sets every bound view even if setViewModel is
        // never called.
        markDirty();
    }

    /**
     * Overwrites the flags rather than ORing into them, so a pending bit 1 is replaced by bit 2.
     * Both bits pass the (dirtyFlags & 3) test in executeBindings, so the refresh still happens.
     * requestRebind runs outside the lock.
     */
    public void markDirty() {
        synchronized(this) {
            this.mDirtyFlags = 2;
        }

        requestRebind();
    }

    /**
     * Stays true while any bit is set, including the initial -1 and the 2 set by markDirty. It
     * turns false only after executeBindings zeroes the word.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0;
        }
    }

    /**
     * The steps run in order: subscribe, store the field, set bit 1 under the lock, notify, and
     * request a rebind. The pass that follows therefore reads the new object. Passing null
     * unsubscribes slot 0 and blanks the data texts on the next pass.
     */
    @Override
    public void setViewModel(@Nullable StationData viewModel) {
        this.updateRegistration(0, viewModel);
        this.mStationViewModel = viewModel;
        synchronized(this) {
            this.mDirtyFlags |= 1;
        }

        // Reports property id 2 to anyone observing this binding itself. The number is used as
        // given.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * Only local field 0, the view model registered by setViewModel, is handled. A true result
     * from here asks the binding for a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((StationData) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Only fieldId 0 counts as a change and sets bit 1. Any other property id returns false and
     * does not refresh this layout.
     */
    private boolean onChangeViewModel(StationData viewModel, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized(this) {
                    this.mDirtyFlags |= 1;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags under the lock keeps concurrent updates. A setViewModel
        // that arrives during this pass sets bit 1 again and triggers another pass.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        // Read once into a local, so every lookup in this pass uses the same object.
        StationData viewModel = this.mStationViewModel;
        Object objectOfViewModelObjectOfIsLine4Boolean = null;
        Object objectOfViewModelObjectOfIsLine3Boolean = null;
        Object objectOfViewModelObjectOfIsLine2Boolean = null;
        Object objectOfViewModelObjectOfIsLine1Boolean = null;
        String stringArrivedAndroidStringStringSlashamp19440Android = null;
        Object objectOfViewModelObjectOfStationStartTimeString = null;
        Object objectOfViewModelObjectOfStationNameString = null;
        Object objectOfViewModelObjectOfStationEnglishNameString = null;
        Object objectOfViewModelObjectOfStationLastString = null;
        Object objectOfViewModelObjectOfStationTimeString = null;
        Object objectOfViewModelObjectOfStationEndTimeString = null;
        Object objectOfViewModelObjectOfIsLine31Boolean = null;
        Object objectOfViewModelObjectOfIsNearbyString = null;
        boolean arrivedAndroidStringStringSlashamp19440 = false;
        boolean modelNearBy = false;
        boolean viewModelIsLine2BooleanViewDataBindingSafeUnboxViewModelIsLine2Boolean = false;
        boolean viewModelIsLine1BooleanViewDataBindingSafeUnboxViewModelIsLine1Boolean = false;
        boolean viewModelIsLine3BooleanViewDataBindingSafeUnboxViewModelIsLine3Boolean = false;
        boolean viewModelIsLine31BooleanViewDataBindingSafeUnboxViewModelIsLine31Boolean = false;
        boolean viewModelIsLine4BooleanViewDataBindingSafeUnboxViewModelIsLine4Boolean = false;
        int tvNearbyAndroidVisibilityGone = 0;
        int tvLine2AndroidVisibilityGone = 0;
        int tvLine1AndroidVisibilityGone = 0;
        int tvLine3AndroidVisibilityGone = 0;
        int tvLine4AndroidVisibilityGone = 0;
        int tvLine31AndroidVisibilityGone = 0;
        // Both bit 1 and bit 2 require reading the map again. When neither is set, the pass writes
        // nothing.
        if ((dirtyFlags & 3) != 0) {
            HashMap<String, Object> dataViewModel = null;
            // A null view model or a null map leaves every value null. The texts are then cleared,
            // all line markers and tvNearby are hidden, and the tips show station_time_tips
            // because no time matches the arrived text.
            if (viewModel != null) {
                dataViewModel = viewModel.getData();
            }
            // Values are fetched as Object. Text keys are later cast to CharSequence and isLine
            // keys to Boolean, so a value of another type throws ClassCastException during
            // binding.
            if (dataViewModel != null) {
                objectOfViewModelObjectOfStationEndTimeString = dataViewModel.get("StationEndTime");
                objectOfViewModelObjectOfStationTimeString = dataViewModel.get("StationTime");
                objectOfViewModelObjectOfIsLine2Boolean = dataViewModel.get("isLine2");
                objectOfViewModelObjectOfIsLine31Boolean = dataViewModel.get("isLine31");
                objectOfViewModelObjectOfStationLastString = dataViewModel.get("StationLast");
                objectOfViewModelObjectOfIsNearbyString = dataViewModel.get("isNearby");
                objectOfViewModelObjectOfIsLine3Boolean = dataViewModel.get("isLine3");
                objectOfViewModelObjectOfStationEnglishNameString = dataViewModel.get("StationEnglishName");
                objectOfViewModelObjectOfIsLine1Boolean = dataViewModel.get("isLine1");
                objectOfViewModelObjectOfStationNameString = dataViewModel.get("StationName");
                objectOfViewModelObjectOfIsLine4Boolean = dataViewModel.get("isLine4");
                objectOfViewModelObjectOfStationStartTimeString = dataViewModel.get("StationStartTime");
            }

            // value comparison with the "arrived" resource text
            arrivedAndroidStringStringSlashamp19440 = tvStationTips.getResources().getString(R.string.station_time_arrived_tips).equals(objectOfViewModelObjectOfStationTimeString);
            // Nearby shows only for the exact string "1". The strings "0" and "true", an Integer
            // 1, and a missing key all hide it.
            modelNearBy = "1".equals(objectOfViewModelObjectOfIsNearbyString);
            // These nested checks always pass, because the outer block already required bit 1 or
            // 2. They only record the branch taken: 8 or 4 for arrived, 8192 or 4096 for nearby,
            // and similar pairs for each line below.
            if ((dirtyFlags & 3) != 0) {
                if (arrivedAndroidStringStringSlashamp19440) {
                    dirtyFlags |= 8;
                } else {
                    dirtyFlags |= 4;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (modelNearBy) {
                    dirtyFlags |= 8192;
                } else {
                    dirtyFlags |= 4096;
                }
            }

            // safeUnbox turns a null Boolean into false, so a missing isLine key hides its marker.
            viewModelIsLine2BooleanViewDataBindingSafeUnboxViewModelIsLine2Boolean = ViewDataBinding.safeUnbox((Boolean) objectOfViewModelObjectOfIsLine2Boolean);
            viewModelIsLine1BooleanViewDataBindingSafeUnboxViewModelIsLine1Boolean = ViewDataBinding.safeUnbox((Boolean) objectOfViewModelObjectOfIsLine1Boolean);
            viewModelIsLine3BooleanViewDataBindingSafeUnboxViewModelIsLine3Boolean = ViewDataBinding.safeUnbox((Boolean) objectOfViewModelObjectOfIsLine3Boolean);
            viewModelIsLine31BooleanViewDataBindingSafeUnboxViewModelIsLine31Boolean = ViewDataBinding.safeUnbox((Boolean) objectOfViewModelObjectOfIsLine31Boolean);
            viewModelIsLine4BooleanViewDataBindingSafeUnboxViewModelIsLine4Boolean = ViewDataBinding.safeUnbox((Boolean) objectOfViewModelObjectOfIsLine4Boolean);
            // When StationTime equals the arrived text, the tips line is emptied. Otherwise it
            // shows station_time_tips, so a null or missing time also gets the tips.
            stringArrivedAndroidStringStringSlashamp19440Android = (arrivedAndroidStringStringSlashamp19440)?"":tvStationTips.getResources().getString(R.string.station_time_tips);
            // 0 and 8 are View.VISIBLE and View.GONE.
            tvNearbyAndroidVisibilityGone = modelNearBy?0:8;
            if ((dirtyFlags & 3) != 0) {
                if (viewModelIsLine2BooleanViewDataBindingSafeUnboxViewModelIsLine2Boolean) {
                    dirtyFlags |= 128;
                } else {
                    dirtyFlags |= 64;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (viewModelIsLine31BooleanViewDataBindingSafeUnboxViewModelIsLine31Boolean) {
                    dirtyFlags |= 512;
                } else {
                    dirtyFlags |= 256;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (viewModelIsLine3BooleanViewDataBindingSafeUnboxViewModelIsLine3Boolean) {
                    dirtyFlags |= 32;
                } else {
                    dirtyFlags |= 16;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (viewModelIsLine1BooleanViewDataBindingSafeUnboxViewModelIsLine1Boolean) {
                    dirtyFlags |= 2048;
                } else {
                    dirtyFlags |= 1024;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (viewModelIsLine4BooleanViewDataBindingSafeUnboxViewModelIsLine4Boolean) {
                    dirtyFlags |= 32768;
                } else {
                    dirtyFlags |= 16384;
                }
            }

            // Each isLine flag drives one marker: true gives 0 (visible) and false gives 8 (gone).
            // isLine31 controls tvLine31 separately from isLine3, so both can show at once.
            tvLine2AndroidVisibilityGone = viewModelIsLine2BooleanViewDataBindingSafeUnboxViewModelIsLine2Boolean?0:8;
            tvLine1AndroidVisibilityGone = viewModelIsLine1BooleanViewDataBindingSafeUnboxViewModelIsLine1Boolean?0:8;
            tvLine3AndroidVisibilityGone = viewModelIsLine3BooleanViewDataBindingSafeUnboxViewModelIsLine3Boolean?0:8;
            tvLine4AndroidVisibilityGone = viewModelIsLine4BooleanViewDataBindingSafeUnboxViewModelIsLine4Boolean?0:8;
            tvLine31AndroidVisibilityGone = viewModelIsLine31BooleanViewDataBindingSafeUnboxViewModelIsLine31Boolean?0:8;
        }

        // All view writes happen in one block after every value is computed. ctvStationLast and
        // stvStationTime receive the raw map values through the standard text adapter.
        if ((dirtyFlags & 3) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStartTime, (CharSequence)objectOfViewModelObjectOfStationStartTimeString);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvEndTime, (CharSequence)objectOfViewModelObjectOfStationEndTimeString);
            this.tvNearby.setVisibility(tvNearbyAndroidVisibilityGone);
            this.tvLine1.setVisibility(tvLine1AndroidVisibilityGone);
            this.tvLine2.setVisibility(tvLine2AndroidVisibilityGone);
            this.tvLine3.setVisibility(tvLine3AndroidVisibilityGone);
            this.tvLine31.setVisibility(tvLine31AndroidVisibilityGone);
            this.tvLine4.setVisibility(tvLine4AndroidVisibilityGone);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ctvStationLast, (CharSequence)objectOfViewModelObjectOfStationLastString);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.stvStationTime, (CharSequence)objectOfViewModelObjectOfStationTimeString);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStationTips, stringArrivedAndroidStringStringSlashamp19440Android);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStationName, (CharSequence)objectOfViewModelObjectOfStationNameString);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStationEnglishName, (CharSequence)objectOfViewModelObjectOfStationEnglishNameString);
        }
    }
}
