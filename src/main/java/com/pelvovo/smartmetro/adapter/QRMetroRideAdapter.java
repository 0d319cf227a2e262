/*
 * Binds gate passages to RecyclerView rows in the order of the given list, showing a type label,
 * the station title and the time.
 */
package com.pelvovo.smartmetro.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.RideItem;

import java.util.List;

/**
 * Gate passages of QR rides, newest first as given: entry (type 7) or exit, station, time.
 */
public class QRMetroRideAdapter extends RecyclerView.Adapter<QRMetroRideAdapter.Holder> {
    private List<RideItem> rides;

    /**
     * Keeps the caller's list, so after changing it the caller must notify the adapter.
     */
    public QRMetroRideAdapter(List<RideItem> rides) {
        this.rides = rides;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_metro_ride, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RideItem ride = rides.get(position);
        // Type 7 is labelled as an entry, and any other type value is labelled as an exit.
        holder.type.setText(ride.getType() == 7 ? "进站" : "出站");
        holder.station.setText(ride.getTitle());
        holder.time.setText(ride.getTime());
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }

    /**
     * Views are looked up once per holder and reused for each passage bound to it.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView type, station, time;

        Holder(View itemView) {
            super(itemView);
            type = itemView.findViewById(R.id.tv_ride_type);
            station = itemView.findViewById(R.id.tv_ride_station);
            time = itemView.findViewById(R.id.tv_ride_time);
        }
    }
}
