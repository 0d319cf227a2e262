/*
 * Binds a list of ApplyDealItem records into RecyclerView rows inflated from item_apply_deal.
 * onCreateViewHolder and onBindViewHolder only forward to inflateHolder and bindHolder, which cast
 * the generic holder to ApplyDealHolder. The context captured during inflation is later used in
 * binding to look up status colours, so binding relies on a holder having been created first,
 * which RecyclerView ensures.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.ApplyDealItem;

import java.util.List;

public class ApplyDealAdapter extends RecyclerView.Adapter {
    private List<ApplyDealItem> items;
    private Context context;

    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById calls.
     */
    public class ApplyDealHolder extends RecyclerView.ViewHolder {
        public TextView title, status, time;
        private LinearLayout layout;
        private View line;

        public ApplyDealHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout_apply_deal);
            title = itemView.findViewById(R.id.tv_title);
            status = itemView.findViewById(R.id.tv_status);
            time = itemView.findViewById(R.id.tv_time_station);
            line = itemView.findViewById(R.id.view_line);
        }
    }

    public ApplyDealAdapter(List<ApplyDealItem> items) {

        this.items = items;
    }

    public ApplyDealHolder inflateHolder(ViewGroup parent, int viewType) {
        // Kept for bindHolder, which resolves the status colours through it.
        context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the XML layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apply_deal, parent, false);

        return new ApplyDealHolder(view);
    }

    public void bindHolder(final ApplyDealHolder holder, int position) {
        final ApplyDealItem item = items.get(position);
        // only the last item shows the bottom line
        if (position == items.size() - 1) holder.line.setVisibility(View.VISIBLE);
        else holder.line.setVisibility(View.GONE);
        holder.title.setText(item.getTitle());
        // Concatenating with an empty string turns the numeric status into text, so the row shows
        // the raw code, such as 0 or 1.
        holder.status.setText(item.getStatus() + "");
        holder.time.setText(item.getTime() + " " + item.getStation());

        // Status 0 and 1 each get their own colour; every other value, negatives included, falls
        // through to the third colour.
        switch (item.getStatus()) {
            case 0:
                holder.status.setTextColor(context.getResources().getColor(R.color.apply_deal_statue1));
                break;
            case 1:
                holder.status.setTextColor(context.getResources().getColor(R.color.apply_deal_statue2));
                break;
            default:
                holder.status.setTextColor(context.getResources().getColor(R.color.apply_deal_statue3));
                break;
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ApplyDealHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
