/*
 * Lists payment methods from LabeledEntry objects. Each entry's value chooses the name and logo
 * for ALIPAY, SUNING or WECHAT, and its count decides whether a "more" label or a default mark
 * appears. Clicks pass the row position on to an optional listener.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.LabeledEntry;

import java.util.List;

public class PaymentManagementAdapter extends RecyclerView.Adapter{
    private List<LabeledEntry> cards;
    private Context context;
    private OnPaymentClickListener listener;

    public PaymentManagementAdapter(List<LabeledEntry> cards) {
        this.cards = cards;
    }

    public void setOnPaymentClickListener(OnPaymentClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    public PaymentHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_payment_management, parent, false);
        return new PaymentHolder(view);
    }

    public void bindHolder(@NonNull PaymentHolder holder, int position) {
        LabeledEntry entry = cards.get(position);
        String value = entry.getValue();
        // A value other than these three sets neither name nor logo, so the holder keeps whatever
        // an earlier bind put there.
        if (value.equals("ALIPAY")) {
            holder.name.setText("支付宝免密支付");
            holder.logo.setImageResource(R.mipmap.icon_inter_alipay);
        } else if (value.equals("SUNING")) {
            holder.name.setText("苏宁支付");
            holder.logo.setImageResource(R.mipmap.icon_inter_suning);
        } else if (value.equals("WECHAT")) {
            holder.name.setText("微信免密支付");
            holder.logo.setImageResource(R.mipmap.icon_inter_wechat);
        }
        int count = (cards.get(position)).getCount();
        // Only the first row can show the default mark. Position 0 with count 1 shows the mark and
        // hides "more"; position 0 with count 2 shows "more" and hides the mark; any later row
        // hides the mark and shows "more" unless its count is 1.
        if (position == 0) {
            holder.more.setVisibility(count == 1 ? View.GONE : View.VISIBLE);
            holder.defaultMark.setVisibility(count == 1 ? View.VISIBLE : View.GONE);
        } else {
            holder.more.setVisibility(count == 1 ? View.GONE : View.VISIBLE);
            holder.defaultMark.setVisibility(View.GONE);
        }
        // The position is captured at bind time, so the listener gets the position this holder had
        // when it was last bound.
        holder.card.setOnClickListener((v) ->
                onItemClick(position, v) );
    }

    private void onItemClick(int position, View v) {
        // Without a listener the click is ignored.
        if(listener != null ) {
            listener.onClick(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder( (PaymentHolder) holder, position );
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Receives the position of the clicked card in the adapter's list.
     */
    public interface OnPaymentClickListener {
        void onClick(int position);
    }

    public class PaymentHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public TextView name;
        public TextView more;
        public ImageView defaultMark;
        public ConstraintLayout card;

        public PaymentHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.iv_inter_logo);
            name = itemView.findViewById(R.id.tv_inter_name);
            more = itemView.findViewById(R.id.tv_inter_more);
            defaultMark = itemView.findViewById(R.id.iv_inter_default);
            card = itemView.findViewById(R.id.cl_card);
        }
    }
}
