/*
 * Shows or hides parts of a problem-order detail screen according to the "Status" entry in the
 * values map of the StringMapHolder model. mapBindings gathers 27 views; the private constructor
 * passes 23 of them to OrderDetailBindingBase, keeps four header views itself and clears their
 * tags. forceRebind marks the binding dirty. When either low bit is set, executeBindings reads the
 * status once, derives three visibility values and applies them to seven views.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model2.StringMapHolder;

import java.util.HashMap;

public class ProblemOrderBinding extends OrderDetailBindingBase {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views located by id occupy slots 8 to 26, after the eight tagged slots 0 to 7; the
     * constructor's casts rely on these numbers.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 8);
        sViewsWithIds.put(R.id.tv_title, 9);
        sViewsWithIds.put(R.id.text1, 10);
        sViewsWithIds.put(R.id.tv_price, 11);
        sViewsWithIds.put(R.id.tv_type_nofinish, 12);
        sViewsWithIds.put(R.id.text31, 13);
        sViewsWithIds.put(R.id.tv_order_code, 14);
        sViewsWithIds.put(R.id.text41, 15);
        sViewsWithIds.put(R.id.tv_pay_way, 16);
        sViewsWithIds.put(R.id.text11, 17);
        sViewsWithIds.put(R.id.tv_station_start_time, 18);
        sViewsWithIds.put(R.id.text21, 19);
        sViewsWithIds.put(R.id.tv_station_end_time, 20);
        sViewsWithIds.put(R.id.text51, 21);
        sViewsWithIds.put(R.id.tv_submit_time, 22);
        sViewsWithIds.put(R.id.text61, 23);
        sViewsWithIds.put(R.id.tv_problem_description, 24);
        sViewsWithIds.put(R.id.rl_bottom_cancel, 25);
        sViewsWithIds.put(R.id.rl_bottom_end, 26);
    }
    // views
    @NonNull
    private final TextView statusLabel;
    @NonNull
    private final View statusDivider;
    @NonNull
    private final TextView titleText;
    @NonNull
    private final View titleDivider;

    public ProblemOrderBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    private ProblemOrderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments must follow the base constructor's parameter order; a swapped slot casts the
        // wrong view and can throw ClassCastException during construction.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[1]
            , (RelativeLayout) bindings[0]
            , (RelativeLayout) bindings[26]
            , (RelativeLayout) bindings[25]
            , (TextView) bindings[10]
            , (TextView) bindings[17]
            , (TextView) bindings[19]
            , (TextView) bindings[13]
            , (TextView) bindings[15]
            , (TextView) bindings[21]
            , (TextView) bindings[23]
            , (Toolbar) bindings[8]
            , (TextView) bindings[14]
            , (TextView) bindings[16]
            , (TextView) bindings[11]
            , (TextView) bindings[24]
            , (TextView) bindings[20]
            , (TextView) bindings[18]
            , (TextView) bindings[22]
            , (TextView) bindings[9]
            , (TextView) bindings[7]
            , (TextView) bindings[12]
            , (TextView) bindings[6]
            );
        // Tags are cleared on the seven views executeBindings writes and on rlContainer;
        // setRootTag then links the root to this binding.
        this.llContainer.setTag(null);
        this.rlContainer.setTag(null);
        this.statusLabel = (TextView) bindings[2];
        this.statusLabel.setTag(null);
        this.statusDivider = (View) bindings[3];
        this.statusDivider.setTag(null);
        this.titleText = (TextView) bindings[4];
        this.titleText.setTag(null);
        this.titleDivider = (View) bindings[5];
        this.titleDivider.setTag(null);
        this.tvFinishHint.setTag(null);
        this.tvCancelHint.setTag(null);
        setRootTag(root);
        // The first pass runs before any model is set; the status is then null, so the header
        // views and tvFinishHint become VISIBLE and tvCancelHint becomes GONE.
        forceRebind();
    }

    public void forceRebind() {
        synchronized(this) {
                // 0x2 makes the next executeBindings() pass write every view even when no variable has changed.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True from construction or forceRebind until the next executeBindings clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always false, as no local fields were registered: later edits to the model's map are not
     * observed until another rebind is requested.
     */
    @Override
    protected boolean onFieldChange(int maskLocalizationTag, Object obj, int bindingPosition) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyNotifyBit;
        // Taking and clearing the flags in one locked step lets a request made during this pass
        // schedule a new pass instead of being lost.
        synchronized(this) {
            dirtyNotifyBit = dirtyFlags;
            dirtyFlags = 0;
        }
        final StringMapHolder model = this.model;
        int modelShowAll = 0;
        int modelGoStatus = 0;
        String modelGetStatusFromAll = null;
        HashMap<String, String> modelValues = null;
        int modelGoStatusR = 0;

        if ((dirtyNotifyBit & 0x3L) != 0) {


                // No model, no map or no "Status" key leaves the status null. TextUtils.equals
                // below does not treat null as equal to "", so a missing status counts as present
                // and shows the header, while only an explicit empty string hides it.
                if (model != null) {
                    // read model.values
                    modelValues = model.getValues();
                }
                if (modelValues != null) {
                    // read model.values.get("Status")
                    modelGetStatusFromAll = modelValues.get("Status");
                }


                // read (model.values.get("Status")) == ("")
                boolean modelGetStatusFromAllEqualsModelValuesGetKeyStatus = TextUtils.equals(modelGetStatusFromAll, "");
                // read (model.values.get("Status")) == ("550")
                boolean modelGetStatusFromAllEqualsModelValuesGetKeyStatus1 = TextUtils.equals(modelGetStatusFromAll, "550");
            // These branch bits are added only to the local copy of the flags, so they do not
            // reach dirtyFlags or start another pass.
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(modelGetStatusFromAllEqualsModelValuesGetKeyStatus) {
                        dirtyNotifyBit |= 0x20L;
                }
                else {
                        dirtyNotifyBit |= 0x10L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(modelGetStatusFromAllEqualsModelValuesGetKeyStatus1) {
                        dirtyNotifyBit |= 0x8L;
                        dirtyNotifyBit |= 0x80L;
                }
                else {
                        dirtyNotifyBit |= 0x4L;
                        dirtyNotifyBit |= 0x40L;
                }
            }

            // read (model.values.get("Status")) == ("") ? View.GONE : View.VISIBLE
            modelShowAll = modelGetStatusFromAllEqualsModelValuesGetKeyStatus ? View.GONE
                : View.VISIBLE;
            // read (model.values.get("Status")) == ("550") ? View.VISIBLE : View.GONE
            modelGoStatus = modelGetStatusFromAllEqualsModelValuesGetKeyStatus1 ? View.VISIBLE
                : View.GONE;
            // read (model.values.get("Status")) == ("550") ? View.GONE : View.VISIBLE
            modelGoStatusR = modelGetStatusFromAllEqualsModelValuesGetKeyStatus1 ? View.GONE
                : View.VISIBLE;
        }
        if ((dirtyNotifyBit & 0x3L) != 0) {

            // Exactly one of tvCancelHint and tvFinishHint is visible: status "550" shows the
            // header and tvCancelHint, "" hides the header and shows tvFinishHint, and any other
            // value such as "300" shows the header and tvFinishHint.
            this.llContainer.setVisibility(modelShowAll);
            this.statusLabel.setVisibility(modelShowAll);
            this.statusDivider.setVisibility(modelShowAll);
            this.titleText.setVisibility(modelShowAll);
            this.titleDivider.setVisibility(modelShowAll);
            this.tvCancelHint.setVisibility(modelGoStatus);
            this.tvFinishHint.setVisibility(modelGoStatusR);
        }
    }
    // dirty flags of the pending bindings
    private  long dirtyFlags = 0xffffffffffffffffL;
}
