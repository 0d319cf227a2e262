/*
 * Adapts a station list, expected to be sorted by index letter, to a list view that shows a letter
 * header above the first station of each letter. A section is the letter's char code.
 * getSectionForPosition returns it, getPositionForSection scans for the first station with it, and
 * getView compares the two to decide whether to show the header.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.StationInfo;

import java.util.List;

/**
 * Rows of the station picker, sorted by index letter; a section is the letter itself and the
 * first row of each letter shows it as a header.
 */
public class StationSearchAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<StationInfo> stations;
    private String filter = "all";

    public StationSearchAdapter(Context context, List<StationInfo> stations) {
        this.context = context;
        this.stations = stations;
    }

    // The line tab the list is filtered by ("all" or a line tag).
    public void setFilter(String line) {
        filter = line;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_station, parent, false);
        }
        StationInfo station = stations.get(position);
        TextView letter = convertView.findViewById(R.id.tv_station_letter);
        letter.setText(station.getLetter());
        // Example: rows lettered A, A, B give section 65 for row 1, whose first A row is 0. So
        // only rows 0 and 2 show a header.
        letter.setVisibility(position == getPositionForSection(getSectionForPosition(position)) ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.tv_station_name)).setText(station.getName());
        ((TextView) convertView.findViewById(R.id.tv_station_landmark)).setText(station.getLandmark());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // A linear scan from the top, so the first station with the letter wins, and a letter no
        // station has gives -1. getView calls it for each row, so each row costs a pass over the
        // list.
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getLetter().charAt(0) == section) return i;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the letter's first char; for example, "B" gives 66. A position at or past
        // the end gives -1.
        return position < stations.size() ? stations.get(position).getLetter().charAt(0) : -1;
    }
}
