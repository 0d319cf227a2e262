/*
 * Shows messages fetched by GetMessagesTask in a swipe-to-refresh list. Each onResume and each
 * pull-down resets lastId to 0 and runs the task with the status string, a page size of 20,
 * lastId, the token from the userInfo preferences and the device id. onGetMessages either rebuilds
 * the list and adapter or appends to them, stores the lastId returned for the next request and
 * stops the refresh spinner. MessageAdapter renders each message's content and send time and opens
 * its url in WebViewUrlActivity when tapped.
 */
package com.pelvovo.smartmetro.function.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetMessagesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MineInformationCenterActivity extends BaseActivity implements GetMessagesTask.GetMessagesListener {

	private ImageView btn_left; 
	private ImageView img_right;
	private TextView tv_title_header;
	private ListView lv_message;
	private MessageAdapter adapter;
	private SwipeRefreshLayout srl_message;
	/**
	 * Backing list shared by reference with MessageAdapter, so appending here and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * count is the page size sent with each request; lastId is 0 for a first page and otherwise
	 * the value returned by the previous response.
	 */
	private int count = 20;
	private int lastId = 0;
	private Boolean hasElse = false;
	private String status = "0";
	private String token;
	private SharedPreferences shared;
	private String deviceID; // 设备唯一标识符
	private LinearLayout layout_empty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_mine_information_center);
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Token and device id are read once in onCreate and reused by every request.
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		initView();
	}

	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("消息中心");
		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MineInformationCenterActivity.this.finish();
			}
		});

		lv_message = (ListView) findViewById(R.id.lv_message);
		srl_message = (SwipeRefreshLayout) findViewById(R.id.srl_message);
		srl_message.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				lastId = 0;
				askForData();
			}
		});
		
		layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
		// Hidden until a first response shows whether there are any messages.
		layout_empty.setVisibility(View.GONE);
	}

	// 获取数据
	private void askForData() {
		GetMessagesTask task = new GetMessagesTask(this);
		task.setListener(this);
		task.execute(status, count, lastId, token, deviceID);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume reloads the first page, so returning from a message's web page
		// shows current data.
		lastId = 0;
		askForData();
	}

	@Override
	public void onGetMessages(HashMap<String, Object> result) {
		// The reply must carry an Integer code, a Boolean hasElse, the message list and an Integer
		// lastId; on any other code the list is left as it was.
		if ((Integer) result.get("code") == 200) {
			hasElse = (Boolean) result.get("hasElse");
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result.get("list");
			int length = tempList.size();
			// Only a lastId of 0 rebuilds the list and adapter. Refreshes and resumes reset
			// lastId to 0 first; any other lastId takes the append branch.
			if (lastId == 0) {
				dataList.clear();
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				adapter = new MessageAdapter(this, dataList);
				lv_message.setAdapter(adapter);
				
				// An empty first page shows the empty layout over a transparent list; otherwise
				// the placeholder is hidden and the list gets a white background.
				if (dataList.size()==0) {
					layout_empty.setVisibility(View.VISIBLE);
					lv_message.setBackgroundColor(Color.TRANSPARENT);
				} else {
					layout_empty.setVisibility(View.INVISIBLE);
					lv_message.setBackgroundColor(Color.WHITE);
				}
			} else {
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				adapter.notifyDataSetChanged();
			}
			// Updated only after the branch above, because that check must see the lastId the
			// request was made with.
			lastId = (Integer) result.get("lastId");
		}

		// Runs for failed replies too, so the spinner stops after every response.
		srl_message.setRefreshing(false);
	}

	/**
	 * 消息适配器
	 */
	public class MessageAdapter extends ArrayAdapter {

		/**
		 * Replaced in the constructor by the activity's dataList, the same list that is also
		 * handed to the ArrayAdapter superclass.
		 */
		private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		private Context context;
		private int resource;

		public MessageAdapter(Context context, List<HashMap<String, Object>> list) {
			super(context, 0, list);
			this.context = context;
			this.list = list;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> map = list.get(position);
			// Rows are inflated only when no recycled view is offered; a reused view keeps its
			// layout and is rebound below.
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_center_listview_item, null);
			}
			
			final String senderId = (String) map.get("senderID");
			String senderName = (String) map.get("senderName");
			String title = (String) map.get("title");
			String content = (String) map.get("content");
			String sendTime = (String) map.get("sendTime");
			String msgStatus = (String) map.get("status");
			final String url = (String) map.get("url");
			
			
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// Only the message content and send time are displayed in a row.
			tv_name.setText(content);
			
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			tv_time.setText(sendTime);
			
			// The listener is set on every bind so a recycled row opens the url of its current
			// message, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MineInformationCenterActivity.this, WebViewUrlActivity.class);
					intent.putExtra("which", 5);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
}
