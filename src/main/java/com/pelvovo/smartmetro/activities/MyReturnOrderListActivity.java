/*
 * Shows the user's after-sales return orders one page at a time, fetched by
 * GetReturnOrdersByUserTask with the page size, page index, MyApplication.token and deviceID.
 * onCreate builds the views and asks for page 1. Reaching the end of the FloatScrollView asks for
 * the next page, and swipe-to-refresh goes back to page 1. Each response comes back through
 * onGetReturnOrdersByUser, which clears the spinners and the loading flag and passes successful
 * results to showList. The shared pageIndex decides whether showList replaces the adapter or
 * appends to it.
 */
package com.pelvovo.smartmetro.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.adp_return_orderlist;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.bean.ReturnOrderItem;
import com.pelvovo.smartmetro.task.GetReturnOrdersByUserTask;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.xListView;

public class MyReturnOrderListActivity extends BaseActivity implements
		GetReturnOrdersByUserTask.OnGetReturnOrdersByUserListener, SwipeRefreshLayout.OnRefreshListener{
	private ProgressBar progressBar;
	private ProgressBar progressbar_add;
	private SwipeRefreshLayout swipeRefreshLayout;
	private xListView listView;
	private adp_return_orderlist adp_order;
	private FloatScrollView fsvView;
	private TextView tvTitle;
	private View vEmpty;
	/**
	 * Page numbers start at 1. Page 1 replaces the adapter and higher pages append to it. A failed
	 * load steps this back, so the next scroll asks for the same page again.
	 */
	private int pageIndex=1;
	private int pageItemCount=10;
	private boolean hasElse=true;
	/**
	 * Set while a scroll-triggered request is in flight. A second scroll end during that time does
	 * not move pageIndex, so no page is skipped: with pageIndex at 2, a repeated onScrollEnd
	 * leaves it at 2.
	 */
	private boolean loading=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_list);
		initView();//初始化页面
		GetReturnOrders();
	}

	private void GetReturnOrders() {
		GetReturnOrdersByUserTask task = new GetReturnOrdersByUserTask(context);
		task.setListener(this);
		// Arguments go in this order: page size (10), page index, token, device ID.
		task.execute(pageItemCount, pageIndex, MyApplication.token, MyApplication.deviceID);
	}

	private void initView() {
		swipeRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.srl_myorderlist);
		swipeRefreshLayout.setOnRefreshListener(this);
		progressBar= (ProgressBar) findViewById(R.id.progressbar);
		progressbar_add= (ProgressBar) findViewById(R.id.progressbar_add);
		progressBar.setVisibility(View.VISIBLE);
		progressbar_add.setVisibility(View.GONE);
		vEmpty=findViewById(R.id.ll_empty);
		
		View img_left= findViewById(R.id.img_left);//返回键
		img_left.setVisibility(View.VISIBLE);
		img_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyReturnOrderListActivity.this.finish();
			}
		});
		tvTitle= (TextView) findViewById(R.id.tv_title_header);
		tvTitle.setText("售后列表");
		
		listView=(xListView) findViewById(R.id.xlv_myorderliset);
		fsvView= (FloatScrollView) findViewById(R.id.fsv_myorderlist);
		fsvView.setOnScrollEndListener(new FloatScrollView.OnScrollEndListener() {
			@Override
			public void onScrollEnd() {//监听滚动到头
				if (hasElse & true) {
					if (loading==false) {
						// The page number goes up before the request, so GetReturnOrders sends the
						// next page. After page 1 has loaded, the first scroll end requests page
						// 2.
						pageIndex++;
						loading=true;
						GetReturnOrders();
					}
					progressbar_add.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Expects item.Data.Orders to be non-null. Only an empty first page shows the empty view.
	 */
	private void showList(ReturnOrderItem item) {
		progressBar.setVisibility(View.GONE);
		
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);//关闭刷新动画
		}
		if (item.Data.Orders.size()==0 && pageIndex==1) {
			vEmpty.setVisibility(View.VISIBLE);
		}else {
			vEmpty.setVisibility(View.GONE);
		}
		// Page 1 builds a new adapter from the whole item, which drops any pages appended earlier,
		// for example after a refresh. Later pages add each order to the existing adapter, so
		// adp_order must already exist from a first-page load.
		if (pageIndex==1) {//第一页
			adp_order = new adp_return_orderlist(context,item);
			listView.setAdapter(adp_order);
		}else {//第一页以后的加载
			for (int i = 0; i < item.Data.Orders.size(); i++) {
				adp_order.addItem(item.Data.Orders.get(i));
			}
			adp_order.notifyDataSetChanged();
		}
		adp_order.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Going back to page 1 makes showList rebuild the adapter instead of appending the same
		// rows again.
		pageIndex=1;
		GetReturnOrders();
	}

	@Override
	public void onGetReturnOrdersByUser(ReturnOrderItem returnOrderItem) {
		// Both spinners and the loading flag are cleared before success is checked, so a failed
		// request neither leaves a spinner showing nor blocks later scroll loads.
		swipeRefreshLayout.setRefreshing(false);
		progressbar_add.setVisibility(View.GONE);
		loading=false;
		if (returnOrderItem.IsSuccess!=false) {
			showList(returnOrderItem);
		}else {
			// Undoes the increment made in onScrollEnd, while page 1 stays at 1. If page 3 fails,
			// pageIndex drops to 2 and the next scroll end requests page 3 again.
			if (pageIndex>1) {
				pageIndex--;
			}
			ToastUtils.showToast(context, "请检查网络");
		}
		
	}
}
