/*
 * Lists the user's orders page by page, with pull-to-refresh and load-more at the end of the
 * scroll. Each load runs GetOrdersByUserTask with status "0", the page size and pageIndex.
 * onGetOrdersByUser clears the loading indicators and, on code 200, calls showList, which builds a
 * new adapter for page 1 or appends to the existing one for later pages. pageIndex, hasElse and
 * loading are shared by the scroll listener and the callback, so only one load-more request runs
 * at a time and a failed load-more moves the page back. Every response sets refundMode back to
 * true before showList reads it.
 */
package com.pelvovo.smartmetro.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.adp_myorderlist;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetOrdersByUserTask;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyOrderListActivity extends BaseActivity implements
		GetOrdersByUserTask.OnGetOrdersByUserListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * 1-based. Reset to 1 by refresh, restart and the title toggle, raised by load-more, and
	 * lowered again when a load-more fails.
	 */
	private int pageIndex = 1;// 开始的页码
	private int pageItemCount = 10;// 一页显示多少个

	/**
	 * UI
	 */
	private ProgressBar progressBar;// 主要的进度条
	private ProgressBar progressbar_add;// 加载更多的进度条
	private SwipeRefreshLayout swipeRefreshLayout;// 下拉刷新控件
	private adp_myorderlist adp_order;// 订单的适配器
	private xListView listView;// 订单列表

	TextView tvTitle;// 标题的文字
	private List<HashMap<String, Object>> orderlist;// 当前页的订单数据
	int time = 0;

	private FloatScrollView fsvView;// 滚动控件
	/**
	 * Copied from each successful response. It gates further load-more requests.
	 */
	private boolean hasElse = true;// 是否有下一页
	/**
	 * True from a load-more request until its response arrives, so repeated scroll-end events do
	 * not send duplicate requests.
	 */
	private boolean loading = false;// 点击加载更多时的标识
	
	/**
	 * Flipped by taps on the title, and passed to the adapter whenever page 1 is rebuilt.
	 */
	private boolean refundMode=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_list);

		pageIndex = 1;
		initView();
		initData("0");// 第一次进入显示全部订单，所以传入值是0
	}

	private void initData(String status) {
		GetOrdersByUserTask task = new GetOrdersByUserTask(context);
		task.setListener(this);
		// Arguments go in the order status, page size, page index.
		task.execute(status, pageItemCount, pageIndex);

	}

	private void initView() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_myorderlist);
		swipeRefreshLayout.setOnRefreshListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressbar_add = (ProgressBar) findViewById(R.id.progressbar_add);
		progressBar.setVisibility(View.VISIBLE);
		progressbar_add.setVisibility(View.GONE);
		// The list stays hidden behind the main spinner until showList gets its first successful
		// page.
		swipeRefreshLayout.setVisibility(View.GONE);
		View imgLeft = findViewById(R.id.img_left);
		imgLeft.setVisibility(View.VISIBLE);
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title_header);
		tvTitle.setText("全部订单");
		tvTitle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// refundMode&true is just refundMode. The first tap relabels the title and empties
				// the adapter without sending a request. The next tap reloads page 1.
				if(refundMode&true){
					tvTitle.setText("退货订单");
					if (adp_order != null) adp_order.clearData();
					refundMode=false;
				}else{
					tvTitle.setText("全部订单");
					if (adp_order != null) adp_order.clearData();
					pageIndex = 1;
					initData("0");// 显示全部订单，所以传入值是0
					refundMode=true;
					
				}
				
				
			}
			
		});

		listView = (xListView) findViewById(R.id.xlv_myorderliset);
		fsvView = (FloatScrollView) findViewById(R.id.fsv_myorderlist);

		fsvView.setOnScrollEndListener(new FloatScrollView.OnScrollEndListener() {

			@Override
			public void onScrollEnd() {
				// Example: page 1 arrives with hasElse true and the user scrolls to the end, so
				// pageIndex becomes 2 and a request goes out. Further scroll-ends before the
				// response only keep the small spinner showing.
				if (hasElse & true) {
					// 正在加载时不重复请求
					if (!loading) {

						pageIndex++;
						initData("0");
						loading = true;

					}
					progressbar_add.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onGetOrdersByUser(HashMap<String, Object> map) {
		// Every response resets the title to 全部订单 and refundMode to match it.
		tvTitle.setText("全部订单");
		refundMode = true;
		swipeRefreshLayout.setRefreshing(false);
		progressbar_add.setVisibility(View.GONE);
		// Example: if loading page 3 fails, pageIndex drops back to 2, so the next scroll-end asks
		// for page 3 again. A first-page failure is never lowered below 1.
		if (loading && pageIndex > 1 && (Integer) map.get("code") != 200) {
			pageIndex--;
		}
		loading = false;
		if ((Integer) map.get("code") == 200) {
			showList(map);
		} else if ((Integer) map.get("code") == 500) {
			ToastUtils.showToast(context, "请检查网络");
		} else {
			ToastUtils.showToast(context, (String) map.get("message"));// 后台数据code码错误
		}
	}

	private void showList(HashMap<String, Object> map) {

		hasElse = (Boolean) map.get("hasElse");
		progressBar.setVisibility(View.GONE);
		swipeRefreshLayout.setVisibility(View.VISIBLE);

		if (swipeRefreshLayout.isRefreshing()) {

			swipeRefreshLayout.setRefreshing(false);
		}

		orderlist = null;
		orderlist = (ArrayList<HashMap<String, Object>>) map.get("list");
		View vEmpty = findViewById(R.id.ll_empty);
		// The empty view appears only when page 1 has no orders. An empty later page keeps the
		// rows already shown.
		if (orderlist.size() == 0 && pageIndex == 1) {
			vEmpty.setVisibility(View.VISIBLE);
		} else {
			vEmpty.setVisibility(View.GONE);
		}

		// Page 1 replaces the adapter and drops the earlier rows. Later pages append to the
		// current adapter.
		if (pageIndex == 1) {
			adp_order = new adp_myorderlist(context, orderlist, refundMode);

			listView = (xListView) findViewById(R.id.xlv_myorderliset);

			listView.setAdapter(adp_order);

		} else {
			for (int i = 0; i < orderlist.size(); i++) {
				adp_order.addItem(orderlist.get(i));
			}
			adp_order.notifyDataSetChanged();
		}
		adp_order.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		initData("0");

	}
	
	// 返回页面时重新加载订单
	@Override
	protected void onRestart() {
		
		// Returning to this screen always reloads from page 1, so changes made on other screens
		// appear.
		super.onRestart();
		pageIndex = 1;
		initData("0");
	}

}
