/*
 * Binds order maps to rows of lvi_myorderlist and reuses rows through a ViewHolder kept in each
 * row's tag. Each order carries a goodList, and its first good supplies the click extras and picks
 * the price labels. A single-good order also shows that good's picture, name, price and quantity,
 * while a multi-good order shows the other layout instead. Tapping a row opens
 * MyOrderDetailActivity with the order's ids and the first good's businessType. addItem and
 * clearData change the same list the adapter reads, so getCount follows them.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.MyOrderDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class adp_myorderlist extends BaseAdapter{

    private final Context context;
    protected final List<HashMap<String, Object>> datas;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayImageOptions;

    protected boolean refundMode = true;
    
    public adp_myorderlist(Context context, List<HashMap<String, Object>> datas,boolean refundMode) {
        super();
        this.context = context;
        this.datas = datas;

        this.imageLoader = ImageLoader.getInstance();
        // Built once and shared by all rows, with the same placeholder drawable for loading, empty
        // URI and failure, and caching in memory and on disk.
        this.displayImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.found_pic_loading)
        .showImageForEmptyUri(R.drawable.found_pic_loading)
        .showImageOnFail(R.drawable.found_pic_loading).cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565).build();
        
        
        this.refundMode = refundMode;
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

        ViewHolder viewHoder = null;

        // Inflates only when no recycled row is offered; a recycled row gives back its holder from
        // the tag.
        if (convertView == null) {
            viewHoder = new ViewHolder();
            convertView = View.inflate(context, R.layout.lvi_myorderlist, null);
            
            viewHoder.ll_myorderlist_multi = (LinearLayout) convertView.findViewById(R.id.ll_myorderlist_multi);
            viewHoder.ll_myorderlist_single = (LinearLayout) convertView.findViewById(R.id.ll_myorderlist_single);
            viewHoder.iv_myorderlist = (ImageView) convertView.findViewById(R.id.iv_myorderlist);
            viewHoder.tv_myorderlist_name = (TextView) convertView.findViewById(R.id.tv_myorderlist_name);
            viewHoder.tv_myorderlist_number = (TextView) convertView.findViewById(R.id.tv_myorderlist_number);
            viewHoder.tv_myorderlist_price = (TextView) convertView.findViewById(R.id.tv_myorderlist_price);
            viewHoder.tv_myorderlist_state = (TextView) convertView.findViewById(R.id.tv_myorderlist_state);
            viewHoder.tv_myorderlist_total = (TextView) convertView.findViewById(R.id.tv_myorderlist_total);
            viewHoder.tv_myorderlist_volumn = (TextView) convertView.findViewById(R.id.tv_myorderlist_volumn);
            viewHoder.tv_myorderlist_price_total = (TextView) convertView.findViewById(R.id.tv_myorderlist_price_total);
            viewHoder.tv_myorderlist_price_text = (TextView) convertView.findViewById(R.id.tv_myorderlist_price_text);
            convertView.setTag(viewHoder);
        } else {
            viewHoder = (ViewHolder) convertView.getTag();
        }
        // 获取拿到指定索引的对象
        final HashMap<String, Object> item = getItem(position);
        // The cast requires goodList to hold an ArrayList of maps.
        List<HashMap<String, Object>>	goods=(ArrayList<HashMap<String, Object>>) item.get("goodList");
        // 获取对象的值
        viewHoder.tv_myorderlist_number.setText(item.get("id").toString());
        viewHoder.tv_myorderlist_total.setText(item.get("totalPrice").toString());
        viewHoder.tv_myorderlist_state.setText(item.get("statusDisplay").toString());
        // This second write to the number view replaces the id set above, so the row shows the
        // order code.
        viewHoder.tv_myorderlist_number.setText(item.get("code").toString());
        
        // Needs at least one good: an empty goodList throws IndexOutOfBoundsException here, before
        // either layout is chosen.
        final HashMap<String, Object> good=goods.get(0);
        
        // Both layouts get their visibility set in each branch because rows are recycled, and a
        // row last used for a single good would otherwise keep that layout showing.
        if (goods.size()==1) {
        	// 单个商品
        	viewHoder.ll_myorderlist_single.setVisibility(View.VISIBLE);
        	viewHoder.ll_myorderlist_multi.setVisibility(View.GONE);
        	
        	// 获取对象的值
        	imageLoader.displayImage(good.get("image").toString(), viewHoder.iv_myorderlist, displayImageOptions);
        	viewHoder.tv_myorderlist_name.setText(good.get("name").toString());
        	viewHoder.tv_myorderlist_price.setText(good.get("newPrice").toString());
        	viewHoder.tv_myorderlist_volumn.setText("x"+good.get("quantity").toString()+"件");
		}else {
			// 多个商品
        	viewHoder.ll_myorderlist_multi.setVisibility(View.VISIBLE);
        	viewHoder.ll_myorderlist_single.setVisibility(View.GONE);
        	
		}
        
        // The extras are read when the row is tapped, from the item and first good captured for
        // this position, so orderSumID and businessType must also be non-null by then.
        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,MyOrderDetailActivity.class);
				intent.putExtra("orderid", item.get("id").toString());
				intent.putExtra("orderSumID", item.get("orderSumID").toString());
				intent.putExtra("businessType", good.get("businessType").toString());
				context.startActivity(intent);
			}
		});
        
        
        
        // businessType "5" switches the labels to points ("总积分：" total points, "积分：" points). Any
        // other value, including "05" since this is a string compare, shows the price labels.
        if (good.get("businessType").toString().equals("5")) {
			// 显示积分
        	viewHoder.tv_myorderlist_price_total.setText("总积分：");
        	viewHoder.tv_myorderlist_price_text.setText("积分：");
		}else {
			viewHoder.tv_myorderlist_price_total.setText("总价格：");
        	viewHoder.tv_myorderlist_price_text.setText("价格：");
		}
        
        return convertView;
    }
    
    public static class ViewHolder {
        
    	public LinearLayout ll_myorderlist_single;
    	public LinearLayout ll_myorderlist_multi;
        public ImageView iv_myorderlist;
        public TextView tv_myorderlist_number;
        public TextView tv_myorderlist_name;
        public TextView tv_myorderlist_price;
        public TextView tv_myorderlist_volumn;
        public TextView tv_myorderlist_total;
        public TextView tv_myorderlist_state;
        public TextView tv_myorderlist_price_total;
        public TextView tv_myorderlist_price_text;
        
    }
    
    /**
     * Neither method notifies the list view, so the caller must call notifyDataSetChanged for the
     * change to appear, and datas must be a list that allows add and clear.
     */
    public void addItem(HashMap<String, Object> data) {   
    	datas.add(data);
    }
    
    public void clearData() {   
       	datas.clear();
    }
}
