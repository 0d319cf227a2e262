/*
 * Lists news entries, each a string-keyed map, in three row layouts chosen from the entry's images
 * and Type value. getItemViewType returns -1 when Images is absent or empty and otherwise the Type
 * entry; onCreateViewHolder maps 2 to the big-image layout, -1 to the text-only layout and any
 * other value to the thumbnail layout, and onBindViewHolder branches on the same codes, so each
 * cast matches the holder that was created. A tap on any row records an analytics count event and,
 * when the entry has a Url, opens it in WebViewActivity. Thumbnails go through the application's
 * card helper and cache manager, while big images use the ImageLoader passed in.
 */
package com.pelvovo.smartmetro.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.Util.MapUtils;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.application.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class LifeNewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both arguments are held by reference; the list is read again on every count, type and bind
     * call.
     */
    public LifeNewsListAdapter(ArrayList<HashMap<String, Object>> news, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        this.news = news;
    }

    /**
     * Row for entries with no images: title, time and count text only.
     */
    class NoImageHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView time;
        private TextView count;
        private RelativeLayout container;

        public NoImageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text1);
            time = itemView.findViewById(R.id.text2);
            count = itemView.findViewById(R.id.text3);
            container = itemView.findViewById(R.id.relativeLayout);
        }
    }

    /**
     * Row for Type 2 entries that have images; adds a body text field and a full image loaded with
     * imageLoader.
     */
    class BigImageHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView time;
        private TextView count;
        private TextView text;
        private ConstraintLayout container;
        private ImageView image;

        public BigImageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text1);
            time = itemView.findViewById(R.id.text2);
            count = itemView.findViewById(R.id.text3);
            text = itemView.findViewById(R.id.text4);
            container = itemView.findViewById(R.id.constraintLayout);
            image = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Row for entries that have images and any Type other than 2, showing a ShapedImageView
     * thumbnail.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView time;
        private TextView count;
        private RelativeLayout container;
        private ShapedImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text1);
            time = itemView.findViewById(R.id.text2);
            count = itemView.findViewById(R.id.text3);
            container = itemView.findViewById(R.id.relativeLayout);
            image = itemView.findViewById(R.id.image);
        }
    }

    private Context context;

    @Override
    public int getItemViewType(int position) {
        // Unchecked cast: Images is expected to be a list of URL strings, and any other value type
        // fails here with ClassCastException.
        ArrayList<String> images = (ArrayList<String>) news.get(position).get("Images");
        if (images == null) return -1;
        if (images.size() == 0) return -1;
        // The result is unboxed to int, so Type must be stored as an Integer; for example, an
        // entry with one image whose lookup falls back to 1 gets the thumbnail layout, and Type 2
        // gets the big-image layout.
        return (int) MapUtils.getOrDefault(news.get(position), "Type", 1);
    }

    private ImageLoader imageLoader;
    private ArrayList<HashMap<String, Object>> news;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved for the click listeners, which use it for analytics and to start WebViewActivity.
        context = parent.getContext();
        switch (viewType) {
            case 2:
                return new BigImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_life_news1, parent, false));
            case -1:
                return new NoImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_life_news_no_img, parent, false));
            default:
                return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_life_news, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final HashMap<String, Object> item = news.get(position);
        ArrayList<String> images = (ArrayList<String>) item.get("Images");

        // Type 2 rows read the lowercase keys title, time, count and text, unlike the other
        // branches, which read Name and PublishTime; all four keys must be present here.
        if (holder.getItemViewType() == 2) {
            BigImageHolder iH = (BigImageHolder) holder;
            iH.title.setText(item.get("title").toString());
            iH.time.setText(item.get("time").toString());
            iH.count.setText(item.get("count").toString());
            iH.text.setText(item.get("text").toString());
            // Only the first image is shown; getItemViewType returns 2 only after confirming the
            // list is non-empty.
            imageLoader.displayImage(images.get(0), iH.image);
            iH.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Id is required in every branch: the event label is id followed by the
                    // entry's Id, for example id42.
                    AnalyticsHelper.onCountEvent(context, "life_news_item_click_event", "life_news_channel", "id" + item.get("Id").toString());
                    if (item.get("Url") != null) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("URL", item.get("Url").toString());
                        intent.putExtra("title", "资讯详情");
                        context.startActivity(intent);
                    }
                }
            });
        } else if (holder.getItemViewType() == -1) {
            NoImageHolder iH = (NoImageHolder) holder;
            // Text-only rows tolerate a missing Name or PublishTime by skipping that setText call.
            if (item.get("Name") != null) iH.title.setText(item.get("Name").toString());
            if (item.get("PublishTime") != null)
                iH.time.setText(item.get("PublishTime").toString());
            iH.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.onCountEvent(context, "life_news_item_click_event", "life_news_channel", "id" + item.get("Id").toString());
                    if (item.get("Url") != null) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("URL", item.get("Url").toString());
                        intent.putExtra("title", "资讯详情");
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            ImageHolder iH = (ImageHolder) holder;
            // Unlike the text-only branch, Name and PublishTime are read here without a null
            // check.
            iH.title.setText(item.get("Name").toString());
            iH.time.setText(item.get("PublishTime").toString());
            // The first image URL is displayed, handed to the cache manager, and scaled with
            // FIT_XY, which stretches it to the view bounds.
            if (images.get(0) != null) {
                String url = images.get(0);
                MyApplication.cardHelper.displayImage(iH.image, url);
                MyApplication.cacheManager.cache(url);
                iH.image.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            iH.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.onCountEvent(context, "life_news_item_click_event", "life_news_channel", "id" + item.get("Id").toString());
                    if (item.get("Url") != null) {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("URL", item.get("Url").toString());
                        intent.putExtra("title", "资讯详情");
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return news.size();
    }
}
