/*
 * Shows refund requests as timeline rows, one RefundItem per row. Each row always shows a
 * submission step with the creation time. Depending on the status code, it may also show a current
 * step with the status text and, for status 30, the amount. Connector lines are shown or hidden by
 * row position so the timeline starts at the first row and ends at the last. The context is
 * captured when a holder is created and later used to read the currency string.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.RefundItem;
import com.pelvovo.smartmetro.util.RefundStatusText;

import java.text.DecimalFormat;
import java.util.List;

public class RefundAdapter extends RecyclerView.Adapter {

    private List<RefundItem> refundItems;
    private Context context;

    public RefundAdapter(List<RefundItem> refundItems) {
        this.refundItems = refundItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRefundHolder(parent, viewType);
    }

    public RefundHolder createRefundHolder(ViewGroup parent, int viewType) {
        // Stored for bindRefundHolder, which needs it for the currency string in the status-30
        // case.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_refund, parent, false);
        RefundHolder viewHolder = new RefundHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRefundHolder((RefundHolder) holder, position);
    }

    public void bindRefundHolder(RefundHolder holder, int position) {

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        RefundItem refundItem = refundItems.get(position);

        // The top connector shows only on the first row; size > 0 always holds once position 0 is
        // being bound.
        if (position == 0 && refundItems.size() > 0) {
            holder.lineTop.setVisibility(View.VISIBLE);
        } else {
            holder.lineTop.setVisibility(View.GONE);
        }

        // On the last row the second bottom line is hidden, and the first is hidden too when the
        // status is 10, the status whose row shows no current step. Every other row shows both
        // lines.
        if (position == refundItems.size() - 1) {
            if (refundItem.getStatus() == 10) {
                holder.line1Bottom.setVisibility(View.GONE);
                holder.line2Bottom.setVisibility(View.GONE);
            } else {
                holder.line1Bottom.setVisibility(View.VISIBLE);
                holder.line2Bottom.setVisibility(View.GONE);
            }
        } else {
            holder.line1Bottom.setVisibility(View.VISIBLE);
            holder.line2Bottom.setVisibility(View.VISIBLE);
        }

        // The submission label is a fixed string, so every row shows the same first step text.
        holder.submitStatusText.setText("申诉提交");
        holder.createTimeText.setText(refundItem.getCreateTime());
        holder.currentTimeText.setText(refundItem.getCurrentTime());
        // Only statuses 10, 20, 30 and 40 change the current-step views; any other status leaves
        // them as they were.
        switch (refundItem.getStatus()) {
            case 10:
                holder.currentLayout.setVisibility(View.GONE);
                break;
            case 20:
                holder.currentTimeText.setVisibility(View.GONE);
                holder.currentStatusText.setText(RefundStatusText.getStatusText(refundItem.getStatus()));
                holder.currentLayout.setVisibility(View.VISIBLE);
                break;
            case 30:
                holder.currentTimeText.setVisibility(View.VISIBLE);
                // The amount is read by Double.valueOf and divided by 100, then formatted with two
                // decimals: an amount of 1250 gives "12.50" after the currency string.
                holder.currentStatusText.setText(RefundStatusText.getStatusText(refundItem.getStatus()) + " " + context.getString(R.string.rmb) + decimalFormat.format(Double.valueOf(refundItem.getAmount()) / 100));
                holder.currentLayout.setVisibility(View.VISIBLE);
                break;
            case 40:
                holder.currentTimeText.setVisibility(View.VISIBLE);
                holder.currentStatusText.setText(RefundStatusText.getStatusText(refundItem.getStatus()));
                holder.currentLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return refundItems.size();
    }

    public class RefundHolder extends RecyclerView.ViewHolder {

        public TextView createTimeText;
        public TextView submitStatusText;
        public TextView currentStatusText;
        public TextView currentTimeText;

        /**
         * Status 10 hides this whole current-step section, and the other handled statuses show it.
         */
        private RelativeLayout currentLayout;
        private View lineTop;
        private View line1Bottom;
        private View line2Bottom;


        public RefundHolder(View itemView) {
            super(itemView);
            lineTop = itemView.findViewById(R.id.view_line_top);
            createTimeText = (TextView) itemView.findViewById(R.id.tv_create_time);
            submitStatusText = (TextView) itemView.findViewById(R.id.tv_submit_status);
            line1Bottom = itemView.findViewById(R.id.view_line1_bottom);
            currentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_cur);
            currentStatusText = (TextView) itemView.findViewById(R.id.tv_cur_status);
            currentTimeText = (TextView) itemView.findViewById(R.id.tv_cur_time);
            line2Bottom = itemView.findViewById(R.id.view_line2_bottom);
        }
    }
}
