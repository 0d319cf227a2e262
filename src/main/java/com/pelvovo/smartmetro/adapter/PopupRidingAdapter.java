/*
 * Binds a list of menu entries to list-view rows, inflating a row only when none is recycled and
 * setting each row's icon resource and name from its entry.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.model.MenuEntry;

import java.util.List;

/**
 * The rows of the ride page's help popup: icon and title.
 */
public class PopupRidingAdapter extends BaseAdapter {
    private final List<MenuEntry> items;
    private final Context context;

    /**
     * The list is stored by reference, so changes to it show only after the owner calls
     * notifyDataSetChanged.
     */
    public PopupRidingAdapter(List<MenuEntry> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Icon and title are set on every call, so a recycled row is fully overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_popup_riding, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.iv_popup_icon)).setImageResource(items.get(position).getIconRes());
        ((TextView) convertView.findViewById(R.id.tv_popup_title)).setText(items.get(position).getName());
        return convertView;
    }
}
