/*
 * Shows a station name bubble with left and right click areas inside the overlay container. showAt
 * places the bubble above a point. showReversed places it below the point and shows the reversed
 * background and the top spacer. Both methods detach any earlier placement first and record the
 * offset in markerX and markerY. shiftBy then moves the placed bubble by adding pan deltas to the
 * container padding.
 */
package com.pelvovo.smartmetro.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;

public class StationMarker extends MapOverlay {

    private RelativeLayout leftPanel;
    private RelativeLayout rightPanel;
    private TextView nameText;
    private LinearLayout background;
    private View view;
    private View paddingView;

    public StationMarker(Context context, ViewGroup parent) {
        super(context, parent);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.map_mark_popup, null);
        leftPanel = view.findViewById(R.id.rl_left);
        rightPanel = view.findViewById(R.id.rl_right);
        nameText = view.findViewById(R.id.tv_station_name);
        background = view.findViewById(R.id.layout_bg_mark);
        paddingView = view.findViewById(R.id.view_paddingtop);

        this.container.addView(view);
    }

    /**
     * Does nothing until a show method has set the marker offset. Near the bottom or right screen
     * edge it also carries bottom or right padding. For example, with screenHeight 1920 and a
     * 150px view, any top above 1767 lowers the bottom padding by diffY on each call; otherwise
     * the bottom padding resets to 0.
     */
    public void shiftBy(int diffX, int diffY) {
        if (markerX != -1 && markerY != -1) {
            int top = this.container.getPaddingTop();
            int left = this.container.getPaddingLeft();
            int bottom = 0;
            int right = 0;
            if (top > this.screenHeight - (this.view.getHeight() + 3)) {
                bottom = this.container.getPaddingBottom() - diffY;

            }
            if(left>this.screenWidth-(this.view.getWidth()+3)){
                right = this.container.getPaddingRight() - diffX;
            }
            this.container.setPadding(left + diffX, top + diffY, right, bottom);
        }
    }


    public void showAt(ViewGroup parent, int x, int y) {
        // hide removes the container from the parent first, because adding a view that still has a
        // parent would throw.
        hide();
        this.container.measure(parent.getWidth(), parent.getHeight());
        // Centres the bubble horizontally on x and puts its bottom at y. For example, x 500, y 800
        // and a 200x120 content give left padding 400 and top padding 680.
        int contentX = x - getContentWidth() / 2;
        int contentY = y - getContentHeight();
        this.container.setPadding(contentX, contentY, 0, 0);
        markerX = contentX;
        markerY = contentY;
        background.setBackgroundResource(R.mipmap.bg_route_mark);
        paddingView.setVisibility(View.GONE);
        // The container is added to the parent passed to the constructor; the parent argument here
        // is only used for measuring.
        this.parent.addView(container);
        container.setVisibility(View.VISIBLE);
    }

    public void showReversed(ViewGroup parent, int x, int y) {
        hide();
        this.container.measure(parent.getWidth(), parent.getHeight());
        int contentX = x - getContentWidth() / 2;
        this.container.setPadding(contentX, y, 0, 0);
        markerX = contentX;
        markerY = y;
        paddingView.setVisibility(View.VISIBLE);
        background.setBackgroundResource(R.mipmap.bg_route_mark_reversal);
        this.parent.addView(container);
        container.setVisibility(View.VISIBLE);
    }

    public void setLeftClickListener(View.OnClickListener onClickListener) {
        if (this.leftPanel != null) {
            this.leftPanel.setOnClickListener(onClickListener);
        }
    }

    public void setRightClickListener(View.OnClickListener onClickListener) {
        if (this.rightPanel != null) {
            this.rightPanel.setOnClickListener(onClickListener);
        }
    }

    public void setStationName(String stationName) {
        this.nameText.setText(stationName);
    }
}
