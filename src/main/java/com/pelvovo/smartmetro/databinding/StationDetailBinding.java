/*
 * Shows a station's detail screen from a StationData map: it reads "LineIds" and
 * "StationEnglishName", makes one of three line labels visible and puts the English name in the
 * header. The constructor maps the layout into a 14-slot view array, clears the views' tags and
 * calls i() to schedule the first bind. Two dirty bits drive rebinding: 0x1 is set when the
 * StationData reports a BR._all change, and 0x2 is set by i(). executeBindings recomputes and
 * applies everything whenever either bit is set. All dirty-flag reads and writes go through
 * synchronized(this).
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.pelvovo.smartmetro.BR;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model2.StationData;

import java.util.HashMap;

public class StationDetailBinding extends AppBarBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array. Slots 6 to 13 are found by id; slots 0
     * to 5 have no entry here, and they are the views whose tags the constructor clears after
     * mapping.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.appbar, 6);
        sViewsWithIds.put(R.id.ab_text, 7);
        sViewsWithIds.put(R.id.toolbar, 8);
        sViewsWithIds.put(R.id.ll_station_area1, 9);
        sViewsWithIds.put(R.id.tv_station_title, 10);
        // This id comes from the library's R class, not the app's R.
        sViewsWithIds.put(com.zenvono.library.R.id.scrollView, 11);
        sViewsWithIds.put(R.id.constraintLayout_station, 12);
        sViewsWithIds.put(R.id.view1, 13);
    }
    @NonNull
    private final CoordinatorLayout coordinatorLayout;
    @NonNull
    private final TextView line1Label;
    @NonNull
    private final TextView line2Label;
    @NonNull
    private final TextView lineCombinedLabel;
    @NonNull
    private final TextView lineCombinedSubLabel;

    public StationDetailBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is the length of the bindings array, covering slots 0 through 13.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private StationDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 1 matches the single local field id, 0, that onFieldChange handles. The
        // superclass receives the shared app-bar views; slot 1 becomes the tvHeader that
        // executeBindings writes to.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[7]
            , (android.support.design.widget.AppBarLayout) bindings[6]
            , (android.support.constraint.ConstraintLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[9]
            , (android.support.v4.widget.NestedScrollView) bindings[11]
            , (android.support.v7.widget.Toolbar) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[1]
            , (android.view.View) bindings[13]
            );
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        // Clearing each mapped view's tag removes the layout's binding marker, so the view keeps
        // no leftover tag once the binding owns it.
        this.coordinatorLayout.setTag(null);
        this.line1Label = (android.widget.TextView) bindings[2];
        this.line1Label.setTag(null);
        this.line2Label = (android.widget.TextView) bindings[3];
        this.line2Label.setTag(null);
        this.lineCombinedLabel = (android.widget.TextView) bindings[4];
        this.lineCombinedLabel.setTag(null);
        this.lineCombinedSubLabel = (android.widget.TextView) bindings[5];
        this.lineCombinedSubLabel.setTag(null);
        this.tvHeader.setTag(null);
        setRootTag(root);
        // Schedules the first full bind; without it the screen would keep the layout's defaults
        // until the StationData sent a change.
        i();
    }

    /**
     * Sets dirty bit 0x2, which makes the next executeBindings() pass recompute and apply every bound value. The
     * constructor calls it once.
     */
    public void i() {
        synchronized(this) {
            // This assigns rather than ORs, so a pending 0x1 is replaced. The result is the same,
            // because executeBindings treats 0x1 and 0x2 alike through its 0x3 mask.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts. The branch bits 0x4 to 0x80 are only ever set on the local copy
            // in executeBindings, never on this field.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the StationData, is observed; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeStationData((StationData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeStationData(StationData StationData, int fieldId) {
        // Only a whole-object notification marks the binding dirty. A notification for a single
        // property returns false and sets nothing, so it does not refresh this screen.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock, so a change that arrives while binding
        // is under way sets a fresh bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // This is read from the superclass field. If it is null, or its map is null, LineIds stays
        // null, all three comparisons are false, every line label becomes GONE and the header gets
        // null text.
        StationData pageViewModel = this.mPageViewModel;
        HashMap<String, Object> pageViewModelData = null;
        java.lang.Object pageViewModelDataLineIds = null;
        java.lang.Object pageViewModelDataStationEnglishName = null;
        boolean lineIdsEqualsBothLines = false;
        boolean lineIdsEqualsLine1 = false;
        boolean lineIdsEqualsLine2 = false;
        int lineCombinedVisibility = 0;
        int line1Visibility = 0;
        int line2Visibility = 0;

        if ((dirtyFlags & 0x3L) != 0) {

                if (pageViewModel != null) {
                    // read pageViewModel.data
                    pageViewModelData = pageViewModel.getData();
                }
                if (pageViewModelData != null) {
                    // read pageViewModel.data.LineIds
                    pageViewModelDataLineIds = pageViewModelData.get("LineIds");
                    // read pageViewModel.data.StationEnglishName
                    pageViewModelDataStationEnglishName = pageViewModelData.get("StationEnglishName");
                }


                // read ("1,2").equals(pageViewModel.data.LineIds)
                lineIdsEqualsBothLines = ("1,2").equals(pageViewModelDataLineIds);
                // read ("1").equals(pageViewModel.data.LineIds)
                lineIdsEqualsLine1 = ("1").equals(pageViewModelDataLineIds);
                // read ("2").equals(pageViewModel.data.LineIds)
                lineIdsEqualsLine2 = ("2").equals(pageViewModelDataLineIds);
            // The bits 0x4 to 0x80 record which branch each condition took. They are set only on
            // the local dirtyFlags copy.
            if((dirtyFlags & 0x3L) != 0) {
                if(lineIdsEqualsBothLines) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(lineIdsEqualsLine1) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(lineIdsEqualsLine2) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }

                // read ("1,2").equals(pageViewModel.data.LineIds) ? View.VISIBLE : View.GONE
                lineCombinedVisibility = (lineIdsEqualsBothLines) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // read ("1").equals(pageViewModel.data.LineIds) ? View.VISIBLE : View.GONE
                line1Visibility = (lineIdsEqualsLine1) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
                // read ("2").equals(pageViewModel.data.LineIds) ? View.VISIBLE : View.GONE
                line2Visibility = (lineIdsEqualsLine2) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.line1Label.setVisibility(line1Visibility);
            this.line2Label.setVisibility(line2Visibility);
            this.lineCombinedLabel.setVisibility(lineCombinedVisibility);
            // The sub-label always shares the combined label's visibility.
            this.lineCombinedSubLabel.setVisibility(lineCombinedVisibility);
            // The cast throws ClassCastException if the map holds a value at "StationEnglishName"
            // that is not a CharSequence.
            TextViewBindingAdapter.setText(this.tvHeader, (java.lang.CharSequence) pageViewModelDataStationEnglishName);
        }
    }
    /**
     * Starting with every bit set makes hasPendingBindings true before the constructor's i() call
     * replaces the value with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
