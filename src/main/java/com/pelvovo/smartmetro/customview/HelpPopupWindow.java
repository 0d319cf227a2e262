/*
 * Shows a focusable popup list with a single help entry. Tapping the entry records an analytics
 * count event and opens WebViewActivity with a page URL and a title. The constructor inflates the
 * content view before it configures the window and wires up the list, because both steps use the
 * inflated views. A touch released above the list area inside the content view also dismisses the
 * popup.
 */
package com.pelvovo.smartmetro.customview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.Adapter.PopupRidingAdapter;
import com.pelvovo.smartmetro.Util.AnalyticsHelper;
import com.pelvovo.smartmetro.activity.WebViewActivity;
import com.pelvovo.smartmetro.model.MenuEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpPopupWindow  extends PopupWindow implements AdapterView.OnItemClickListener {
    private List<MenuEntry> items;
    private View contentView;
    private ListView listView;
    private Activity activity;

    public HelpPopupWindow(Activity context) {
        super(context);

        // Only one entry exists, so position 0 is the only one onItemClick can receive.
        items = new ArrayList<>(Arrays.asList(
                new MenuEntry("使用说明",R.mipmap.icon_qr_operation_description)));
        this.activity=context;
        initViews(context);
        setupWindow();

        listView.setOnItemClickListener(this);
        PopupRidingAdapter adapter = new PopupRidingAdapter(items,context);
        listView.setAdapter(adapter);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's root layout attributes are not applied here.
        contentView = inflater.inflate(R.layout.popup_list, null);
        listView = contentView.findViewById(R.id.lv_popup);
    }

    private void setupWindow() {
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside touchable lets a touch outside the popup dismiss it. The
        // zero-colour drawable keeps the window background transparent.
        setFocusable(true);
        setAnimationStyle(R.style.AppTheme_Slide_Animation);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        contentView.setOnTouchListener((view, event) -> handleTouch(view, event));
    }

    // Dismisses the popup when a touch is released above the list.
    private boolean handleTouch(View view, MotionEvent event) {
        View list = contentView.findViewById(R.id.ll_popup_list);
        // Compares the touch y, measured within contentView, against the list's top edge.
        // Returning true consumes every touch that reaches contentView.
        int listTop = list.getTop();
        int y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y < listTop) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(position==0){
            AnalyticsHelper.onCountEvent(activity,"qrcode_shortcut_click_event","qrcode_shortcut_channel","index1");
            Intent it=new Intent(activity, WebViewActivity.class);
            it.putExtra("URL","https://docs.example/static/InstructionsList.html")
                    .putExtra("title","使用说明");
            activity.startActivity(it);
            dismiss();
        }

    }
}
