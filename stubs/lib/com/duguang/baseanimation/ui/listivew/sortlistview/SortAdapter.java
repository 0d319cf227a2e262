// Replacement for the sortlistview sample's SortAdapter: rows of names, each letter group under a header.
package com.duguang.baseanimation.ui.listivew.sortlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
    private final Context context;
    private List<SortModel> list;

    public SortAdapter(Context context, List<SortModel> list) {
        this.context = context;
        this.list = list;
    }

    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are built in code, a header TextView over a name TextView, where the sample
        // inflates its own item layout.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            TextView letter = new TextView(context);
            letter.setPadding(pad, pad / 2, pad, pad / 2);
            letter.setBackgroundColor(Color.parseColor("#eeeeee"));
            TextView title = new TextView(context);
            title.setPadding(pad, pad, pad, pad);
            title.setTextSize(16);
            row.addView(letter);
            row.addView(title);
        }
        SortModel model = list.get(position);
        TextView letter = (TextView) row.getChildAt(0);
        // the header shows on the first row of each letter
        letter.setVisibility(position == getPositionForSection(getSectionForPosition(position)) ? View.VISIBLE : View.GONE);
        letter.setText(model.getSortLetters());
        ((TextView) row.getChildAt(1)).setText(model.getName());
        return row;
    }

    @Override
    public int getSectionForPosition(int position) {
        return list.get(position).getSortLetters().toUpperCase().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetters().toUpperCase().charAt(0) == section) return i;
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
