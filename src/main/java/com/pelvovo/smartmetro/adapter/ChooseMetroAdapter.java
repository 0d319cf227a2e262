/*
 * Adapts a list of city maps to a list view, reusing recycled rows and reading each map's "icon",
 * "title" and "checked" entries.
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

import java.util.HashMap;
import java.util.List;

/**
 * The rows of the city chooser (Util.CityRegistry): icon, name, and a mark on the current city.
 */
public class ChooseMetroAdapter extends BaseAdapter {
    private final Context context;
    private final List<HashMap<String, Object>> cities;

    public ChooseMetroAdapter(Context context, List<HashMap<String, Object>> cities) {
        this.context = context;
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given. Every bound value is then reset, so a
        // reused row keeps nothing from its previous city.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_choose_metro, parent, false);
        }
        // "icon" must hold an Integer resource id and "title" must be present, or binding throws.
        HashMap<String, Object> city = cities.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_city_icon)).setImageResource((Integer) city.get("icon"));
        ((TextView) convertView.findViewById(R.id.tv_city_title)).setText(city.get("title").toString());
        ImageView checked = convertView.findViewById(R.id.iv_city_checked);
        checked.setImageResource(R.drawable.address_ico_check_on);
        // Only an Integer 1 under "checked" shows the mark. A missing entry, another number, or
        // another boxed type such as a Long 1 leaves it INVISIBLE, and the row still keeps its
        // space.
        checked.setVisibility(Integer.valueOf(1).equals(city.get("checked")) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
