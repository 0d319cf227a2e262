/*
 * Shows metro lines as a column of tappable tiles and the stations of the selected line as an
 * expandable list, where an expanded station shows next-train countdowns for up to two directions.
 * onResume reads the stored token and calls askForGetLine1, whose reply reaches onGetLine1; that
 * builds the tiles with showStationList, which calls selectStationList to fill items and the
 * adapter. Expanding a station requests its real-time data, and OnGetStationsInTimeDataList stores
 * it as one ChildItem. A one-second Runnable counts those times down and requests them again when
 * one runs out; countDownGeneration keeps only the newest Runnable alive and isCountDown stops it
 * on pause. The collect icon toggles a favourite, and the reply updates both lineList and items.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.location.StationDetailActivity;
import com.pelvovo.smartmetro.task.CollectAndCanelStationTask;
import com.pelvovo.smartmetro.task.GetLine1;
import com.pelvovo.smartmetro.task.GetStationsInTimeDataListTask;
import com.pelvovo.smartmetro.util.ToolUtils;
import com.pelvovo.smartmetro.util.Utils;
import com.pelvovo.smartmetro.widget.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationListActivity extends BaseActivity implements
		GetLine1.OnGetLine1Listener,
		GetStationsInTimeDataListTask.OnGetStationsInTimeDataListListener,
		CollectAndCanelStationTask.OnCollectAndCanelStationListener {
	private SharedPreferences shared;
	private boolean isLoginBack = false;
	private String uid;
	private ImageView img_back;
	private String deviceID;
	private String token;
	private TextView tv_title_header;
	private ImageView img_right, img_left;
	private LinearLayout layout_right;
	/**
	 * Index into lineList of the highlighted line; it is kept across reloads, so a resume shows
	 * the same line again.
	 */
	private int selectedIndex = 0;
	private LinearLayout lineLL;
	/**
	 * Raw line maps from the GetLine1 reply, each with LineNo and StationList;
	 * OnCollectAndCanelStation edits these maps so a rebuilt list keeps favourite state.
	 */
	private List<HashMap<String, Object>> lineList;
	private AnimatedExpandableListView listView;
	private ExampleAdapter adapter;
	/**
	 * Groups of the line now shown; selectStationList replaces it with a new list, and
	 * askForGetStationsInTimeDataList compares list identity to drop replies meant for an older
	 * list.
	 */
	List<GroupItem> items;
	private ProgressBar progressBar;
	/**
	 * LineNo of the selected line, used to pick this line's direction records out of a station's
	 * real-time data.
	 */
	private String nowLineNo;
	/**
	 * While true the countdown Runnable reposts itself; onPause clears it and onGetLine1 sets it
	 * again.
	 */
	private boolean isCountDown = false;
	/**
	 * Raised by each onGetLine1 call; a countdown Runnable keeps running only while its captured
	 * value still matches.
	 */
	private int countDownGeneration = 0;
	private int selectedGroupIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_list);
		getIntent();
		// The device ID and the token read below are sent with every server request made here.
		deviceID = MyApplication.getInstance().getUniqueID();
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		initHeadView();
		// Container for the line tiles; showStationList only appends to it, so callers clear it
		// first.
		lineLL = (LinearLayout) findViewById(R.id.lineno_ll);
	}

	@Override
	protected void onPause() {
		// Clearing the flag lets the countdown run at most one more tick and then stop reposting;
		// onResume restarts it through askForGetLine1 and onGetLine1.
		isCountDown = false;
		super.onPause();
	}

	/**
	 * With no stored token the request goes out in mode "1" with empty credentials, otherwise in
	 * mode "0" with the token and device ID; the reply arrives in onGetLine1.
	 */
	private void askForGetLine1() {
		GetLine1 askTask = new GetLine1(StationListActivity.this);
		askTask.setListener(this);
		if (token == null || token.equals("")) {
			askTask.execute("1", "", "");
		} else {
			askTask.execute("0", token, deviceID);
		}
	}

	/**
	 * isCollect is "1" to collect and "0" to cancel, as chosen by the collect click handler from
	 * the station's current state.
	 */
	private void askForCollectAndCanelStation(String stationId, String isCollect) {
		CollectAndCanelStationTask askTask = new CollectAndCanelStationTask(
				StationListActivity.this);
		askTask.setListener(this);
		askTask.execute(stationId, isCollect, token, deviceID);
	}

	private void askForGetStationsInTimeDataList(String stationId, int nowIndex) {
		GetStationsInTimeDataListTask askTask = new GetStationsInTimeDataListTask(
				StationListActivity.this, nowIndex);
		// The list in use when the request starts is captured so that a reply is passed on only if
		// items is still that same list; otherwise, after a line switch or reload, the reply's
		// index would land on a station of the new list.
		final List<GroupItem> requestItems = items;
		askTask.setListener(new GetStationsInTimeDataListTask.OnGetStationsInTimeDataListListener() {
			@Override
			public void OnGetStationsInTimeDataList(HashMap<String, Object> result, int index) {
				if (requestItems == items) {
					StationListActivity.this.OnGetStationsInTimeDataList(result, index);
				}
			}
		});
		askTask.execute(stationId);
	}

	private void initHeadView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("站点列表");
		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.GONE);
		layout_right = (LinearLayout) findViewById(R.id.layout_right);
		// The left header image serves as the back button and closes this screen.
		img_back = (ImageView) findViewById(R.id.img_left);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StationListActivity.this.finish();
			}
		});
	}

	@SuppressWarnings("unused")
	@Override
	public void onGetLine1(HashMap<String, Object> result) {
		// Only a code of 200 rebuilds the tiles, but a new countdown is started below in either
		// case.
		if ((Integer) result.get("code") == 200) {
			lineList = (List<HashMap<String, Object>>) result.get("LineList");
			lineLL.removeAllViews();
			showStationList();
		}
		final Handler handler = new Handler();
		// Taking a fresh generation makes any Runnable from an earlier call return at its next
		// tick without reposting. For example, two resumes give generations 1 and 2, and Runnable
		// 1 then sees 2 != 1 and stops.
		final int generation = ++countDownGeneration;

		// counts the remaining times down every second and reloads a station when a train is due
		Runnable showProgress = new Runnable() {
			public void run() {
				if (generation != countDownGeneration) {
					return;
				}
				// Before the first list is built there is nothing to count, so the Runnable only
				// keeps polling once a second.
				if (items == null) {
					if (isCountDown) {
						handler.postDelayed(this, 1000);
					}
				} else {
					ToolUtils tool = new ToolUtils();
					for (int i = 0; i < items.size(); i++) {
						List<ChildItem> list = items.get(i).items;
						// Only the first child is ticked; a collapsed group has an empty child
						// list and is skipped. For example, remaintime1 61 becomes 60 and is shown
						// through secondToTime.
						if (list != null && list.size() > 0) {
							ChildItem tempItem = list.get(0);
							tempItem.remaintime1--;
							tempItem.tv_next1 = tool
									.secondToTime(tempItem.remaintime1);
							tempItem.remaintime2--;
							tempItem.tv_next2 = tool
									.secondToTime(tempItem.remaintime2);
							adapter.notifyDataSetChanged();
							// Once either direction falls below 1 (for example 1 becomes 0), the
							// station is requested again on every tick until a reply brings new
							// times; a direction stored as -1 for no schedule stays below 1, so it
							// keeps requesting each second while expanded.
							if (tempItem.remaintime2 < 1
									|| tempItem.remaintime1 < 1) {
								askForGetStationsInTimeDataList(
										items.get(i).stationId, i);
							}
						}
					}
					if (isCountDown) {
						handler.postDelayed(this, 1000);
					}
				}
			}
		};
		isCountDown = true;
		handler.postDelayed(showProgress, 1000);
	}

	/**
	 * Rebuilds the tile column: one 70dp tile per line with its line image and a bottom divider.
	 * The selected tile is white and has no right divider so it joins the station list, while the
	 * others are light gray with a 1px right divider. It then loads the selected line's stations
	 * and hides the progress bar.
	 */
	private void showStationList() {
		ToolUtils tool = new ToolUtils();
		int heightPx = tool.dip2px(StationListActivity.this, 70);
		// Set before the tiles and stations are built, so later real-time replies are filtered by
		// this line.
		nowLineNo = lineList.get(selectedIndex).get("LineNo").toString();
		for (int i = 0; i < lineList.size(); i++) {
			final HashMap<String, Object> lineMap = lineList.get(i);
			final String lineNo = lineMap.get("LineNo").toString();
			RelativeLayout rl = new RelativeLayout(StationListActivity.this);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					heightPx);
			rl.setLayoutParams(rllp);
			if (i == selectedIndex) {
				rl.setBackgroundColor(Color.parseColor("#ffffff"));
			} else {
				rl.setBackgroundColor(Color.parseColor("#f9f9f9"));
			}

			ImageView ivNo = new ImageView(StationListActivity.this);
			RelativeLayout.LayoutParams lpNo = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					heightPx);
			lpNo.addRule(RelativeLayout.CENTER_IN_PARENT);
			ivNo.setLayoutParams(lpNo);
			ivNo.setImageResource(Utils.getMapStationImageByLineNos(lineNo));
			rl.addView(ivNo);

			View viewRight = new View(StationListActivity.this);
			RelativeLayout.LayoutParams rlRightView = new RelativeLayout.LayoutParams(
					1,
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			viewRight.setBackgroundColor(Color.parseColor("#d9d9d9"));
			rlRightView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			viewRight.setLayoutParams(rlRightView);
			if (i == selectedIndex) {
				viewRight.setVisibility(View.GONE);
			} else {
				viewRight.setVisibility(View.VISIBLE);
			}
			rl.addView(viewRight);

			View viewBottom = new View(StationListActivity.this);
			RelativeLayout.LayoutParams rlBottomView = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			viewBottom.setBackgroundColor(Color.parseColor("#d9d9d9"));
			rlBottomView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			viewBottom.setLayoutParams(rlBottomView);
			rl.addView(viewBottom);
			// A per-tile copy of the index for the click handler; a tap selects that line and
			// rebuilds the whole column and station list.
			final int nowIndex = i;
			rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedIndex = nowIndex;
					lineLL.removeAllViews();
					showStationList();

				}
			});

			lineLL.addView(rl);
		}
		// Loads the stations of the selected line into the expandable list.
		if (lineList.size() >= selectedIndex) {
			HashMap<String, Object> lineMapFirst = lineList.get(selectedIndex);
			selectStationList(lineMapFirst);
		}
		// A filler tile after the last line carries the right divider down to the bottom of the
		// column.
		RelativeLayout rlLast = new RelativeLayout(StationListActivity.this);
		RelativeLayout.LayoutParams lpLast = new RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		rlLast.setLayoutParams(lpLast);

		View viewLast = new View(StationListActivity.this);
		RelativeLayout.LayoutParams lpViewLast = new RelativeLayout.LayoutParams(
				1, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		lpViewLast.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		viewLast.setBackgroundColor(Color.parseColor("#d9d9d9"));
		viewLast.setLayoutParams(lpViewLast);
		rlLast.addView(viewLast);
		lineLL.addView(rlLast);
		findViewById(R.id.progressbar).setVisibility(View.GONE);
	}

	/**
	 * Turns the line's StationList maps (Name, Id, IsCollect) into groups, each starting with no
	 * child, so an expanded station shows no row until its real-time reply arrives. A new items
	 * list is created here, which makes replies still pending for the old list be dropped. The
	 * adapter holds this same list, so later changes to its elements show after
	 * notifyDataSetChanged.
	 */
	public void selectStationList(HashMap<String, Object> selectlineMap) {
		items = new ArrayList<StationListActivity.GroupItem>();
		final List<HashMap<String, Object>> stationList = (List<HashMap<String, Object>>) selectlineMap
				.get("StationList");

		for (int j = 0; j < stationList.size(); j++) {
			HashMap<String, Object> stationMap = stationList.get(j);
			GroupItem item = new GroupItem();
			item.title = stationMap.get("Name").toString();
			item.stationId = stationMap.get("Id").toString();
			item.isCollect = (Boolean) stationMap.get("IsCollect");
			item.items = new ArrayList<StationListActivity.ChildItem>();
			items.add(item);
			adapter = new ExampleAdapter(StationListActivity.this);
			adapter.setData(items);
		}
		listView = (AnimatedExpandableListView) findViewById(R.id.station_expandable_list);
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		// Returning true takes over the click so the animated expand and collapse are used.
		// Collapsing empties the child list, which stops the countdown from ticking and requesting
		// that station; expanding first requests the data, then opens the group with no child
		// until the reply fills one.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				Log.e("groupPosition", groupPosition + "");
				if (listView.isGroupExpanded(groupPosition)) {
					listView.collapseGroupWithAnimation(groupPosition);
					items.get(groupPosition).items = new ArrayList<StationListActivity.ChildItem>();
				} else {
					// stationList and items share their indices, so the group position also picks
					// the station ID here.
					askForGetStationsInTimeDataList(stationList
							.get(groupPosition).get("Id").toString(),
							groupPosition);
					selectedGroupIndex = groupPosition;
					listView.expandGroupWithAnimation(groupPosition);
				}
				return true;
			}

		});

	}

	@Override
	public void OnCollectAndCanelStation(HashMap<String, Object> result) {
		// A station ID can match in more than one line's list, so every match in lineList gets the
		// new IsCollect; a later rebuild from lineList then keeps it. The shown group is updated
		// too, and the refresh changes both its icon and the direction of the next toggle.
		if ((Integer) result.get("code") == 200) {
			for (int i = 0; i < lineList.size(); i++) {
				List<HashMap<String, Object>> stationList = (List<HashMap<String, Object>>) lineList
						.get(i).get("StationList");
				for (int j = 0; j < stationList.size(); j++) {
					HashMap<String, Object> stationMap = stationList.get(j);
					if (stationMap.get("Id").toString()
							.equals(result.get("StationId").toString())) {
						stationMap.put("IsCollect", result.get("IsCollect"));
					}
				}
			}

			for (int i = 0; i < items.size(); i++) {
				GroupItem gItem = items.get(i);
				if (gItem.stationId.equals(result.get("StationId").toString())) {
					gItem.isCollect = (Boolean) result.get("IsCollect");
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void OnGetStationsInTimeDataList(HashMap<String, Object> result,
			int nowIndex) {
		ToolUtils tool = new ToolUtils();
		// Only the first entry of StationList is read; it is a list of direction records for this
		// station.
		if ((Integer) result.get("code") == 200) {
			List<ChildItem> tempItems = new ArrayList<StationListActivity.ChildItem>();
			ChildItem item1 = new ChildItem();
			List<List<HashMap<String, Object>>> stationList = (List<List<HashMap<String, Object>>>) result
					.get("StationList");
			if (stationList.size() == 0) {
				return;
			}
			List<HashMap<String, Object>> wayList = stationList.get(0);
			int wayIndex = 0;
			HashMap<String, Object> firstData = new HashMap<String, Object>();
			HashMap<String, Object> secondData = new HashMap<String, Object>();
			// The first two records whose LineNo equals nowLineNo become directions 1 and 2, and
			// records of other lines are skipped. For example, with LineNo values [2, 1, 1, 1] and
			// nowLineNo "1", the records at indices 1 and 2 are taken and the loop breaks before
			// index 3.
			for (int i = 0; i < wayList.size(); i++) {
				if (wayList.get(i).get("LineNo").toString().equals(nowLineNo)) {
					if (wayIndex == 1) {
						secondData = wayList.get(i);
						break;
					} else if (wayIndex == 0) {
						firstData = wayList.get(i);
					}
					wayIndex++;
				}
			}

			if (!firstData.isEmpty()) {
				item1.way_start1 = firstData.get("StartStation").toString();
				item1.way_end1 = firstData.get("EndStation").toString();
				item1.tv_first1 = firstData.get("StartTime").toString();
				item1.tv_last1 = firstData.get("EndTime").toString();
				List<HashMap<String, Object>> timeScheduleList1 = (List<HashMap<String, Object>>) firstData
						.get("InTimeScheduleList");
				// The first scheduled train's RemainingTime seeds the countdown; an empty schedule
				// stores -1.
				if (timeScheduleList1.size() > 0) {
					item1.remaintime1 = Integer.valueOf(timeScheduleList1.get(0)
							.get("RemainingTime").toString());
					item1.tv_next1 = tool.secondToTime(item1.remaintime1);
				} else {
					item1.remaintime1 = -1;
					item1.tv_next1 = tool.secondToTime(item1.remaintime1);
				}
			}

			if (!secondData.isEmpty()) {
				item1.way_start2 = secondData.get("StartStation").toString();
				item1.way_end2 = secondData.get("EndStation").toString();
				item1.tv_first2 = secondData.get("StartTime").toString();
				item1.tv_last2 = secondData.get("EndTime").toString();
				List<HashMap<String, Object>> timeScheduleList2 = (List<HashMap<String, Object>>) secondData
						.get("InTimeScheduleList");
				if (timeScheduleList2.size() > 0) {
					item1.remaintime2 = Integer.valueOf(timeScheduleList2.get(0)
							.get("RemainingTime").toString());
					item1.tv_next2 = tool.secondToTime(item1.remaintime2);
				} else {
					item1.remaintime2 = -1;
					item1.tv_next2 = tool.secondToTime(item1.remaintime2);
				}
			}
			// The group at the index given when the request started gets exactly one child,
			// replacing whatever it had.
			tempItems.add(item1);
			items.get(nowIndex).items = tempItems;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * One station row; its items holds either no child or the one ChildItem built from real-time
	 * data.
	 */
	private static class GroupItem {
		String stationId;
		String title;
		Boolean isCollect;
		List<ChildItem> items;
	}

	/**
	 * Real-time data for the two directions, suffixed 1 and 2; remaintime is in seconds and is
	 * counted down by the Runnable, and tv_next is the formatted text of that value.
	 */
	private static class ChildItem {
		String way_start1;
		String way_end1;
		String tv_first1;
		String tv_last1;
		String tv_next1;
		int remaintime1;
		String way_start2;
		String way_end2;
		String tv_first2;
		String tv_last2;
		String tv_next2;
		int remaintime2;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The uid and token are read again on every resume so a login made on another screen takes
		// effect, and the lines are reloaded, which restarts the countdown.
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		askForGetLine1();
	}

	/**
	 * These cache a row's view lookups in its tag so recycled rows skip findViewById.
	 */
	private static class ChildHolder {
		TextView tv_first1, tv_last1, way_start1, way_end1, tv_next1;
		TextView tv_first2, tv_last2, way_start2, way_end2, tv_next2;
		ImageView img_collect, img_detail;
	}

	private static class GroupHolder {
		TextView title;
	}

	/**
	 * Adapter for our list of {@link GroupItem}s.
	 */
	private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
		private LayoutInflater inflater;

		public void setData(List<GroupItem> items) {
			this.items = items;
		}

		/**
		 * Set by setData to the activity's items list, which must happen before the adapter is
		 * attached.
		 */
		private List<GroupItem> items;

		public ExampleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public ChildItem getChild(int groupPosition, int childPosition) {
			return items.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Binds the real-time row; first and last train times pass through timeFormat. The
		 * listeners are set again on each bind so a recycled row acts for its current station. The
		 * collect state is captured at bind time, so a tap sends "0" when the station is collected
		 * and "1" otherwise.
		 */
		@Override
		public View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildItem item = getChild(groupPosition, childPosition);

			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.station_list_item,
						parent, false);
				holder.img_collect = (ImageView) convertView
						.findViewById(R.id.img_collect);
				holder.img_detail = (ImageView) convertView
						.findViewById(R.id.img_detail);
				holder.tv_first1 = (TextView) convertView
						.findViewById(R.id.tv_first1);
				holder.tv_first2 = (TextView) convertView
						.findViewById(R.id.tv_first2);
				holder.tv_last1 = (TextView) convertView
						.findViewById(R.id.tv_last1);
				holder.tv_last2 = (TextView) convertView
						.findViewById(R.id.tv_last2);

				holder.tv_next1 = (TextView) convertView
						.findViewById(R.id.tv_next1);
				holder.tv_next2 = (TextView) convertView
						.findViewById(R.id.tv_next2);
				holder.way_end1 = (TextView) convertView
						.findViewById(R.id.way_end1);
				holder.way_end2 = (TextView) convertView
						.findViewById(R.id.way_end2);
				holder.way_start1 = (TextView) convertView
						.findViewById(R.id.way_start1);
				holder.way_start2 = (TextView) convertView
						.findViewById(R.id.way_start2);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			ToolUtils tool = new ToolUtils();
			holder.tv_next1.setText(item.tv_next1);
			holder.tv_next2.setText(item.tv_next2);
			holder.tv_last1.setText(tool.timeFormat(item.tv_last1));
			holder.tv_last2.setText(tool.timeFormat(item.tv_last2));
			holder.way_start1.setText(item.way_start1);
			holder.way_start2.setText(item.way_start2);
			holder.way_end1.setText(item.way_end1);
			holder.way_end2.setText(item.way_end2);
			holder.tv_first1.setText(tool.timeFormat(item.tv_first1));
			holder.tv_first2.setText(tool.timeFormat(item.tv_first2));
			if (items.get(groupPosition).isCollect) {
				holder.img_collect.setBackgroundResource(R.drawable.collect_on);
			} else {
				holder.img_collect
						.setBackgroundResource(R.drawable.collect_off);
			}
			final String stationId = items.get(groupPosition).stationId;
			final String stationName = items.get(groupPosition).title;
			final Boolean fIsCollect = items.get(groupPosition).isCollect;
			// Opens the station's detail screen with its ID and name as extras.
			holder.img_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shared = getSharedPreferences("userInfo",
							Context.MODE_PRIVATE);
					uid = shared.getString("uid", "");
					Intent intent = new Intent(StationListActivity.this,
							StationDetailActivity.class);
					intent.putExtra("id", stationId);
					intent.putExtra("name", stationName);
					startActivity(intent);
				}
			});
			holder.img_collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askForCollectAndCanelStation(stationId, fIsCollect ? "0"
							: "1");
				}
			});
			return convertView;
		}

		/**
		 * Zero until a real-time reply fills the group, and zero again after a collapse.
		 */
		@Override
		public int getRealChildrenCount(int groupPosition) {
			return items.get(groupPosition).items.size();
		}

		@Override
		public GroupItem getGroup(int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		/**
		 * Group and child IDs are plain positions, and hasStableIds reports them as stable.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupItem item = getGroup(groupPosition);
			GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.station_group_item,
						parent, false);
				holder.title = (TextView) convertView
						.findViewById(R.id.textTitle);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			holder.title.setText(item.title);
			ImageView parentImageViw = (ImageView) convertView
					.findViewById(R.id.arrow);
			// The arrow points up when the group is open and down when it is closed.
			if (isExpanded) {
				parentImageViw.setBackgroundResource(R.drawable.listup);
			} else {
				parentImageViw.setBackgroundResource(R.drawable.listdown);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}
}
