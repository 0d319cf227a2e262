/*
 * Binds a list of goods maps to rows of lvi_integral_goodslist and reuses inflated rows through a
 * ViewHolder stored in each row's tag. getView reads each map's fields, loads the picture through
 * the shared ImageLoader and shows the new and old price. It also derives a sell rate that drives
 * both a percentage label and the width of a progress bar image. The bar can only be sized once
 * its background image has been laid out, so its width is set from a layout listener. Tapping a
 * row opens IntegralGoodsDetailActivity for that item.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.IntegralGoodsDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.List;

public class adp_integralgoodslist extends BaseAdapter{

    private final Context context;
    protected final List<HashMap<String, Object>> datas;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayImageOptions;

    public adp_integralgoodslist(Context context, List<HashMap<String, Object>> datas) {
        super();
        this.context = context;
        this.datas = datas;
        // Built once and reused for every row: one placeholder drawable for loading, empty URI and
        // failure, memory and disk caching, stretching to the view's size, and RGB_565, which
        // takes two bytes per pixel instead of ARGB_8888's four.
        this.imageLoader = ImageLoader.getInstance();
        this.displayImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.found_pic_loading)
        .showImageForEmptyUri(R.drawable.found_pic_loading)
        .showImageOnFail(R.drawable.found_pic_loading).cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // A row is inflated only when the list has none to recycle; otherwise the holder in the
        // tag gives the child views without another findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.lvi_integral_goodslist, null);
            viewHolder.img_photo = (ImageView) convertView.findViewById(R.id.img_photo);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_integral_goodslist_oldprice = (TextView) convertView.findViewById(R.id.tv_integral_goodslist_oldprice);
            viewHolder.tv_integral_goodslist_sellrate = (TextView) convertView.findViewById(R.id.tv_integral_goodslist_sellrate);
            viewHolder.tv_integral_goodslist_value = (TextView) convertView.findViewById(R.id.tv_integral_goodslist_value);
            viewHolder.iv_integral_goodslist_inventory = (TextView) convertView.findViewById(R.id.iv_integral_goodslist_inventory);
            viewHolder.iv_integral_goodslist_processbar_bar = (ImageView) convertView.findViewById(R.id.iv_integral_goodslist_processbar_bar);
            viewHolder.iv_integral_goodslist_processbar_bg = (ImageView) convertView.findViewById(R.id.iv_integral_goodslist_processbar_bg);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // String values are cast directly, so each of these keys must hold a String or null; any
        // other type throws ClassCastException.
        final HashMap<String, Object> coll = getItem(position);
        final String id = (String) coll.get("id");
        final String name = (String) coll.get("name");
        final String categoryName = (String) coll.get("categoryName");
        final String description = (String) coll.get("desccription");
        final String status = (String) coll.get("status");
        final String newPrice = (String) coll.get("newPrice");
        final String oldPrice = (String) coll.get("oldPrice");
        // Casting Object to int unboxes an Integer, so salesVolume, inventory and surplus must
        // each hold a non-null Integer or this line throws.
        final int salesVolume = (int) coll.get("salesVolume");
        final int inventory = (int) coll.get("inventory");
        final int surplus = (int) coll.get("surplus");
        final String image = (String) coll.get("image");
        final String shopId = (String) coll.get("shopID");
        final String ext = (String) coll.get("ext");
        final String distance = (String) coll.get("distance");
        
        imageLoader.displayImage((String) coll.get("image"), viewHolder.img_photo,displayImageOptions);
        viewHolder.tv_title.setText(name);

        viewHolder.tv_integral_goodslist_value.setText(newPrice);
        viewHolder.tv_integral_goodslist_oldprice.setText("(¥"+oldPrice+")");
        // The sell rate is units sold over units sold plus units left, truncated to a whole
        // percent: salesVolume 2 and surplus 1 give 2/3*100 = 66.67, shown as "66%". When both are
        // 0, the double division gives NaN, which the int cast turns into 0.
        final int sellRate=(int) (((double)salesVolume/(double)(salesVolume+surplus))*100);
        ((TextView)convertView.findViewById(R.id.tv_integral_goodslist_sellrate)).setText(sellRate+"%");
        ((TextView)convertView.findViewById(R.id.iv_integral_goodslist_inventory)).setText(surplus+"");
        final ViewHolder holder=viewHolder;
        // The background's measured width is 0 until layout has run, so the bar is sized from a
        // global layout callback rather than at bind time.
        viewHolder.iv_integral_goodslist_processbar_bg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver.OnGlobalLayoutListener listener=this;
                // Posting the resize runs it after the current layout pass instead of inside it;
                // for example, a 200 px background with sellRate 66 gives a bar 200*66/100 = 132
                // px wide.
                holder.iv_integral_goodslist_processbar_bar.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams layoutParams = holder.iv_integral_goodslist_processbar_bar.getLayoutParams();
                        layoutParams.width=holder.iv_integral_goodslist_processbar_bg.getMeasuredWidth()*sellRate/100;
                        holder.iv_integral_goodslist_processbar_bar.setLayoutParams(layoutParams);
                        holder.iv_integral_goodslist_processbar_bar.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                    }
                },1);
            }
        });
        // The id and name captured from this row's map are sent as extras, with "which" set to 1.
        // Each bind replaces the listener, so a recycled row opens the item it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, IntegralGoodsDetailActivity.class);
                intent.putExtra("which", 1);
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    
    /**
     * Caches the child views of one inflated row; one instance lives in each row's tag.
     */
    public static class ViewHolder {
        
        public ImageView img_photo;
        public TextView tv_title;
        public TextView tv_integral_goodslist_oldprice;
        public TextView tv_integral_goodslist_sellrate;
        public TextView tv_integral_goodslist_value;
        public TextView iv_integral_goodslist_inventory;
        public ImageView iv_integral_goodslist_processbar_bg;
        public ImageView iv_integral_goodslist_processbar_bar;
        
    }
}
