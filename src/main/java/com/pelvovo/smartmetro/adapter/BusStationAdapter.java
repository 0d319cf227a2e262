/*
 * Shows bus stops from a list of string-keyed maps, one row per stop, using the
 * item_bus_station_line_none layout. Each map must hold BusStopName, and an optional type entry
 * selects styling: 0 only reveals the action label, while 1 restyles the row with a tag
 * background, a green bus icon, a moved icon and a highlighted name. Layout-manager callbacks
 * forward to inflateHolder and bindHolder, and the context captured at inflation is reused for
 * resources and dp conversion.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class BusStationAdapter extends RecyclerView.Adapter{
    private ArrayList<HashMap<String, Object>> stations;
    private Context context;

    public BusStationAdapter(ArrayList<HashMap<String, Object>> stations) {
        this.stations = stations;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public TextView action;
        public RelativeLayout container;

        public ViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.image);
            name = (TextView) v.findViewById(R.id.station_name);
            action = (TextView) v.findViewById(R.id.text_action);
            container = (RelativeLayout) v.findViewById(R.id.item_rl);

        }
    }

    public ViewHolder inflateHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bus_station_line_none, parent, false);

        return new ViewHolder(view);
    }

    public void bindHolder(final ViewHolder holder, int position) {
        final HashMap<String, Object> station = stations.get(position);
        // -1 marks a row without a type entry; the value is parsed from its string form, so it may
        // be stored as a number or a numeric string, and a non-numeric value throws
        // NumberFormatException.
        int type = -1;
        if (station.get("type") != null) {
            type = Integer.parseInt(station.get("type").toString());
        }

        // BusStopName is required: a missing key makes toString throw.
        holder.name.setText(station.get("BusStopName").toString());

        if (type == 0) {
            // Styled rows are excluded from recycling, because this method does not restore the
            // visibility, colours or layout params it changes; a reused holder would otherwise
            // carry that styling to a plain stop.
            holder.setIsRecyclable(false);
            holder.action.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            holder.setIsRecyclable(false);
            TextView action = holder.action;
            ImageView icon = holder.icon;
            TextView name = holder.name;
            action.setVisibility(View.VISIBLE);
            action.setBackground(context.getResources().getDrawable(R.drawable.bg_station_go_tag));
            action.setTextColor(context.getResources().getColor(R.color.stationStartTime));
            action.setText("前往");
            action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_station_line_bus_logo_green, 0, 0, 0);
            icon.setImageResource(R.drawable.ic_bus_station_go);
            // New WRAP_CONTENT params replace the icon's XML params, so any rules from the layout
            // file no longer apply; margins are given in dp and converted to pixels for the screen
            // density, for example 69.5 dp on the left.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Util.convertDpToPixel(69.5f,context), Util.convertDpToPixel(10f,context), Util.convertDpToPixel(8f,context), 0);
            icon.setLayoutParams(lp);

            // LinearLayout params are built for the name, with only a 12 dp left margin.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(Util.convertDpToPixel(12f,context), 0, 0, 0);
            name.setBackground(context.getResources().getDrawable(R.drawable.bg_bus_station_go));
            // Opaque white in ARGB form, drawn over the bg_bus_station_go background.
            name.setTextColor(0xffffffff);
            name.setLayoutParams(lp2);
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateHolder(parent, viewType);

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        bindHolder((ViewHolder) holder, position);

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return stations.size();
    }
}
