/*
 * Shows the points-mall goods list page by page, loading 20 items per request through
 * GetIntegralGoodsListTask. The first page fills the list and builds a new adapter, and each
 * scroll to the bottom asks for the next page, which is appended. A pull-to-refresh goes back to
 * page 1. Each request remembers which page it asked for, and that page is compared with the
 * current pageIndex, so replies that arrive after the user has refreshed or moved on are ignored.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.adp_integralgoodslist;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetIntegralGoodsListTask;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MineShoppingMallActivity extends BaseActivity implements GetIntegralGoodsListTask.OnGetIntegralGoodsListListener, SwipeRefreshLayout.OnRefreshListener, FloatScrollView.OnScrollEndListener {
	private TextView tv_title_header, tv_right;
	private ImageView btn_left, img_background, img_right;
	private adp_integralgoodslist adapter;
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private xListView xlv_goods;
	private LinearLayout layout_empty;
	/**
	 * The request size (count) is passed to the task on every call. pageIndex is the page the
	 * screen currently wants, and responsePage is the page that the reply being handled was
	 * requested for.
	 */
	private int lastId = 1;
	private int count = 20;
	private Boolean hasElse = false;
	/**
	 * Holds the live instance. onDestroy clears it only when it still points at this instance, so
	 * a newer instance's reference is never wiped.
	 */
	static Activity mineShoppingMallActivity;
	private int pageIndex = 1;
	private int responsePage = 1;
	private FloatScrollView floatScrollView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ImageView ivProgressBar;
	private ImageView ivProgressBg;
	/**
	 * Set while a next-page request is in flight, so repeated scroll-end events cannot advance
	 * pageIndex more than once. It is cleared on every reply, whether the reply succeeded or
	 * failed.
	 */
	private boolean isLoadingLock = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_shopping_mall);
        mineShoppingMallActivity=this;
        initView();
        askForData();
    }

	@Override
	protected void onDestroy() {
		if(mineShoppingMallActivity == this){
			mineShoppingMallActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("积分商城");
		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		xlv_goods=(xListView) findViewById(R.id.xlv_goods);
		findViewById(R.id.l_mineshopping_empty).setVisibility(View.GONE);
		swipeRefreshLayout=(SwipeRefreshLayout) findViewById(R.id.srl_mineshopping);
		// The list container stays hidden until the first reply arrives; onGetIntegralGoodsList
		// then hides the progress bar and shows it.
		swipeRefreshLayout.setVisibility(View.GONE);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		floatScrollView = (FloatScrollView)findViewById(R.id.fsl_mineshopping);
		floatScrollView.setOnScrollEndListener(this);
	}
	private void askForData() {
		GetIntegralGoodsListTask task = new GetIntegralGoodsListTask(this);
		// Captures the page number at request time. The callback copies it into responsePage, so
		// the shared handler can tell which request a reply belongs to.
		final int page = pageIndex;
		task.setListener(new GetIntegralGoodsListTask.OnGetIntegralGoodsListListener() {
			@Override
			public void onGetIntegralGoodsList(HashMap<String, Object> result) {
				responsePage = page;
				MineShoppingMallActivity.this.onGetIntegralGoodsList(result);
			}
		});
		task.execute(count, pageIndex, "0", "0");
	}
	@Override
	public void onGetIntegralGoodsList(HashMap<String, Object> result) {
		// Callers must supply an Integer "code". A success also needs "hasElse" and "list".
		int code = (Integer) result.get("code");
		isLoadingLock = false;
		if(swipeRefreshLayout.isRefreshing()){
			swipeRefreshLayout.setRefreshing(false);
		}
		// Stale replies are dropped. For example, if page 3 is in flight and the user refreshes
		// (pageIndex becomes 1), the page-3 reply has responsePage 3, which does not equal 1, so
		// it is ignored.
		if(code == 200 && responsePage == pageIndex){
			hasElse = (Boolean) result.get("hasElse");
			List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result.get("list");
			int length = tempList.size();
			// Page 1 replaces the whole list and recreates the adapter. The empty view is shown
			// only when that first page has no items.
			if(pageIndex == 1){
				dataList.clear();
				HashMap<String, Object> tempMap;
				for(int i = 0;i<length;i++){
					tempMap = tempList.get(i);
					dataList.add(tempMap);
				}
				adapter = new adp_integralgoodslist(this, dataList);
				xlv_goods.setAdapter(adapter);
				if(dataList.size() == 0){
					findViewById(R.id.l_mineshopping_empty).setVisibility(View.VISIBLE);
					xlv_goods.setVisibility(View.GONE);
				}else{
					xlv_goods.setVisibility(View.VISIBLE);
					findViewById(R.id.l_mineshopping_empty).setVisibility(View.GONE);
				}
			}
			else{
				HashMap<String, Object> tempMap;
				for(int i = 0;i<length;i++){
					tempMap = tempList.get(i);
					dataList.add(tempMap);
				}
				// Later pages only append to the same dataList, so the adapter built for page 1
				// must already exist. onScrollEnd ensures this by requiring a non-null adapter.
				adapter.notifyDataSetChanged();
			}
		}
		else if(code != 200 && responsePage == pageIndex && pageIndex > 1){
			pageIndex--;
		}
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onRefresh() {
		pageIndex=1;
		askForData();
	}
	@Override
	public void onScrollEnd() {
		// The null adapter check blocks paging before the first page has loaded.
		if(!isLoadingLock && adapter != null){
			isLoadingLock = true;
			pageIndex++;
			askForData();
		}
	}
}
