/*
 * Fills a ticket screen from the string map of a StringMapHolder. The constructor finds 19 views.
 * executeBindings reads values by key and uses Util.getTicketTitleShow to decide whether the title
 * bar or the detail block is shown. It also formats price, total and quantity. Price values are
 * divided by 100 before formatting, and empty values show "--". A dirty-flag word guarded by this
 * object's lock drives each pass. Bits 1 and 2 request a refresh, and higher bits record which
 * branch each condition took, so later steps build only the strings they need. No observed fields
 * are registered, so changes inside the holder do not start a rebind from here.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.customview.TextInputCodeView;
import com.pelvovo.smartmetro.model2.StringMapHolder;

import java.util.HashMap;

public class TicketQrBindingImpl extends TicketQrBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 10–18 are found by view id. mapBindings locates slots 0–9 through view tags.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts with every bit set. The constructor's markDirty replaces this with 2 before the first
     * pass.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final FrameLayout flRoot;
    @NonNull
    private final View viewTicketTitleLine;
    @NonNull
    private final RelativeLayout rlTicketTitleArea;
    @NonNull
    private final TextView tvTicketTitle;
    @NonNull
    private final RelativeLayout rlTicketDetail;
    @NonNull
    private final TextView tvPrice;
    @NonNull
    private final TextView tvTotalPrice;
    @NonNull
    private final TextView tvQuantity;

    static {
        // Each slot index must be unique and below 19, the array size passed to mapBindings.
        sViewsWithIds.put(2131296650, 10);
        sViewsWithIds.put(R.id.tv_ticket_name, 11);
        sViewsWithIds.put(R.id.rl_qr_code_main, 12);
        sViewsWithIds.put(R.id.tv_input_code, 13);
        sViewsWithIds.put(2131296606, 14);
        sViewsWithIds.put(R.id.rl_qrcode_ticket_station_name, 15);
        sViewsWithIds.put(com.ucitychina.iafc.intercon.R.id.progress, 16);
        sViewsWithIds.put(R.id.layout_empty, 17);
        sViewsWithIds.put(R.id.ll_ticket, 18);
    }

    public TicketQrBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }

    private TicketQrBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 0 reserves no observed local fields. Slot 14 becomes imageView, slot 16
        // becomes llProgress, and slots 5 and 6 become the start and end station texts.
        super(bindingComponent, root, 0, (ImageView) bindings[14], (LinearLayout) bindings[17], (View) bindings[10], (LinearLayout) bindings[18], (LinearLayout) bindings[16], (RelativeLayout) bindings[12], (RelativeLayout) bindings[15], (TextInputCodeView) bindings[13], (TextView) bindings[11], (TextView) bindings[6], (TextView) bindings[5]);
        this.flRoot = (FrameLayout) bindings[0];
        this.flRoot.setTag(null);
        this.viewTicketTitleLine = (View) bindings[1];
        this.viewTicketTitleLine.setTag(null);
        this.rlTicketTitleArea = (RelativeLayout) bindings[2];
        this.rlTicketTitleArea.setTag(null);
        this.tvTicketTitle = (TextView) bindings[3];
        this.tvTicketTitle.setTag(null);
        this.rlTicketDetail = (RelativeLayout) bindings[4];
        this.rlTicketDetail.setTag(null);
        this.tvPrice = (TextView) bindings[7];
        this.tvPrice.setTag(null);
        this.tvTotalPrice = (TextView) bindings[8];
        this.tvTotalPrice.setTag(null);
        this.tvQuantity = (TextView) bindings[9];
        this.tvQuantity.setTag(null);
        // tvStationEnd and tvStationStart are in tagged slots 6 and 5, so their tags are cleared
        // like those of the private views above.
        this.tvStationEnd.setTag(null);
        this.tvStationStart.setTag(null);
        setRootTag(root);
        markDirty();
    }

    /**
     * Overwrites any pending bits with 2, which still passes the (dirtyFlags & 3) test.
     * requestRebind runs outside the lock.
     */
    public void markDirty() {
        synchronized(this) {
            this.mDirtyFlags = 2;
        }

        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means a markDirty during this pass schedules another
        // pass rather than being lost.
        synchronized(this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }

        StringMapHolder ticketViewModel = this.mTicketViewModel;
        String ticketViewModelStationBegin = null;
        String ticketViewModelTicketTitle = null;
        String ticketViewModelPrice = null;
        String ticketViewModelPriceTotal = null;
        String ticketViewModelQuantity = null;
        String ticketViewModelStationEnd = null;
        boolean ticketViewModelPriceEmpty = false;
        boolean ticketViewModelPriceTotalEmpty = false;
        boolean ticketViewModelQuantityEmpty = false;
        int ticketViewModelTicketTitleRlTicketAreaAndroidVisibilityGone = 0;
        int ticketViewModelTicketTitleRlTicketTitleAreaAndroidVisibilityVisible = 0;
        int ticketViewModelTicketTitleViewTicketTitleLineAndroidVisibilityGone = 0;
        if ((dirtyFlags & 3) != 0) {
            // Stays null when the holder or its values are null. Every key then reads as null.
            HashMap<String,String> stringmapHolderViewModelValuesTicketViewModel = null;
            if (ticketViewModel != null) {
                stringmapHolderViewModelValuesTicketViewModel = ticketViewModel.getValues();
            }
            if (stringmapHolderViewModelValuesTicketViewModel != null) {
                ticketViewModelStationBegin = stringmapHolderViewModelValuesTicketViewModel.get("StationBegin");
                ticketViewModelTicketTitle = stringmapHolderViewModelValuesTicketViewModel.get("ticketTitle");
                ticketViewModelPrice = stringmapHolderViewModelValuesTicketViewModel.get("Price");
                ticketViewModelPriceTotal = stringmapHolderViewModelValuesTicketViewModel.get("PriceTotal");
                ticketViewModelQuantity = stringmapHolderViewModelValuesTicketViewModel.get("Quantity");
                ticketViewModelStationEnd = stringmapHolderViewModelValuesTicketViewModel.get("StationEnd");
            }

            // Called even when the map is null. When the result is true, rlTicketDetail and the
            // title line are shown and rlTicketTitleArea is hidden. When it is false, the reverse
            // happens.
            boolean ticketTitleShowTicketViewModel = Util.getTicketTitleShow(stringmapHolderViewModelValuesTicketViewModel);
            // Always true inside this block. Bits 512 and 256 only record the title decision.
            if ((dirtyFlags & 3) != 0) {
                if (ticketTitleShowTicketViewModel) {
                    dirtyFlags |= 512;
                } else {
                    dirtyFlags |= 256;
                }
            }

            // TextUtils.isEmpty counts both null and "" as empty, so a missing key behaves like an
            // empty one.
            ticketViewModelPriceEmpty = TextUtils.isEmpty(ticketViewModelPrice);
            ticketViewModelPriceTotalEmpty = TextUtils.isEmpty(ticketViewModelPriceTotal);
            ticketViewModelQuantityEmpty = TextUtils.isEmpty(ticketViewModelQuantity);
            ticketViewModelTicketTitleRlTicketAreaAndroidVisibilityGone = ticketTitleShowTicketViewModel?0:8;
            // Inverted compared with the other two: the title area is gone (8) when
            // getTicketTitleShow returns true.
            ticketViewModelTicketTitleRlTicketTitleAreaAndroidVisibilityVisible = ticketTitleShowTicketViewModel?8:0;
            ticketViewModelTicketTitleViewTicketTitleLineAndroidVisibilityGone = ticketTitleShowTicketViewModel?0:8;
            // Bit 1024 marks a non-empty Price and bit 2048 an empty one. Bits 4 and 8 do the same
            // for PriceTotal, and bits 16 and 32 for Quantity. These bits gate the formatting
            // steps below.
            if ((dirtyFlags & 3) != 0) {
                if (ticketViewModelPriceEmpty) {
                    dirtyFlags |= 2048;
                } else {
                    dirtyFlags |= 1024;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (ticketViewModelPriceTotalEmpty) {
                    dirtyFlags |= 8;
                } else {
                    dirtyFlags |= 4;
                }
            }

            if ((dirtyFlags & 3) != 0) {
                if (ticketViewModelQuantityEmpty) {
                    dirtyFlags |= 32;
                } else {
                    dirtyFlags |= 16;
                }
            }

            // Bits 128 and 64 record the negated title decision.
            if ((dirtyFlags & 3) != 0) {
                if (!ticketTitleShowTicketViewModel) {
                    dirtyFlags |= 128;
                } else {
                    dirtyFlags |= 64;
                }
            }
        }

        // Each of these stays null when its gating bit is clear. The "--" choice below then
        // replaces that null.
        String quantityStringOfQuantity = null;
        String priceTotalStringOfPriceTotleV = null;
        String priceStringOfPriceV = null;
        String ticketViewModelPriceTotalPriceTotleV = null;
        String ticketViewModelPricePriceV = null;
        String ticketViewModelQuantityAndroidStringZhang = null;
        // the formatted texts are only built for values that are present; empty ones show "--"
        if ((dirtyFlags & 16) != 0) {
            // The raw Quantity text is followed by the zhang string, with no parsing, so text that
            // is not a number is shown as it is.
            ticketViewModelQuantityAndroidStringZhang = ticketViewModelQuantity + tvQuantity.getResources().getString(R.string.zhang);
        }

        if ((dirtyFlags & 4) != 0) {
            // Reached only for a non-empty PriceTotal. Integer.parseInt throws
            // NumberFormatException on text that is not an integer. The stored value is divided by
            // 100.0 before Util.toFixed(…, 2); for example "1550" gives 15.50, followed by
            // the yuan string.
            priceTotalStringOfPriceTotleV = Util.toFixed(Integer.parseInt(ticketViewModelPriceTotal) / 100.0, 2) + tvTotalPrice.getResources().getString(R.string.yuan);
        }

        // Runs only for a non-empty Price and follows the same rule as PriceTotal. For example,
        // "250" becomes 2.5 before Util.toFixed with two digits. Text that is not an integer makes
        // parseInt throw NumberFormatException.
        if ((dirtyFlags & 1024) != 0) {
            priceStringOfPriceV = Util.toFixed(Integer.parseInt(ticketViewModelPrice) / 100.0, 2) + tvPrice.getResources().getString(R.string.yuan);
        }

        if ((dirtyFlags & 3) != 0) {
            // An empty value shows "--", and any other value shows its formatted text. For
            // example, an empty Quantity gives "--" without ever building the zhang text.
            ticketViewModelPriceTotalPriceTotleV = (ticketViewModelPriceTotalEmpty)?"--":priceTotalStringOfPriceTotleV;
            ticketViewModelPricePriceV = (ticketViewModelPriceEmpty)?"--":priceStringOfPriceV;
            quantityStringOfQuantity = (ticketViewModelQuantityEmpty)?"--":ticketViewModelQuantityAndroidStringZhang;
        }

        // All view writes happen in one block. tvTicketTitle gets the raw ticketTitle even when
        // its area is hidden.
        if ((dirtyFlags & 3) != 0) {
            this.viewTicketTitleLine.setVisibility(ticketViewModelTicketTitleViewTicketTitleLineAndroidVisibilityGone);
            this.rlTicketTitleArea.setVisibility(ticketViewModelTicketTitleRlTicketTitleAreaAndroidVisibilityVisible);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvTicketTitle, ticketViewModelTicketTitle);
            this.rlTicketDetail.setVisibility(ticketViewModelTicketTitleRlTicketAreaAndroidVisibilityGone);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvPrice, ticketViewModelPricePriceV);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvTotalPrice, ticketViewModelPriceTotalPriceTotleV);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvQuantity, quantityStringOfQuantity);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStationEnd, ticketViewModelStationEnd);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.tvStationStart, ticketViewModelStationBegin);
        }
    }

    /**
     * No local fields are observed, so there is nothing to handle here and no change asks for a
     * rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int fieldId) {
        return false;
    }
}
