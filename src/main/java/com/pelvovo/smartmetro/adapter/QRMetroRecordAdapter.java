/*
 * Shows ride orders in a RecyclerView, each row with its stations, time and price, and opens a
 * detail screen by class name on a tap. The channel and electronic flag given at construction are
 * the same for every row. They travel to the detail screen together with the order's raw JSON.
 */
package com.pelvovo.smartmetro.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.QrRecordItem;

import java.util.List;

/**
 * The ride orders of one channel; a tap opens the order's detail.
 */
public class QRMetroRecordAdapter extends RecyclerView.Adapter<QRMetroRecordAdapter.Holder> {
    private final List<QrRecordItem> records;
    private final int channel;
    private final boolean electronic;

    public QRMetroRecordAdapter(List<QrRecordItem> records, int channel, boolean electronic) {
        this.records = records;
        this.channel = channel;
        this.electronic = electronic;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_metro_record, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final QrRecordItem item = records.get(position);
        holder.stations.setText(item.getFrom() + " - " + item.getTo());
        holder.time.setText(item.getTime());
        // The price is the currency string resource followed by the price exactly as given, with
        // no number formatting.
        holder.price.setText(holder.itemView.getContext().getString(R.string.rmb) + item.getPrice());
        holder.itemView.setOnClickListener(v -> {
            // Started for a result with request code 426, so the row's context must be an Activity
            // or the cast throws. The detail screen's answer goes to that activity's
            // onActivityResult.
            Intent intent = new Intent().setClassName(v.getContext(), "com.pelvovo.smartmetro.activity.qrmetro.QrMetroRecordDetailActivity")
                    .putExtra("json", item.getJson()).putExtra("channel", channel).putExtra("isElectronic", electronic);
            ((Activity) v.getContext()).startActivityForResult(intent, 426);
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Caches the three text views so that binding does not search the row again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView stations, time, price;

        Holder(View view) {
            super(view);
            stations = view.findViewById(R.id.tv_record_stations);
            time = view.findViewById(R.id.tv_record_time);
            price = view.findViewById(R.id.tv_record_price);
        }
    }
}
