/*
 * Lists passenger notices and opens each one's page on tap. onCreate reads the stored token and
 * device id, builds the views and asks GetNoticeListTask for the full list with no arguments;
 * pull-to-refresh repeats the same request. onGetNoticeList replaces the list contents and sets a
 * new NoticeListAdapter. Its rows show a title, introduction and image, and start the detail
 * screen with the entry's url. The refresh layout stays hidden behind a progress bar until the
 * first reply.
 */
package com.pelvovo.smartmetro.function.community;

import android.content.Context;
import android.content.Intent;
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
import com.pelvovo.smartmetro.task.GetNoticeListTask;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 圈子-服务-须知列表
 */
public class CommunityServiceShouldKnowListActivity extends BaseActivity
		implements GetNoticeListTask.OnGetNoticeListListener {

	private ImageView btn_left;
	private TextView tv_title_header;
	private xListView xlv_notice;
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private NoticeListAdapter adapter;
	private LinearLayout layout_empty;
	SwipeRefreshLayout refreshLayout;
	private int count = 20;
	private int lastId = 0;
	private String token;
	private String deviceID;
	private SharedPreferences shared;
	private Boolean hasElse = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_service_should_know_list);
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		initView();
		// No page or count is sent, unlike the lost-article list, so each request reloads the
		// whole list.
		askForData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("乘客须知");

		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		xlv_notice = (xListView) findViewById(R.id.xlv_notice);
		layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
		layout_empty.setVisibility(View.GONE);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_serviceknow);
		// Kept hidden until onGetNoticeList runs, so only the progress bar shows during the first
		// load.
		refreshLayout.setVisibility(View.GONE);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				askForData();
			}
		});
	}

	/**
	 * 请求数据
	 */
	private void askForData() {
		GetNoticeListTask task = new GetNoticeListTask(this);
		task.execute();
		task.setListener(this);
	}

	@Override
	public void onGetNoticeList(HashMap<String, Object> result) {
		// Ends the refresh spinner for any reply, successful or not.
		refreshLayout.setRefreshing(false);
		int code = (Integer) result.get("code");
		if (code == 200) {
			hasElse = (Boolean) result.get("hasElse");
			List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result
					.get("list");
			int length = tempList.size();
			// An empty list swaps in the empty layout and leaves dataList as it was.
			if (tempList.size() == 0) {
				layout_empty.setVisibility(View.VISIBLE);
				xlv_notice.setVisibility(View.GONE);
			} else {
				layout_empty.setVisibility(View.GONE);
				xlv_notice.setVisibility(View.VISIBLE);

				// The same dataList is cleared and refilled, then handed to a fresh adapter, so a
				// refresh replaces the rows rather than appending them.
				dataList.clear();
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				adapter = new NoticeListAdapter(
						CommunityServiceShouldKnowListActivity.this, dataList);
				xlv_notice.setAdapter(adapter);
			}
		}
		// Runs after every reply, so even a failed first load hides the progress bar and shows the
		// refresh layout for another pull.
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Adapts notice maps to rows: each map is read for title, introduction, image and url strings,
	 * and FinalBitmap loads the image address into the row's picture.
	 */
	public class NoticeListAdapter extends ArrayAdapter {

		private int resource;
		private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		private Context context;
		private FinalBitmap fbm;

		public NoticeListAdapter(Context context,
				List<HashMap<String, Object>> list) {
			super(context, 0, list);
			this.context = context;
			this.list = list;
			// One FinalBitmap per adapter; since onGetNoticeList builds a new adapter for each
			// reply, each refresh creates another.
			fbm = FinalBitmap.create(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> map = list.get(position);
			// Inflates the item layout only when no recycled row is offered.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi
						.inflate(
								R.layout.activity_community_service_should_know_list_item,
								null);
			}
			String id = (String) map.get("id");
			String title = (String) map.get("title");
			String introduction = (String) map.get("introduction");
			String image = (String) map.get("image");
			String time = (String) map.get("time");
			final String url = (String) map.get("url");

			ImageView img_photo = (ImageView) convertView
					.findViewById(R.id.img_photo);
			fbm.display(img_photo, image);

			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			tv_title.setText(title);

			TextView tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			tv_content.setText(introduction);

			// The listener is set on every bind, so a recycled row opens the url of the entry it
			// now shows, not the one it first held.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent( CommunityServiceShouldKnowListActivity.this,
							CommunityServiceShouldKnowDetailActivity.class);
					// Only the url is passed, which is what the detail screen loads into its
					// WebView.
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
