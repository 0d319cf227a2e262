/*
 * Shows a paged list of store goods inside a pull-to-refresh container. onCreate builds the views
 * and asks for page 1, and onRefresh resets pageIndex to 1 and asks again. GetGoodListTask reports
 * back through onGetGoodList. On code 200 that method either replaces dataList and binds a new
 * adapter (page 1) or appends rows and notifies the existing adapter (any other page). After a
 * first page, either the empty placeholder or the list is shown, depending on whether that page
 * had rows.
 */
package com.pelvovo.smartmetro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.adp_tickets;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetGoodListTask;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 功能介绍: 票卡商城
 * <br/>
 * 传入参数：无
 * <br/>
 * 传出参数：无
 * <br/>
 */
public class TicketStoreActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		FloatScrollView.OnScrollEndListener, GetGoodListTask.OnGetGoodListListener {
	private SwipeRefreshLayout swipeRefreshLayout;
	private adp_tickets adapter;
	/**
	 * Backing list handed to adp_tickets. It is changed in place, so notifyDataSetChanged sees
	 * appended rows without a new adapter.
	 */
	private List<HashMap<String, Object>> dataList;
	/**
	 * Page 1 means replace the list in onGetGoodList; any other value means append.
	 */
	private int pageIndex = 1;
	private FloatScrollView floatScrollView;
	private boolean isLoadingLock = false;
	private Boolean hasElse = true;
	private View lempty;
	private xListView listView;
	/**
	 * Static handle to the running instance, assigned in onCreate.
	 */
	public static Activity ticketStoreActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_store);
		ticketStoreActivity = this;
		// Must exist before askForData, because the callback clears and fills it.
		dataList = new ArrayList<HashMap<String, Object>>();
		initView();
		askForData();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title_header);
		tv_title.setText("票卡商城");
		View imgLeft = findViewById(R.id.img_left);
		imgLeft.setVisibility(View.VISIBLE);
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (xListView) findViewById(R.id.xlv_ticketstore_goods);
		lempty = (View) findViewById(R.id.l_ticketstore_empty);
		// The placeholder stays hidden until a first page arrives with zero rows.
		lempty.setVisibility(View.GONE);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_ticketstore);
		swipeRefreshLayout.setOnRefreshListener(this);
		// The whole refresh container stays hidden until the first response reaches onGetGoodList.
		swipeRefreshLayout.setVisibility(View.GONE);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		floatScrollView = (FloatScrollView) findViewById(R.id.fsl_ticketstore);
		floatScrollView.setOnScrollEndListener(this);
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		askForData();
	}

	@Override
	public void onScrollEnd() {
	}

	private void askForData() {
		GetGoodListTask task = new GetGoodListTask(this);
		task.setListener(this);
		// Passes 20 and the current page number to the task. The result arrives asynchronously in
		// onGetGoodList.
		task.execute(20, pageIndex);
	}

	@Override
	public void onGetGoodList(HashMap<String, Object> result) {
		// The container is made visible on every response, whatever its code, so a failed first
		// load still shows it.
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		// The result map must carry an Integer under "code"; unboxing a missing value throws.
		int code = (Integer) result.get("code");
		isLoadingLock = false;
		// The spinner is stopped before the code check, so a failed refresh does not keep
		// spinning.
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
		if (code == 200) {
			hasElse = (Boolean) result.get("hasElse");
			List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result.get("list");
			int length = tempList.size();
			// Example: a refresh returning 0 rows clears dataList, shows lempty and hides the
			// list. Returning 3 rows shows the list with those 3 rows.
			if (pageIndex == 1) {
				dataList.clear();
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				adapter = new adp_tickets(this, dataList);
				listView.setAdapter(adapter);
				if (dataList.size() == 0) {
					lempty.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.VISIBLE);
					lempty.setVisibility(View.GONE);
				}
				// The loading bar is hidden only after a successful first page.
				findViewById(R.id.progressbar).setVisibility(View.GONE);
			} else {
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				// The adapter is the one created for page 1, so an append is only valid after a
				// page-1 success.
				adapter.notifyDataSetChanged();
			}
		}
	}
}
