/*
 * Builds and shows the app's alert dialogs and sizes list dialogs to fit their content. show and
 * showStationDialog each build an AlertDialog and show it at once; show stores it in the static
 * dialog field and showStationDialog returns it to the caller. resizeDialog works on a dialog the
 * caller already built. It sets the window to 80% of the screen width and sets the ListView height
 * from measureListViewHeight, which adds up the heights of every adapter row.
 */
package com.pelvovo.smartmetro.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DialogUtil {
    // The one prompt on screen, kept so it is not shown twice.
    public static Dialog dialog;

    /** A prompt whose one button runs the listener. */
    public static void show(Context context, String title, String message, String button, View.OnClickListener listener) {
        // Each call replaces the stored dialog without dismissing the previous one. The click
        // handler finds the AlertDialog's own button view from the which argument, so the listener
        // receives a real View, as OnClickListener expects.
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, (d, which) -> listener.onClick(((AlertDialog) d).getButton(which)))
                .create();
        dialog.show();
    }

    /** Gate entry (type 7) or exit (type 8) at a station. */
    public static AlertDialog showStationDialog(Context context, String stationName, String title, int type) {
        // Any type other than 7 gets the exit label. The OK button has no listener, so tapping it
        // only closes the dialog; the dialog is returned so the caller can also dismiss it in
        // code.
        AlertDialog stationDialog = new AlertDialog.Builder(context).setTitle(title)
                .setMessage((type == 7 ? "进站：" : "出站：") + stationName)
                .setPositiveButton("确定", null)
                .create();
        stationDialog.show();
        return stationDialog;
    }

    /**
     * 根据内容项个数动态调整dialog尺寸
     * @param context
     * @param dialog
     * @param listView
     */
    public static void resizeDialog(Context context,Dialog dialog,ListView listView){
        // A null dialog is ignored. The context is cast to Activity to reach its WindowManager, so
        // passing any other kind of Context throws ClassCastException.
        if(dialog != null){
            Window window = dialog.getWindow();
            Display d = ((Activity) context).getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
            WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
            p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8

            // Lists taller than 70% of the screen are capped at 50% and scroll inside the dialog.
            // For example, on a 1920 px tall screen a 1500 px list exceeds 1344 and is set to 960
            // px, while a 900 px list keeps its 900 px.
            if(measureListViewHeight(listView) > d.getHeight() * 0.7){   // 如列表超出屏幕高度的70%，
                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                lp.height = (int)(d.getHeight() * 0.5);
                listView.setLayoutParams(lp);
            }else{
                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                lp.height = measureListViewHeight(listView);//会调整后的高度重新给ListView 赋值
                listView.setLayoutParams(lp);
            }

            // Writing the attributes back is what makes the 80% width take effect.
            window.setAttributes(p); // 设置生效
        }
    }

    /**
     * 手动计算listview高度
     * @param listView listview
     * @return listview高度
     */
    public static int measureListViewHeight(ListView listView){
        ListAdapter adapter = listView.getAdapter();
        if(adapter == null){
            // With no adapter there is nothing to measure; an empty adapter also ends at 0,
            // because the loop never runs.
            return 0;
        }
        int totalHeight = 0;
        for(int index = 0; index < adapter.getCount(); index++){
            // Passing null as the convertView makes the adapter create a fresh row for each index.
            // Each row is measured with no size limit, so it reports its natural height. Only row
            // heights are summed; divider heights are not added.
            View listViewItem = adapter.getView(index, null, listView);
            // 计算子项View的宽高
            listViewItem.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            totalHeight += listViewItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        return totalHeight;
    }
}
