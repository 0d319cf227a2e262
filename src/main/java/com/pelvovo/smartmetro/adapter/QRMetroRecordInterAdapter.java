/*
 * Binds orders of rides in another city to RecyclerView rows. Each row shows the entry and exit
 * stations joined by an arrow, the time, and the price with the currency sign; rows have no click
 * action.
 */
package com.pelvovo.smartmetro.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.OrderRecord2;

import java.util.List;

/**
 * Orders of interconnected (other city) rides: entry and exit stations, time and price.
 */
public class QRMetroRecordInterAdapter extends RecyclerView.Adapter<QRMetroRecordInterAdapter.Holder> {
    private List<OrderRecord2> records;

    public QRMetroRecordInterAdapter(List<OrderRecord2> records, int channel) {
        this.records = records;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_metro_record_inter, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Each bind sets all three texts, so a recycled holder shows only the current order.
        OrderRecord2 record = records.get(position);
        holder.stations.setText(record.getFrom() + " → " + record.getTo());
        holder.time.setText(record.getTime());
        // The currency prefix is read through the view's context because the adapter holds no
        // context of its own.
        holder.price.setText(holder.price.getContext().getString(R.string.rmb) + record.getPrice());
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Keeps the row's three text views, found once when the holder is created.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView stations, time, price;

        Holder(View itemView) {
            super(itemView);
            stations = itemView.findViewById(R.id.tv_record_stations);
            time = itemView.findViewById(R.id.tv_record_time);
            price = itemView.findViewById(R.id.tv_record_price);
        }
    }
}
