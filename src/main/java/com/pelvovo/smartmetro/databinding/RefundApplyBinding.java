/*
 * Drives a refund detail screen from a StringMapHolder of strings. setDetail() stores the holder
 * and ORs in bit 0x1, and markAllDirty() sets 0x2; either one then requests a rebind.
 * executeBindings() snapshots and clears the flag word under the lock and, when either low bit is
 * set, reads every key from the map and turns "Status" and the other entries into booleans and
 * visibilities. It writes every text, visibility and gravity together at the end. Along the way it
 * ORs in higher bits that record which side each condition took, and later blocks test some of
 * those bits to decide whether to redo a status comparison or read "IsUseExtra".
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.model2.StringMapHolder;

import java.util.HashMap;

/**
 * Binds a StringMapHolder of string values to the refund-apply layout. Every view is rebuilt from
 * the map in executeBindings(). Which rows show depends on the "Status", "isElectronic" and "IsUseExtra"
 * entries.
 */
public class RefundApplyBinding extends RecordDetailBinding  {

    /**
     * No included layouts, so mapBindings receives null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Views found by resource ID, each mapped to the bindings-array slot it fills, here slots 32
     * to 48 of the 49.
     */
    @Nullable
    private static final SparseIntArray VIEWS_WITH_IDS = new SparseIntArray();
    static {
        VIEWS_WITH_IDS.put(R.id.toolbar, 32);
        VIEWS_WITH_IDS.put(R.id.text1, 33);
        VIEWS_WITH_IDS.put(R.id.tv_rmb, 34);
        VIEWS_WITH_IDS.put(R.id.text11, 35);
        VIEWS_WITH_IDS.put(R.id.text21, 36);
        VIEWS_WITH_IDS.put(R.id.text31, 37);
        VIEWS_WITH_IDS.put(R.id.text41, 38);
        VIEWS_WITH_IDS.put(R.id.rl_submit_apply, 39);
        VIEWS_WITH_IDS.put(R.id.tv_mine_name, 40);
        VIEWS_WITH_IDS.put(R.id.tv_mine_des, 41);
        VIEWS_WITH_IDS.put(R.id.rl_coupon_info, 42);
        VIEWS_WITH_IDS.put(R.id.rl_pay_info, 43);
        VIEWS_WITH_IDS.put(R.id.text11_new, 44);
        VIEWS_WITH_IDS.put(R.id.text21_new, 45);
        VIEWS_WITH_IDS.put(R.id.text51_new, 46);
        VIEWS_WITH_IDS.put(R.id.text61_new, 47);
        VIEWS_WITH_IDS.put(R.id.btn_pay, 48);
    }
    // views
    @NonNull
    private final TextView tvTradeMemo;
    @NonNull
    private final RelativeLayout rlStatusName;
    @NonNull
    private final TextView tvStatusName;
    @NonNull
    private final View viewDividerTop;
    @NonNull
    private final ConstraintLayout clPriceArea;
    @NonNull
    private final TextView tvApplyTag;
    @NonNull
    private final View viewDividerMiddle;
    @NonNull
    private final TextView tvPriceRefund;
    @NonNull
    private final View viewDividerBottom;
    @NonNull
    private final RelativeLayout rlRefundArea;

    /**
     * Starts with every bit set, and the constructor's markAllDirty() replaces that with 0x2.
     * Branch bits are only ORed into executeBindings()'s local copy, so after construction this
     * field only ever holds 0, 0x1, 0x2 or 0x3.
     */
    private long dirtyFlags = -1L;

