/*
 * Shows, for each group of bus lines near a station, the group title and one chip per bus line in
 * a FlexboxLayout. Tapping a chip opens a dialog listing that line's directions. Picking one
 * starts BusStationInformationActivity with the chosen direction map as "businfo" and the group
 * title as "stationName". The context is captured when a holder is created and is used by every
 * view, dialog and intent built afterwards.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.Util;
import com.pelvovo.smartmetro.activity.BusStationInformationActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StationItemBusAdapter extends RecyclerView.Adapter {

    private ArrayList<HashMap<String, Object>> busGroups;
    private Context context;

    /**
     * 站点信息适配器
     *
     * @param stationItems 公交路线信息
     */
    public StationItemBusAdapter(ArrayList<HashMap<String, Object>> stationItems) {
        this.busGroups = stationItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBusGroupHolder(parent, viewType);
    }

    public ViewHolder createBusGroupHolder(ViewGroup parent, int viewType) {
        // Stored for buildBusLine, which builds every chip, dialog and intent with this context.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station_detail_export_bus, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBusGroup((ViewHolder) holder, position);
    }

    public void bindBusGroup(ViewHolder holder, int position) {

        // Binding adds chips to the flexbox and never removes any. Keeping the holder out of the
        // recycled pool stops a row from being bound to another group on top of chips that are
        // already there.
        holder.setIsRecyclable(false);
        String title = busGroups.get(position).get("title").toString();
        holder.title.setText(title);
        // Each group map needs a "title" entry and a "buses" list of bus maps; a missing entry
        // throws NullPointerException.
        ArrayList<HashMap<String, Object>> buses = (ArrayList<HashMap<String, Object>>) busGroups.get(position).get("buses");
        for (int i = 0; i < buses.size(); i++) {
            // The group title is passed on as the station name carried by the intent.
            holder.busFlexBox.addView(buildBusLine(buses.get(i), title));
        }
    }

    /**
     * 创建公交线路控件
     *
     * @param busInfo     公交路线信息
     * @param stationName 公交路线名称
     * @return LinearLayout 控件
     */
    private LinearLayout buildBusLine(HashMap<String, Object> busInfo, final String stationName) {

        final String[] labels;
        final ArrayList<Map> busItems;
        // Each direction map in "Item" needs an "EndBusstop" entry. Its label is that value after
        // a fixed prefix.
        if (busInfo.get("Item") != null) {
            busItems = (ArrayList<Map>) busInfo.get("Item");
            labels = new String[busItems.size()];
            for (int i = 0; i < busItems.size(); i++) {
                labels[i] = "开往" + busItems.get(i).get("EndBusstop").toString();
            }
        } else {
            // With no "Item" list the dialog has no entries to pick, so the null busItems is never
            // indexed.
            labels = new String[0];
            busItems = null;
        }

        // Every occurrence of the character 路 is removed, so a line named "12路" shows as "12".
        final String busName = busInfo.get("BuslineName").toString().replace("路", "");
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each chip gets 8 dp above, 16 dp to its right and 6 dp below inside the flexbox.
        layoutParams.setMargins(0, Util.convertDpToPixel(8, context), Util.convertDpToPixel(16, context), Util.convertDpToPixel(6, context));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(layoutParams);

        TextView textView = new TextView(context);
        textView.setText(busName);
        textView.setClickable(true);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_select_station_export_bus_item));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
        textView.setIncludeFontPadding(false);
        textView.setLines(1);
        textView.setTextColor(context.getResources().getColor(R.color.stationDetailExportItemSubTitle));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The negative padding draws the right chevron 8 dp into the text area, so it fits inside
        // the fixed chip width.
        textView.setCompoundDrawablePadding(Util.convertDpToPixel(-8, context));
        textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.pick_bus_dirction)
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, BusStationInformationActivity.class);
                                // which is the dialog index, and it matches the busItems index
                                // because labels were built in the same order.
                                intent.putExtra("businfo", (HashMap) busItems.get(which));
                                intent.putExtra("stationName", stationName);
                                context.startActivity(intent);
                            }
                        });
                AlertDialog mDialog = builder.create();
                mDialog.show();
            }
        });
        // The chip has a fixed size of 52 by 26 dp, so long line names are cut to the single line
        // set above.
        textView.setLayoutParams(new ViewGroup.LayoutParams(Util.convertDpToPixel(52, context), Util.convertDpToPixel(26, context)));
        linearLayout.addView(textView);

        return linearLayout;
    }

    @Override
    public int getItemCount() {
        return busGroups.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public FlexboxLayout busFlexBox;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            busFlexBox = (FlexboxLayout) itemView.findViewById(R.id.flexBox);
        }
    }
}
