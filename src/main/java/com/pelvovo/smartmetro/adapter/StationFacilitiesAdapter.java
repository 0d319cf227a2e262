/*
 * Lists a station's facilities, one row per map holding "title", "text" and "type" entries. The
 * type number picks a drawable named ic_facilities_<type>, and ic_facilities_0 is used when no
 * such drawable exists. The context used for that lookup is captured when a holder is created.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.ResourceLookup;

import java.util.ArrayList;
import java.util.HashMap;

public class StationFacilitiesAdapter extends RecyclerView.Adapter {

    private ArrayList<HashMap<String, Object>> facilities;
    private Context context;

    public StationFacilitiesAdapter(ArrayList<HashMap<String, Object>> facilities) {
        this.facilities = facilities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFacilityHolder(parent, viewType);
    }

    public ViewHolder createFacilityHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station_detail_facilities, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFacility((ViewHolder) holder, position);
    }

    public void bindFacility(ViewHolder holder, int position) {
        // A missing "title", "text" or "type" entry throws NullPointerException at its toString
        // call, and a "type" that is not an integer throws NumberFormatException.
        final HashMap<String, Object> details = facilities.get(position);
        String title = details.get("title").toString();
        holder.title.setText(title);
        String text = details.get("text").toString();
        holder.text.setText(text);
        int type = Integer.parseInt(details.get("type").toString());

        Drawable facilityIcon = getFacilityIcon(type);
        // The icon is set as the image view's background, not its image source.
        holder.image.setBackground(facilityIcon);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * 获取设备Icon
     *
     * @param type 车站设备类型
     * @return Drawable
     */
    public Drawable getFacilityIcon(int type) {
        // Type 3 looks up "ic_facilities_3", and a result of 0 means no such drawable, so the
        // fallback is used. The context comes from createFacilityHolder, so a holder must already
        // have been created.
        int ic = ResourceLookup.getDrawableId(context, "ic_facilities_" + type);
        if (ic == 0)
            ic = ResourceLookup.getDrawableId(context, "ic_facilities_0");
        return context.getResources().getDrawable(ic);
    }

    @Override
    public int getItemCount() {
        return facilities.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        public TextView title;
        public TextView text;
        public ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            text = (TextView) itemView.findViewById(R.id.text1);
            image = (ImageView) itemView.findViewById(R.id.image);
            container = (LinearLayout) itemView.findViewById(R.id.ll);
        }
    }
}
