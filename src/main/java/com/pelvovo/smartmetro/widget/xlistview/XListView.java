/*
 * Adds two hidden text rows as header and footer. A downward drag released while the top is
 * showing reveals the header and calls onRefresh; scrolling to the last row or tapping the footer
 * calls onLoadMore. The refreshing and loading flags block repeat calls until the owner calls
 * stopRefresh or stopLoadMore, and setPullLoadEnable shows or hides the footer.
 */
package com.pelvovo.smartmetro.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView that refreshes when pulled down from its top and loads more when its last row is
 * reached (or the footer is tapped); the listener is told, and the owner calls stopRefresh /
 * stopLoadMore when done.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	private final TextView header, footer;
	private IXListViewListener listener;
	private boolean pullRefreshEnable = true, pullLoadEnable, refreshing, loading;
	private String refreshTime = "";
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = row(context);
		footer = row(context);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// Both rows are added as non-selectable, so the adapter's positions are offset by the
		// header, and onScroll's totalItemCount counts both rows.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
		// The footer stays hidden until the owner enables loading.
		setPullLoadEnable(false);
	}

	private TextView row(Context context) {
		TextView row = new TextView(context);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, 30, 0, 30);
		row.setVisibility(GONE);
		return row;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setText("查看更多");
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setRefreshTime() {
		// Only records the time; it appears in the header on the next pull.
		refreshTime = new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	public void stopRefresh() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
				&& ev.getY() - downY > 60 * getResources().getDisplayMetrics().density) {
			refreshing = true;
			header.setText(refreshTime.isEmpty() ? "正在刷新..." : "正在刷新...  上次更新 " + refreshTime);
			header.setVisibility(VISIBLE);
			if (listener != null) {
				listener.onRefresh();
			}
		}
		// The event is still passed on, so the list scrolls and clicks as usual.
		return super.onTouchEvent(ev);
	}

	private void loadMore() {
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// More than 2 rows accounts for the header and footer, so an empty adapter never loads;
		// the loading flag in loadMore stops repeats while the last row stays in view.
		if (totalItemCount > 2 && firstVisibleItem + visibleItemCount == totalItemCount) {
			loadMore();
		}
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
