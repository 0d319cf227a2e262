/*
 * Shows news rows from a list of maps, each read through its "title", "time" and "count" keys, and
 * any row click opens WebViewActivity with no extras. The list is created empty inside the
 * adapter, and getItemCount reports its size.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsItemListAdapter extends RecyclerView.Adapter {

    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not consulted; the context kept here is
        // used later by the click listener.
        context = parent.getContext();
        View newsItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_life_news, parent, false);
        ViewHolder holder = new ViewHolder(newsItemView);
        return holder;
    }

    public void bindHolder(ViewHolder holder, int position) {
        // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
        // position after it leaves the screen.
        holder.setIsRecyclable(false);
        HashMap item = items.get(position);
        // The position is appended to the title, so "Line news" at position 2 shows as "Line
        // news2". Each map must hold non-null values for these three keys, because toString is
        // called on them.
        holder.title.setText(item.get("title").toString() + position);
        holder.time.setText(item.get("time").toString());
        holder.count.setText(item.get("count").toString());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,WebViewActivity.class);
                context.startActivity(intent);
            }

        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once per inflation; the image view is found but not set during
     * binding.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView time;
        private TextView count;
        private RelativeLayout container;
        private ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text1);
            time = itemView.findViewById(R.id.text2);
            count = itemView.findViewById(R.id.text3);
            container = itemView.findViewById(R.id.relativeLayout);
            image = itemView.findViewById(R.id.image);
        }

    }

}
