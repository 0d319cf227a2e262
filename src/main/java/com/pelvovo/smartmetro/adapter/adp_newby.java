/*
 * Binds merchant maps to rows of lvi_newbymerchant and reuses rows through a ViewHolder kept in
 * each row's tag. getView makes sure the global ImageLoader is initialised, loads the picture, and
 * shows the price block only for a cpp that is neither empty nor "0". It also fills in the
 * address, name and distance. A non-empty telephone shows a call button that opens CallDialog
 * across the full width of the screen's bottom edge.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.dialogs.CallDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.List;

public class adp_newby extends ArrayAdapter{

    private final Context context;
    private final List<HashMap<String, Object>> datas;
    private DisplayImageOptions displayImageOptions;
    private ImageLoader imageLoader;
    private CallDialog callDialog;
    public adp_newby(Context context, List<HashMap<String, Object>> datas) {
        // The same list goes to ArrayAdapter, and the getCount and getItem overrides below read it
        // directly.
        super(context, 0, datas);
        this.context = context;
        this.datas = datas;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.lvi_newbymerchant, null);
            holder.iv_newby_call = (ImageView) view.findViewById(R.id.iv_newby_call);
            holder.iv_newbyimage = (ImageView) view.findViewById(R.id.iv_newbyimage);
            holder.ll_newby_rj = (LinearLayout) view.findViewById(R.id.ll_newby_rj);
            holder.tv_newby_addr = (TextView) view.findViewById(R.id.tv_newby_addr);
            holder.tv_newby_distance = (TextView) view.findViewById(R.id.tv_newby_distance);
            holder.tv_newby_money = (TextView) view.findViewById(R.id.tv_newby_money);
            holder.tv_newby_name = (TextView) view.findViewById(R.id.tv_newby_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Initialises the shared ImageLoader with its default configuration the first time a row
        // is bound, if nothing has done so yet; the isInited check keeps it from being initialised
        // twice.
        if (!ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        // The options and the loader reference are rebuilt on each call; unlike the other
        // adapters, these options set no scale type and no empty-URI image.
        displayImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.found_pic_loading)
        .showImageOnFail(R.drawable.found_pic_loading).cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();
        // Each value is read with toString, so picture, cpp, address, name, distance and telephone
        // must all be present and non-null.
        HashMap<String, Object> item = getItem(position);
        imageLoader.displayImage(item.get("picture").toString(), holder.iv_newbyimage, displayImageOptions);

        String cpp = item.get("cpp").toString();
        // Empty or "0" means no price is shown: "12" shows "¥ 12", while "0.0" is not equal to "0"
        // and still shows the block.
        if (cpp.equals("") || cpp.equals("0")) {
            holder.ll_newby_rj.setVisibility(View.GONE);
        }else {
            holder.ll_newby_rj.setVisibility(View.VISIBLE);
            holder.tv_newby_money.setText("¥ "+cpp);
        }
        
        holder.tv_newby_addr.setText(item.get("address").toString());
        holder.tv_newby_name.setText(item.get("name").toString());
        holder.tv_newby_distance.setText(item.get("distance").toString());
        final String phone = item.get("telephone").toString();
        // Visibility is set in both branches because recycled rows keep their previous state.
        if (!phone.equals("")) {
            holder.iv_newby_call.setVisibility(View.VISIBLE);
            holder.iv_newby_call.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new dialog is made on each tap and kept in callDialog, replacing any
                    // earlier one; the last argument is an empty string.
                    callDialog = new CallDialog(context, R.style.callDialogTheme,phone,"");
                    Window dialogWindow = callDialog.getWindow();
                    // Width and gravity are set before show, so the dialog opens full width along
                    // the bottom of the screen.
                    dialogWindow.getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                    dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    callDialog.show();
                }
            });
        }else {
            holder.iv_newby_call.setVisibility(View.GONE);
        }

        return view;
    }

    public static class ViewHolder {
        public ImageView iv_newbyimage;
        public ImageView iv_newby_call;
        public LinearLayout ll_newby_rj;
        public TextView tv_newby_name;
        public TextView tv_newby_distance;
        public TextView tv_newby_money;
        public TextView tv_newby_addr;

    }
}
