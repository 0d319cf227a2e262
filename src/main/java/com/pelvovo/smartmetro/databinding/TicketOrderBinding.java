/*
 * Fills a ticket order detail screen from the string map of a StringMapHolder model. Eight values
 * are read by key and empty ones are shown as "--"; the two price values are parsed as integers,
 * divided by 100 and joined with a resource string, and the "Status" value decides which labels
 * and info sections are visible. The public constructor gathers 30 views with mapBindings; the
 * private one passes 26 to TicketDetailBindingBase, keeps four status labels and forces a first
 * pass. executeBindings takes and clears the dirty flags, records per-value branch bits in a local
 * copy, computes only the texts those bits select, and writes all views when either low bit was
 * dirty.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.model2.StringMapHolder;

import java.util.HashMap;

public class TicketOrderBinding extends TicketDetailBindingBase {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views located by id take slots 16 to 29, after the sixteen tagged slots 0 to 15; every slot
     * from 0 to 29 is cast exactly once below.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 16);
        sViewsWithIds.put(R.id.text1, 17);
        sViewsWithIds.put(R.id.layout1, 18);
        sViewsWithIds.put(R.id.text11, 19);
        sViewsWithIds.put(R.id.text21, 20);
        sViewsWithIds.put(R.id.text31, 21);
        sViewsWithIds.put(R.id.divider, 22);
        sViewsWithIds.put(R.id.text41, 23);
        sViewsWithIds.put(R.id.text51, 24);
        sViewsWithIds.put(R.id.text61, 25);
        sViewsWithIds.put(R.id.text71, 26);
        sViewsWithIds.put(R.id.divider2, 27);
        sViewsWithIds.put(R.id.divider3, 28);
        sViewsWithIds.put(R.id.rl_bottom_buy, 29);
    }
    // views
    @NonNull
    private final TextView amountText;
    @NonNull
    private final TextView countText;
    @NonNull
    private final TextView priceText;
    @NonNull
    private final TextView timeText;

    public TicketOrderBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds));
    }
    private TicketOrderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments must follow the base constructor's parameter order; a swapped slot casts the
        // wrong view and can throw ClassCastException during construction.
        super(bindingComponent, root, 0
            , (View) bindings[22]
            , (View) bindings[27]
            , (View) bindings[28]
            , (LinearLayout) bindings[18]
            , (RelativeLayout) bindings[29]
            , (ConstraintLayout) bindings[0]
            , (TextView) bindings[17]
            , (TextView) bindings[19]
            , (TextView) bindings[6]
            , (TextView) bindings[1]
            , (TextView) bindings[20]
            , (TextView) bindings[7]
            , (TextView) bindings[21]
            , (TextView) bindings[8]
            , (TextView) bindings[23]
            , (TextView) bindings[9]
            , (TextView) bindings[24]
            , (TextView) bindings[10]
            , (TextView) bindings[25]
            , (TextView) bindings[11]
            , (TextView) bindings[26]
            , (TextView) bindings[12]
            , (TextView) bindings[13]
            , (Toolbar) bindings[16]
            , (Button) bindings[15]
            , (Button) bindings[14]
            );
        // Tags are cleared on the root, on the four status labels kept here and on the base-class
        // views this binding writes; setRootTag then links the root to this binding.
        this.clRoot.setTag(null);
        this.amountText = (TextView) bindings[2];
        this.amountText.setTag(null);
        this.countText = (TextView) bindings[3];
        this.countText.setTag(null);
        this.priceText = (TextView) bindings[4];
        this.priceText.setTag(null);
        this.timeText = (TextView) bindings[5];
        this.timeText.setTag(null);
        this.tvTimeCreate.setTag(null);
        this.tvPriceTotal.setTag(null);
        this.tvOrderCode.setTag(null);
        this.tvChannelPay.setTag(null);
        this.tvTicketName.setTag(null);
        this.tvPrice.setTag(null);
        this.tvQuantity.setTag(null);
        this.tvChangeCount.setTag(null);
        this.llTicketInfo.setTag(null);
        this.llChangeInfo.setTag(null);
        this.llCancelInfo.setTag(null);
        setRootTag(root);
        // The first pass runs with no model: every value is then null, so all eight texts show
        // "--", the four status labels and the ticket and cancel sections are GONE, and only the
        // change section is VISIBLE.
        forceRebind();
    }

    /**
     * Overwrites the flags with 0x2; dirtyFlags is private, so this class only ever stores all
     * ones at first, 0x2 here and 0 after each pass.
     */
    public void forceRebind() {
        synchronized(this) {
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
        // Only the two low bits mean the views need writing; higher bits are added to the local
        // copy below to record branch choices.
        long modelDirty = dirtyNotifyBit & 0x3L;
        String modelValuesPriceTotal = null;
        String modelValuesQuantity = null;
        String modelValuesChannelPay = null;
        String modelValuesOrderCode = null;
        String modelValuesPrice = null;
        String modelValuesStatus = null;
        String modelValuesTimeCreate = null;
        String modelValuesChangeCount = null;
        HashMap<String, String> modelValues = null;
        boolean priceTotalEmpty = false;
        boolean quantityEmpty = false;
        boolean channelPayEmpty = false;
        boolean orderCodeEmpty = false;
        boolean priceEmpty = false;
        boolean timeCreateEmpty = false;
        boolean changeCountEmpty = false;
        boolean status750 = false;
        int modelShow290 = 0;
        int modelShow550 = 0;
        int modelShow999 = 0;
        int modelNotShow290 = 0;

        if (modelDirty != 0) {
                if (model != null) {
                    // read model.values
                    modelValues = model.getValues();
                }
                // All eight keys are read from one map; with no model or no map every value stays
                // null.
                if (modelValues != null) {
                    modelValuesPriceTotal = modelValues.get("PriceTotal");
                    modelValuesQuantity = modelValues.get("Quantity");
                    modelValuesChannelPay = modelValues.get("ChannelPay");
                    modelValuesOrderCode = modelValues.get("OrderCode");
                    modelValuesPrice = modelValues.get("Price");
                    modelValuesStatus = modelValues.get("Status");
                    modelValuesTimeCreate = modelValues.get("TimeCreate");
                    modelValuesChangeCount = modelValues.get("ChangeCount");
                }
                // TextUtils.isEmpty is true for both null and "", so a missing key and an empty
                // value get the same "--" fallback later.
                priceTotalEmpty = TextUtils.isEmpty(modelValuesPriceTotal);
                quantityEmpty = TextUtils.isEmpty(modelValuesQuantity);
                channelPayEmpty = TextUtils.isEmpty(modelValuesChannelPay);
                orderCodeEmpty = TextUtils.isEmpty(modelValuesOrderCode);
                priceEmpty = TextUtils.isEmpty(modelValuesPrice);
                // These are exact string matches, so at most one of the four can be true and a
                // null status matches none; "700" is tested later, and only when needed.
                boolean status290 = TextUtils.equals(modelValuesStatus, "290");
                status750 = TextUtils.equals(modelValuesStatus, "750");
                boolean status550 = TextUtils.equals(modelValuesStatus, "550");
                boolean status999 = TextUtils.equals(modelValuesStatus, "999");
                timeCreateEmpty = TextUtils.isEmpty(modelValuesTimeCreate);
                changeCountEmpty = TextUtils.isEmpty(modelValuesChangeCount);
            // the flag bits below decide which of the derived texts are computed further down
            if((dirtyNotifyBit & 0x3L) != 0) {
                // Each test adds either an empty bit or a present bit. The ones read later are
                // 0x1000000 for PriceTotal, 0x40 for Quantity, 0x40000 and 0x1000 for Price,
                // 0x400000 for ChangeCount and 0x100000 for a status other than "750"; they gate
                // the parsing and formatting further down.
                if(priceTotalEmpty) {
                        dirtyNotifyBit |= 0x2000000L;
                }
                else {
                        dirtyNotifyBit |= 0x1000000L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(quantityEmpty) {
                        dirtyNotifyBit |= 0x80L;
                }
                else {
                        dirtyNotifyBit |= 0x40L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(channelPayEmpty) {
                        dirtyNotifyBit |= 0x20000000L;
                }
                else {
                        dirtyNotifyBit |= 0x10000000L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(orderCodeEmpty) {
                        dirtyNotifyBit |= 0x8L;
                }
                else {
                        dirtyNotifyBit |= 0x4L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                // An empty Price sets neither 0x1000 nor 0x40000, so Integer.parseInt on it and
                // Util.getTicketTitle are both skipped.
                if(priceEmpty) {
                        dirtyNotifyBit |= 0x2000L;
                        dirtyNotifyBit |= 0x80000L;
                }
                else {
                        dirtyNotifyBit |= 0x1000L;
                        dirtyNotifyBit |= 0x40000L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(status290) {
                        dirtyNotifyBit |= 0x800L;
                }
                else {
                        dirtyNotifyBit |= 0x400L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(status750) {
                        dirtyNotifyBit |= 0x200000L;
                }
                else {
                        dirtyNotifyBit |= 0x100000L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(status550) {
                        dirtyNotifyBit |= 0x20L;
                }
                else {
                        dirtyNotifyBit |= 0x10L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(status999) {
                        dirtyNotifyBit |= 0x8000L;
                }
                else {
                        dirtyNotifyBit |= 0x4000L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(timeCreateEmpty) {
                        dirtyNotifyBit |= 0x20000L;
                }
                else {
                        dirtyNotifyBit |= 0x10000L;
                }
            }
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(changeCountEmpty) {
                        dirtyNotifyBit |= 0x800000L;
                }
                else {
                        dirtyNotifyBit |= 0x400000L;
                }
            }
            boolean notStatus290 = !status290;
            modelShow290 = status290 ? View.VISIBLE : View.GONE;
            modelShow550 = status550 ? View.VISIBLE : View.GONE;
            modelShow999 = status999 ? View.VISIBLE : View.GONE;
            if((dirtyNotifyBit & 0x3L) != 0) {
                if(notStatus290) {
                        dirtyNotifyBit |= 0x8000000L;
                }
                else {
                        dirtyNotifyBit |= 0x4000000L;
                }
            }
            modelNotShow290 = notStatus290 ? View.VISIBLE : View.GONE;
        }
        long bindingDirty = dirtyNotifyBit & 0x3L;
        String modelChannelPayText;
        if (bindingDirty != 0) {
            // An empty OrderCode or TimeCreate is replaced in place by "--", so the same variable
            // later carries either the value or the placeholder; when no low bit is dirty all
            // three are nulled, and the views are not written then.
            if (orderCodeEmpty) {
                modelValuesOrderCode = "--";
            }
            if (timeCreateEmpty) {
                modelValuesTimeCreate = "--";
            }
            modelChannelPayText = channelPayEmpty ? "--" : modelValuesChannelPay;
        } else {
            modelValuesTimeCreate = null;
            modelValuesOrderCode = null;
            modelChannelPayText = null;
        }
        String priceTotalWithRmb;
        // Runs only for a non-empty PriceTotal, which must be a decimal integer or parseInt throws
        // NumberFormatException; for "1250" this calls Util.toFixed(12.5, 2) and appends the
        // result after the R.string.rmb text.
        if ((dirtyNotifyBit & 0x1000000L) != 0) {
            String priceTotalFixed = Util.toFixed(Integer.parseInt(modelValuesPriceTotal) / 100.0, 2);
            priceTotalWithRmb = this.tvPriceTotal.getResources().getString(R.string.rmb) + priceTotalFixed;
        } else {
            priceTotalWithRmb = null;
        }
        // true when the status is "700" or "750"
        boolean status700Or750;
        // The 0x100000 bit means the status is not "750", so "700" is tested only then; a "750"
        // status is set true further down from status750, and any other status stays false.
        if ((dirtyNotifyBit & 0x100000L) != 0) {
            status700Or750 = TextUtils.equals(modelValuesStatus, "700");
        } else {
            status700Or750 = false;
        }
        // Price follows the same parse rule but puts the R.string.yuan text after the number; for
        // example "300" gives Util.toFixed(3.0, 2) followed by that text.
        String priceWithYuan = (dirtyNotifyBit & 0x40000L) != 0
                ? Util.toFixed(Integer.parseInt(modelValuesPrice) / 100.0, 2) + this.tvPrice.getResources().getString(R.string.yuan) : null;
        // Quantity and ChangeCount are shown as stored, without parsing, each followed by its own
        // resource string.
        String quantityWithZhang = (dirtyNotifyBit & 0x40L) != 0 ? modelValuesQuantity + this.tvQuantity.getResources().getString(R.string.zhang) : null;
        String changeCountWithCi = (dirtyNotifyBit & 0x400000L) != 0 ? modelValuesChangeCount + this.tvChangeCount.getResources().getString(R.string.ci) : null;
        // The ticket name comes from Util.getTicketTitle over the whole map but is gated by Price:
        // with an empty Price the name shows "--" whatever else the map holds.
        String ticketTitle = (dirtyNotifyBit & 0x1000L) != 0 ? Util.getTicketTitle(modelValues) : null;
        String quantityText;
        String ticketTitleText;
        String changeCountText;
        String priceTotalText;
        int modelShow700Or750;
        // Each text falls back to "--" when its source value is empty; otherwise the formatted
        // string built above is used.
        if (bindingDirty != 0) {
            quantityText = quantityEmpty ? "--" : quantityWithZhang;
            ticketTitleText = priceEmpty ? "--" : ticketTitle;
            if (priceEmpty) {
                priceWithYuan = "--";
            }
            if (status750) {
                status700Or750 = true;
            }
            changeCountText = changeCountEmpty ? "--" : changeCountWithCi;
            priceTotalText = priceTotalEmpty ? "--" : priceTotalWithRmb;
            if (bindingDirty != 0) {
                if (status700Or750) {
                        dirtyNotifyBit |= 0x200L;
                }
                else {
                        dirtyNotifyBit |= 0x100L;
                }
            }
            modelShow700Or750 = !status700Or750 ? View.GONE : View.VISIBLE;
        } else {
            // These nulls are never shown, because the views are only written when the low bits
            // were dirty.
            priceTotalText = null;
            quantityText = null;
            changeCountText = null;
            priceWithYuan = null;
            ticketTitleText = null;
            modelShow700Or750 = 0;
        }
        if ((dirtyNotifyBit & 0x3L) != 0) {

            // Status picks the labels: "290" shows amountText, "550" countText, "700" or "750"
            // priceText and "999" timeText, so at most one label is visible and a status such as
            // "100" shows none.
            this.amountText.setVisibility(modelShow290);
            this.countText.setVisibility(modelShow550);
            this.priceText.setVisibility(modelShow700Or750);
            this.timeText.setVisibility(modelShow999);
            TextViewBindingAdapter.setText(this.tvTimeCreate, modelValuesTimeCreate);
            TextViewBindingAdapter.setText(this.tvPriceTotal, priceTotalText);
            TextViewBindingAdapter.setText(this.tvOrderCode, modelValuesOrderCode);
            TextViewBindingAdapter.setText(this.tvChannelPay, modelChannelPayText);
            TextViewBindingAdapter.setText(this.tvTicketName, ticketTitleText);
            TextViewBindingAdapter.setText(this.tvPrice, priceWithYuan);
            TextViewBindingAdapter.setText(this.tvQuantity, quantityText);
            TextViewBindingAdapter.setText(this.tvChangeCount, changeCountText);
            // llChangeInfo takes the opposite visibility of llTicketInfo and llCancelInfo, so
            // status "290" shows the ticket and cancel sections and any other status shows only
            // the change section.
            this.llTicketInfo.setVisibility(modelShow290);
            this.llChangeInfo.setVisibility(modelNotShow290);
            this.llCancelInfo.setVisibility(modelShow290);
        }
    }
    // dirty flags of the pending bindings
    private  long dirtyFlags = 0xffffffffffffffffL;
}
