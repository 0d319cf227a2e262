/*
 * Shows a page of lost-article entries in a list. onCreate loads the saved credentials and device
 * id, builds the views and requests page 1; pull-to-refresh also resets to page 1 and requests
 * again. Each request asks GetLostArticleListTask for count entries of pageindex. onGetLostList
 * then replaces the list contents, rebuilds the adapter and takes the page index the server
 * returns. The refresh layout stays hidden behind a progress bar until the first response arrives.
 */
package com.pelvovo.smartmetro.function.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetLostArticleListTask;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 失物招领列表页面
 */
public class CommunityServiceLostFoundListActivity extends BaseActivity
		implements GetLostArticleListTask.GetLostArticleListListener {

	private ImageView btn_left;
	private TextView tv_title_header;
	private xListView xlv_lost_found;
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private LostListAdapter adapter;
	private LinearLayout layout_empty;
	SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Page size sent with every request.
	 */
	private int count = 20;
	private String uid;
	private String token;
	private String deviceID;
	private SharedPreferences shared;
	/**
	 * Page number for the next request; it is reset to 1 on create and on refresh, then
	 * overwritten from the response.
	 */
	private int pageindex = 1;
	private Boolean hasElse = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_service_lost_found_list);
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();

		initView();
		pageindex = 1;
		askForData();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("失物招领");

		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		xlv_lost_found = (xListView) findViewById(R.id.xlv_lost_found);
		layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
		layout_empty.setVisibility(View.GONE);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_lost);
		// Hidden until onGetLostList runs, so only the progress bar shows during the first load.
		swipeRefreshLayout.setVisibility(View.GONE);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pageindex = 1;
				askForData();
			}
		});

	}

	/**
	 * 请求数据
	 */
	private void askForData() {
		GetLostArticleListTask task = new GetLostArticleListTask(this);
		task.execute(count, pageindex);
		task.setListener(this);
	}

	@Override
	public void onGetLostList(HashMap<String, Object> result) {
		// Stops the refresh spinner first, so it ends whether or not the request succeeded.
		swipeRefreshLayout.setRefreshing(false);
		int code = (Integer) result.get("code");
		if (code == 200) {
			hasElse = (Boolean) result.get("hasElse");
			List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result
					.get("list");
			int length = tempList.size();
			// An empty page hides the list and shows the empty layout, leaving the previous
			// dataList contents in place.
			if (tempList.size() == 0) {
				xlv_lost_found.setVisibility(View.GONE);
				layout_empty.setVisibility(View.VISIBLE);
			} else {
				xlv_lost_found.setVisibility(View.VISIBLE);
				layout_empty.setVisibility(View.GONE);

				// Clears and refills the same list the adapter shares, so each successful response
				// replaces the rows rather than appending a page.
				dataList.clear();
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				adapter = new LostListAdapter(
						CommunityServiceLostFoundListActivity.this, dataList);
				xlv_lost_found.setAdapter(adapter);
				// Read only when entries came back; a non-200 code or an empty page keeps the old
				// value.
				pageindex = (Integer) result.get("pageindex");
			}
		}
		// Runs for every response, failures included, so the loading indicator is removed once any
		// reply arrives.
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Binds each entry map to a row showing its content and time strings. Resource id 0 is passed
	 * to the parent because getView inflates the row layout itself.
	 */
	public class LostListAdapter extends ArrayAdapter {
		private int resource;
		private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		private Context context;

		public LostListAdapter(Context context,
				List<HashMap<String, Object>> list) {
			super(context, 0, list);
			this.context = context;
			this.list = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> map = list.get(position);
			// Reuses a recycled row when one is offered, and inflates lost_listview_item only when
			// none is given.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.lost_listview_item, null);
			}
			String id = (String) map.get("id");
			String title = (String) map.get("content");
			String time = (String) map.get("time");

			
			TextView tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			tv_content.setText(title);
			
			TextView tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			tv_time.setText(time);

			return convertView;
		}
	}

}