    /**
     * Maps the inflated root into 49 slots, indices 0 to 48, which the private constructor casts
     * to their view types.
     */
    public RefundApplyBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 49, includes, VIEWS_WITH_IDS));
    }
    /**
     * Slot order in the super call must match RecordDetailBinding's constructor parameters. A
     * local field count of 0 means no field is observed, which is why onFieldChange() always
     * returns false.
     */
    private RefundApplyBinding(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[48]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.RelativeLayout) bindings[43]
            , (android.widget.RelativeLayout) bindings[42]
            , (android.widget.RelativeLayout) bindings[28]
            , (android.widget.RelativeLayout) bindings[39]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[44]
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[37]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[47]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[9]
            , (android.support.v7.widget.Toolbar) bindings[32]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[26]
            , (com.pelvovo.smartmetro.customview.TextImageView) bindings[41]
            , (android.widget.TextView) bindings[40]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        // Each view held in a field has its tag cleared, both the ones declared here and those
        // inherited from RecordDetailBinding.
        this.viewRefundTip.setTag(null);
        this.viewHeaderDivider.setTag(null);
        this.tvTradeMemo = (android.widget.TextView) bindings[10];
        this.tvTradeMemo.setTag(null);
        this.rlStatusName = (android.widget.RelativeLayout) bindings[15];
        this.rlStatusName.setTag(null);
        this.tvStatusName = (android.widget.TextView) bindings[16];
        this.tvStatusName.setTag(null);
        this.viewDividerTop = (android.view.View) bindings[17];
        this.viewDividerTop.setTag(null);
        this.clPriceArea = (android.support.constraint.ConstraintLayout) bindings[18];
        this.clPriceArea.setTag(null);
        this.tvApplyTag = (android.widget.TextView) bindings[22];
        this.tvApplyTag.setTag(null);
        this.viewDividerMiddle = (android.view.View) bindings[27];
        this.viewDividerMiddle.setTag(null);
        this.tvPriceRefund = (android.widget.TextView) bindings[29];
        this.tvPriceRefund.setTag(null);
        this.viewDividerBottom = (android.view.View) bindings[30];
        this.viewDividerBottom.setTag(null);
        this.rlRefundArea = (android.widget.RelativeLayout) bindings[31];
        this.rlRefundArea.setTag(null);
        this.viewDividerLeft.setTag(null);
        this.tvExtraStr.setTag(null);
        this.tvExtraPrice.setTag(null);
        this.rlApplyDescription.setTag(null);
        this.tvApplyResultTag.setTag(null);
        this.tvTradeMemoTag.setTag(null);
        this.tvApplyDescription.setTag(null);
        this.tvApplyResult.setTag(null);
        this.tvOrderCode.setTag(null);
        this.tvPayWay.setTag(null);
        this.tvPrice.setTag(null);
        this.llPayWay.setTag(null);
        this.tvCouponPrice.setTag(null);
        this.tvEndTime.setTag(null);
        this.tvApplyEnd.setTag(null);
        this.tvStartTime.setTag(null);
        this.tvApplyStart.setTag(null);
        this.tvApplySubmit.setTag(null);
        this.tvStatusDesc.setTag(null);
        this.tvStatusDescAlt.setTag(null);
        // Links the root view to this binding, then marks everything dirty. The first pass
        // therefore binds all views even before setDetail() is called, and a null holder produces
        // null texts and "----" placeholders.
        setRootTag(root);
        markAllDirty();
    }

    /**
     * Assigns 0x2 rather than OR-ing it in, so any pending 0x1 bit is dropped. 0x2 alone still
     * passes the 0x3 mask in executeBindings(), so all views are rebound.
     */
    public void markAllDirty() {
        synchronized(this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Reports pending work while the stored flags are non-zero. executeBindings() resets them to zero when it
     * takes its snapshot.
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
     * The new holder replaces the old one outright. Bit 0x1 alone passes the 0x3 mask, so the next
     * executeBindings() rebuilds every view from it. A null holder clears the texts and shows
     * "----" for price, start and end.
     */
    @Override
    public void setDetail(@Nullable StringMapHolder RefundModel) {
        this.model = RefundModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // Observers of property id 1 are told of the new holder before the rebind is requested.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * @return true if the field has been changed. False otherwise.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

            return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are read and zeroed in one locked step. A setDetail() or markAllDirty() that
        // arrives while the views are being written sets its bit again and schedules another pass
        // instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read once into a local, so every lookup in this pass, including the later getValues()
        // calls, uses the same holder even if setDetail() swaps it meanwhile.
        StringMapHolder model = this.model;
        String modelPrice;
        String modelExtraPrice;
        boolean modelStartIsNull;
        boolean isElectronic;
        boolean modelEndIsNull;
        boolean modelPriceIsNull;
        boolean modelStatusNameIsNull;
        String modelStart;
        boolean status770;
        boolean status280;
        String modelEnd;
        int applyDescriptionGravity;
        String modelTradeMemo;
        String modelApplySubmit;
        String modelPayWay;
        String modelOrderCode;
        String modelApplyResult;
        String modelApplyStart;
        String modelCouponPrice;
        String modelApplyDescription;
        String modelApplyEnd;
        String modelStatusName;
        int statusNameVisibility;
        int statusTipVisibility;
        String modelApplyTagCode;
        String modelPriceRefund;
        String modelExtraStr;
        String modelStatus;
        boolean status710;
        HashMap<String, String> modelMap;
        int refundVisibility;
        int applyDescriptionVisibility;
        int applyResultVisibility;
        int electronicVisibility;

        // This block runs only when bit 0x1 or 0x2 was pending. Flags are only ORed in from here
        // on, so every later test against 0x3 in this pass is also true.
        if ((dirtyFlags & 0x3L) != 0) {
            if (model != null) {
                modelMap = model.getValues();
            } else {
                modelMap = null;
            }
            String modelIsElectronic;
            if (modelMap != null) {
                modelExtraStr = modelMap.get("ExtraStr");
                modelStart = modelMap.get("Start");
                modelPriceRefund = modelMap.get("PriceRefund");
                modelApplyEnd = modelMap.get("ApplyEnd");
                modelApplyDescription = modelMap.get("ApplyDescription");
                modelIsElectronic = modelMap.get("isElectronic");
                modelApplyTagCode = modelMap.get("ApplyTagCode");
                modelCouponPrice = modelMap.get("CouponPrice");
                modelEnd = modelMap.get("End");
                modelTradeMemo = modelMap.get("TradeMemo");
                modelApplySubmit = modelMap.get("ApplySubmit");
                modelPayWay = modelMap.get("PayWay");
                modelOrderCode = modelMap.get("OrderCode");
                modelPrice = modelMap.get("Price");
                modelApplyResult = modelMap.get("ApplyResult");
                modelStatusName = modelMap.get("StatusName");
                modelStatus = modelMap.get("Status");
                modelApplyStart = modelMap.get("ApplyStart");
                modelExtraPrice = modelMap.get("ExtraPrice");
            } else {
                // A null holder or map makes every entry null. That later yields "----" texts and,
                // because "Status" is then null rather than "", a visible refund tip.
                modelStatus = null;
                modelCouponPrice = null;
                modelApplyDescription = null;
                modelIsElectronic = null;
                modelExtraStr = null;
                modelStart = null;
                modelPriceRefund = null;
                modelApplyEnd = null;
                modelEnd = null;
                modelApplyTagCode = null;
                modelTradeMemo = null;
                modelApplySubmit = null;
                modelPayWay = null;
                modelOrderCode = null;
                modelPrice = null;
                modelApplyResult = null;
                modelStatusName = null;
                modelExtraPrice = null;
                modelApplyStart = null;
            }
            modelStartIsNull = modelStart == null;
            // Only the outcomes of these checks matter here: the 19 check picks gravity 3 or 5 for
            // the description, and the 0 check shows or hides the description row.
            boolean applyDescriptionLong = Util.isStringLengthInt(modelApplyDescription, 19);
            boolean hasApplyDescription = Util.isStringLengthInt(modelApplyDescription, 0);
            // TextUtils.equals is exact and null-safe, so only the string "true" counts. "True" or
            // a missing entry hides the pay-way row and the coupon price.
            isElectronic = TextUtils.equals(modelIsElectronic, "true");
            modelEndIsNull = modelEnd == null;
            modelPriceIsNull = modelPrice == null;
            modelStatusNameIsNull = modelStatusName == null;
            // Only an empty string counts as empty. A missing "Status" is null, compares unequal
            // to "", and so leaves the refund tip visible.
            boolean statusEmpty = TextUtils.equals(modelStatus, "");
            boolean statusAbove699 = Util.isStringGreaterInt(modelStatus, 699);
            status770 = TextUtils.equals(modelStatus, "770");
            status280 = TextUtils.equals(modelStatus, "280");
            status710 = TextUtils.equals(modelStatus, "710");
            // Each condition ORs one of a pair of bits into the local flags, the higher for true
            // and the lower for false; for example, 0x80 marks a null start and 0x40 a present
            // one. Only some of these pairs are tested again further down.
            if ((dirtyFlags & 0x3L) != 0) {
                if (modelStartIsNull) {
                    dirtyFlags |= 0x80L;
                } else {
                    dirtyFlags |= 0x40L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (applyDescriptionLong) {
                    dirtyFlags |= 0x80000L;
                } else {
                    dirtyFlags |= 0x40000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasApplyDescription) {
                    dirtyFlags |= 0x2000000000000L;
                } else {
                    dirtyFlags |= 0x1000000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                // 0x8000000 marks an electronic record. The extra-charge steps below need it set,
                // and without it showExtra is forced false.
                if (isElectronic) {
                    dirtyFlags |= 0x8000000L;
                    dirtyFlags |= 0x8000000000000L;
                } else {
                    dirtyFlags |= 0x4000000L;
                    dirtyFlags |= 0x4000000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (modelEndIsNull) {
                    dirtyFlags |= 0x20000000000L;
                } else {
                    dirtyFlags |= 0x10000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (modelPriceIsNull) {
                    dirtyFlags |= 0x20000000L;
                } else {
                    dirtyFlags |= 0x10000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (modelStatusNameIsNull) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (statusEmpty) {
                    dirtyFlags |= 0x8000000000L;
                } else {
                    dirtyFlags |= 0x4000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (statusAbove699) {
                    dirtyFlags |= 0x200000000000L;
                } else {
                    dirtyFlags |= 0x100000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status770) {
                    dirtyFlags |= 0x80000000L;
                } else {
                    dirtyFlags |= 0x40000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                // For "280" the bits 0x8000, 0x20000 and 0x800000 are set, otherwise 0x4000,
                // 0x10000 and 0x400000. Later, 0x8000 gates the trade-memo check and 0x400000
                // gates a recheck of "710".
                if (status280) {
                    dirtyFlags |= 0x8000L;
                    dirtyFlags |= 0x20000L;
                    dirtyFlags |= 0x800000L;
                } else {
                    dirtyFlags |= 0x4000L;
                    dirtyFlags |= 0x10000L;
                    dirtyFlags |= 0x400000L;
                }
            }
            // 0x100000000 means electronic and not "280", and it later triggers the "300"
            // comparison. For example, electronic with Status "300" sets it, while electronic with
            // "280" sets 0x200000000 instead.
            if ((dirtyFlags & 0x8000000L) != 0) {
                if (status280) {
                    dirtyFlags |= 0x200000000L;
                } else {
                    dirtyFlags |= 0x100000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status710) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
            // 0x4 is raised further down when the status is not "300". 0x80000000000 then means
            // "710" and gates the "IsUseExtra" lookup.
            if ((dirtyFlags & 0x4L) != 0) {
                if (status710) {
                    dirtyFlags |= 0x80000000000L;
                } else {
                    dirtyFlags |= 0x40000000000L;
                }
            }
            // Example: Status "280" makes refundVisibility VISIBLE, showing the refund area and
            // its bottom divider, while Status "710" shows only the apply-result tag and text.
            applyDescriptionVisibility = hasApplyDescription ? View.VISIBLE : View.GONE;
            electronicVisibility = isElectronic ? View.VISIBLE : View.GONE;
            statusTipVisibility = statusEmpty ? View.GONE : View.VISIBLE;
            // rlStatusName, the top divider and the price area all share this one visibility.
            statusNameVisibility = statusAbove699 ? View.VISIBLE : View.GONE;
            refundVisibility = status280 ? View.VISIBLE : View.GONE;
            // 3 and 5 are Gravity.LEFT and Gravity.RIGHT, so the 19 check switches the description
            // between left and right alignment.
            applyDescriptionGravity = applyDescriptionLong ? 3 : 5;
            applyResultVisibility = status710 ? View.VISIBLE : View.GONE;
        } else {
            modelStatusName = null;
            modelTradeMemo = null;
            modelApplyTagCode = null;
            modelExtraStr = null;
            modelPriceRefund = null;
            modelStatus = null;
            modelMap = null;
            modelApplyEnd = null;
            modelApplyDescription = null;
            modelPrice = null;
            modelExtraPrice = null;
            modelStart = null;
            modelEnd = null;
            modelCouponPrice = null;
            modelApplySubmit = null;
            modelPayWay = null;
            modelOrderCode = null;
            modelApplyResult = null;
            modelApplyStart = null;
            isElectronic = false;
            statusNameVisibility = 0;
            modelEndIsNull = false;
            statusTipVisibility = 0;
            status770 = false;
            status280 = false;
            refundVisibility = 0;
            status710 = false;
            electronicVisibility = 0;
            applyResultVisibility = 0;
            applyDescriptionVisibility = 0;
            modelStartIsNull = false;
            modelPriceIsNull = false;
            modelStatusNameIsNull = false;
            applyDescriptionGravity = 0;
        }

        String modelEndText;
        String modelStartText;
        String modelPriceText;
        String modelStatusNameText;
        // A null end, price or start shows "----", and a null status name shows "". An empty
        // string is not null and is shown as it is.
        if ((dirtyFlags & 0x3L) != 0) {
            modelEndText = modelEndIsNull ? "----" : modelEnd;
            modelPriceText = modelPriceIsNull ? "----" : modelPrice;
            modelStartText = modelStartIsNull ? "----" : modelStart;
            modelStatusNameText = modelStatusNameIsNull ? "" : modelStatusName;
        } else {
            modelPriceText = null;
            modelStartText = null;
            modelStatusNameText = null;
            modelEndText = null;
        }

        boolean hasTradeMemo;
        // 0x8000 is set only for Status "280", so the trade memo is examined only then; an empty
        // memo still counts as present.
        if ((dirtyFlags & 0x8000L) != 0) {
            hasTradeMemo = modelTradeMemo != null;
        } else {
            hasTradeMemo = false;
        }

        boolean status300;
        boolean status750Or770;
        // 0x140400000 combines 0x100000000, 0x40000000 and 0x400000, which mean electronic and not
        // "280", not "770", and not "280". "Status" is read again from the same holder and gives
        // the same value as before.
        if ((dirtyFlags & 0x140400000L) != 0) {
            if (model != null) {
                modelMap = model.getValues();
            }
            if (modelMap != null) {
                modelStatus = modelMap.get("Status");
            }
            // A status other than "300" raises 0x4, which enables the "710" recheck and the
            // "IsUseExtra" path; "300" raises 0x8 instead.
            if ((dirtyFlags & 0x100000000L) != 0) {
                status300 = TextUtils.equals(modelStatus, "300");
                if ((dirtyFlags & 0x100000000L) != 0) {
                    if (status300) {
                        dirtyFlags |= 0x8L;
                    } else {
                        dirtyFlags |= 0x4L;
                    }
                }
            } else {
                status300 = false;
            }
            // "750" is checked here only when the status is not "770". The "770" case is folded in
            // below, so status750Or770 ends true for either code.
            if ((dirtyFlags & 0x40000000L) != 0) {
                status750Or770 = TextUtils.equals(modelStatus, "750");
            } else {
                status750Or770 = false;
            }
            // Recomputes the same "710" result for statuses other than "280". If 0x4 is set by
            // then, it can raise 0x80000000000 for the "IsUseExtra" lookup.
            if ((dirtyFlags & 0x400000L) != 0) {
                status710 = TextUtils.equals(modelStatus, "710");
                if ((dirtyFlags & 0x3L) != 0) {
                    if (status710) {
                        dirtyFlags |= 0x800L;
                    } else {
                        dirtyFlags |= 0x400L;
                    }
                }
                if ((dirtyFlags & 0x4L) != 0) {
                    if (status710) {
                        dirtyFlags |= 0x80000000000L;
                    } else {
                        dirtyFlags |= 0x40000000000L;
                    }
                }
            }
        } else {
            status300 = false;
            status750Or770 = false;
        }

        boolean status280Or710;
        int tradeMemoVisibility;
        if ((dirtyFlags & 0x3L) != 0) {
            // The trade-memo row shows only for Status "280" with a non-null "TradeMemo", and its
            // tag follows the same visibility.
            if (!status280) {
                hasTradeMemo = false;
            }
            // For example, "280" or "710" gives true. "760" gives false and sets 0x100000, which
            // leads to the "760" check below.
            if (status280) {
                status280Or710 = true;
            } else {
                status280Or710 = status710;
            }
            if (status770) {
                status750Or770 = true;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (hasTradeMemo) {
                    dirtyFlags |= 0x800000000L;
                } else {
                    dirtyFlags |= 0x400000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status280Or710) {
                    dirtyFlags |= 0x200000L;
                } else {
                    dirtyFlags |= 0x100000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (status750Or770) {
                    dirtyFlags |= 0x2000L;
                } else {
                    dirtyFlags |= 0x1000L;
                }
            }
            tradeMemoVisibility = hasTradeMemo ? View.VISIBLE : View.GONE;
        } else {
            tradeMemoVisibility = 0;
            status280Or710 = false;
            status750Or770 = false;
        }

        // The status description shows for "280", "710" and "760", with the first two folded in
        // below. Otherwise the alternate description view shows the same status-name text.
        boolean showStatusDesc;
        if ((dirtyFlags & 0x100000L) != 0) {
            showStatusDesc = TextUtils.equals(modelStatus, "760");
        } else {
            showStatusDesc = false;
        }
        boolean showDivider;
        // The middle and left dividers show for "750", "770" and "999", with the first two folded
        // in below.
        if ((dirtyFlags & 0x1000L) != 0) {
            showDivider = TextUtils.equals(modelStatus, "999");
        } else {
            showDivider = false;
        }
        // The same "710" recheck, repeated whenever 0x4 is set, so 0x80000000000 is raised for a
        // "710" status before the "IsUseExtra" lookup.
        if ((dirtyFlags & 0x4L) != 0) {
            status710 = TextUtils.equals(modelStatus, "710");
            if ((dirtyFlags & 0x3L) != 0) {
                if (status710) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
            if ((dirtyFlags & 0x4L) != 0) {
                if (status710) {
                    dirtyFlags |= 0x80000000000L;
                } else {
                    dirtyFlags |= 0x40000000000L;
                }
            }
        }

        int dividerVisibility;
        int statusDescVisibility;
        int statusDescAltVisibility;
        if ((dirtyFlags & 0x3L) != 0) {
            if (status750Or770) {
                showDivider = true;
            }
            if (status280Or710) {
                showStatusDesc = true;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (showDivider) {
                    dirtyFlags |= 0x2000000000L;
                } else {
                    dirtyFlags |= 0x1000000000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (showStatusDesc) {
                    dirtyFlags |= 0x20L;
                    dirtyFlags |= 0x2000000L;
                } else {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x1000000L;
                }
            }
            dividerVisibility = showDivider ? View.VISIBLE : View.GONE;
            statusDescVisibility = showStatusDesc ? View.VISIBLE : View.GONE;
            statusDescAltVisibility = showStatusDesc ? View.GONE : View.VISIBLE;
        } else {
            dividerVisibility = 0;
            statusDescVisibility = 0;
            statusDescAltVisibility = 0;
        }

        boolean showExtra;
        // Each step below overwrites showExtra, and an unset gating bit forces it false, so the
        // order matters. Traced for an electronic record: "710" with "IsUseExtra" of "1" stays
        // true through every step. "300" becomes true at the 0x100000000 step. "280" is reset at
        // that step and made true at the 0x8000000 step. Any other code ends false.
        if ((dirtyFlags & 0x80000000000L) != 0) {
            if (model != null) {
                modelMap = model.getValues();
            }
            String modelIsUseExtra;
            if (modelMap != null) {
                modelIsUseExtra = modelMap.get("IsUseExtra");
            } else {
                modelIsUseExtra = null;
            }
            // Only the exact string "1" turns the extra charge on.
            showExtra = TextUtils.equals(modelIsUseExtra, "1");
        } else {
            showExtra = false;
        }
        if ((dirtyFlags & 0x4L) != 0) {
            if (!status710) {
                showExtra = false;
            }
        } else {
            showExtra = false;
        }
        if ((dirtyFlags & 0x100000000L) != 0) {
            if (status300) {
                showExtra = true;
            }
        } else {
            showExtra = false;
        }
        if ((dirtyFlags & 0x8000000L) != 0) {
            if (status280) {
                showExtra = true;
            }
        } else {
            showExtra = false;
        }

        int extraVisibility;
        if ((dirtyFlags & 0x3L) != 0) {
            // Non-electronic records never show the extra text or price, whatever the status.
            if (!isElectronic) {
                showExtra = false;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (showExtra) {
                    dirtyFlags |= 0x800000000000L;
                } else {
                    dirtyFlags |= 0x400000000000L;
                }
            }
            extraVisibility = showExtra ? View.VISIBLE : View.GONE;
        } else {
            extraVisibility = 0;
        }

        // Every view write happens here and only when 0x1 or 0x2 was pending. The two
        // status-description views get the same text, and exactly one of them is visible.
        if ((dirtyFlags & 0x3L) != 0) {
            this.viewRefundTip.setVisibility(statusTipVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvTradeMemo, modelTradeMemo);
            this.tvTradeMemo.setVisibility(tradeMemoVisibility);
            this.rlStatusName.setVisibility(statusNameVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStatusName, modelStatusName);
            this.viewDividerTop.setVisibility(statusNameVisibility);
            this.clPriceArea.setVisibility(statusNameVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvApplyTag, modelApplyTagCode);
            this.viewDividerMiddle.setVisibility(dividerVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvPriceRefund, modelPriceRefund);
            this.viewDividerBottom.setVisibility(refundVisibility);
            this.rlRefundArea.setVisibility(refundVisibility);
            this.viewDividerLeft.setVisibility(dividerVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvExtraStr, modelExtraStr);
            this.tvExtraStr.setVisibility(extraVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvExtraPrice, modelExtraPrice);
            this.tvExtraPrice.setVisibility(extraVisibility);
            this.rlApplyDescription.setVisibility(applyDescriptionVisibility);
            this.tvApplyResultTag.setVisibility(applyResultVisibility);
            this.tvTradeMemoTag.setVisibility(tradeMemoVisibility);
            this.tvApplyDescription.setGravity(applyDescriptionGravity);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvApplyDescription, modelApplyDescription);
            this.tvApplyDescription.setVisibility(applyDescriptionVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvApplyResult, modelApplyResult);
            this.tvApplyResult.setVisibility(applyResultVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvOrderCode, modelOrderCode);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvPayWay, modelPayWay);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvPrice, modelPriceText);
            this.llPayWay.setVisibility(electronicVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvCouponPrice, modelCouponPrice);
            this.tvCouponPrice.setVisibility(electronicVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvEndTime, modelEndText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvApplyEnd, modelApplyEnd);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStartTime, modelStartText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvApplyStart, modelApplyStart);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvApplySubmit, modelApplySubmit);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStatusDesc, modelStatusNameText);
            this.tvStatusDesc.setVisibility(statusDescVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStatusDescAlt, modelStatusNameText);
            this.tvStatusDescAlt.setVisibility(statusDescAltVisibility);
        }
    }
}
