/*
 * Shows the user's favourite metro stations with live countdowns to the next trains for each line
 * direction. onCreate reads the token and device ID and requests the favourites list. That
 * callback joins the station ids and requests timetable data for all of them, and the timetable
 * callback stores each station's line list and builds the adapter. A one-second Handler loop
 * decrements every remaining time in the shared stationList, reloads single stations whose time
 * has run out, and redraws the list. Deleting, pinning and returning from the station picker all
 * run background tasks whose callbacks edit or reload that same list.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.location.StationDetailActivity;
import com.pelvovo.smartmetro.task.ChangeCollectStationTask;
import com.pelvovo.smartmetro.task.CollectAndCanelStationTask;
import com.pelvovo.smartmetro.task.GetStationCollectListTask;
import com.pelvovo.smartmetro.task.GetStationsInTimeDataListTask;
import com.pelvovo.smartmetro.util.ToolUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each of the four tasks is started by its own askFor method and reports to the matching callback
 * with a result map holding an Integer under code, where 200 means success.
 */
public class StationCollectionActivity extends BaseActivity implements GetStationCollectListTask.onGetStationCollectListListener,GetStationsInTimeDataListTask.OnGetStationsInTimeDataListListener,CollectAndCanelStationTask.OnCollectAndCanelStationListener,ChangeCollectStationTask.ChangeCollectStationListener {

	private ImageView img_back,img_right;
	private ListView stationListView;
	private TextView tv_title_header;
	private LinearLayout layout_right;
	private StationCollectionAdapter stationCollectionAdapter;
	/**
	 * Station maps from the favourites response, later given a LineList of direction entries and a
	 * nowShow index; the ticker, the callbacks and the adapter all read and change this one list.
	 */
	private List<HashMap<String,Object>> stationList;
	/**
	 * Last timetable response: one inner list of direction entries per requested station, in the
	 * order the ids were sent.
	 */
	private List<List<HashMap<String,Object>>> timeList;
	private SharedPreferences shared;
	private String uid,token;
	private String deviceID;
	private ImageView img_left;
	private ProgressBar progressBar;
	private int lastStationId;
	private Handler handler;

	/**
	 * Stays hidden until onGetStationCollectList makes it visible.
	 */
	SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_collection);

		getIntent();
		deviceID = MyApplication.getInstance().getUniqueID();
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getString("uid","");
		token=shared.getString("token","");

		initHeadView();

		stationListView = (ListView) findViewById(R.id.listview_station_collect);
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_stations);
        swipeRefreshLayout.setVisibility(View.GONE);
        // Pull-to-refresh reloads the whole favourites list, which in turn requests timetables for
        // every station again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                askForGetStationCollectList();
            }
        });

		askForGetStationCollectList();

		// Counts the remaining times down every second and reloads a station's data once a time runs out
		handler = new Handler();
		// The runnable reposts itself through this every second, whether or not stations are
		// loaded, so the loop runs until onDestroy clears the handler.
		Runnable runnable = new Runnable(){
			public void run() {
				if(stationList != null && stationList.size() != 0){
					for(int i=0;i<stationList.size();i++){
						HashMap<String, Object> station = stationList.get(i);
						// The id is sent alone together with index i, so the timetable callback
						// replaces only this station's lines.
						String stationId = station.get("Id").toString();
						List<HashMap<String, Object>> lineList = (List<HashMap<String, Object>>)station.get("LineList");
						if (lineList != null) {
							for (int k = 0; k < lineList.size(); k++) {
								List<HashMap<String, Object>> timeList = (List<HashMap<String, Object>>) lineList.get(k).get("InTimeScheduleList");
								for (int j = 0; timeList != null && j < timeList.size(); j++) {
									HashMap<String, Object> timeObject = timeList.get(j);
									// Going through toString reads the value whatever type the
									// task stored; after the first tick it is the Integer written
									// back below.
									int remainingTime = Integer.valueOf(timeObject.get("RemainingTime").toString());
									remainingTime--;
									// Example: a stored 0 becomes -1 and triggers a reload for
									// this station. Each expired entry in a pass sends its own
									// request, and the negative value stays stored until the reply
									// replaces the line list.
									if (remainingTime < 0) {
										askForGetStationsInTimeDataList(stationId, i);
									}
									timeObject.put("RemainingTime", remainingTime);
								}
							}
						}
					}
					// The adapter is null until the first full timetable response, so ticks before
					// that only change the data.
					if (stationCollectionAdapter != null) {
						stationCollectionAdapter.notifyDataSetChanged();
					}
					handler.postDelayed(this, 1000);
				}

				else
					handler.postDelayed(this, 1000);
		    }
		};
		handler.postDelayed(runnable, 1000);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A null token removes every pending post, which stops the self-reposting ticker.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private void askForGetStationCollectList() {
        GetStationCollectListTask task = new GetStationCollectListTask(this);
        task.setListener(this);
		// The task receives the token first and the device ID second.
		task.execute(token,deviceID);
	}

	private void initHeadView(){
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("站点收藏");

		img_back = (ImageView) findViewById(R.id.img_left);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setImageResource(R.drawable.nav_ico_add);
		img_right.setVisibility(View.VISIBLE);
		img_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StationCollectionActivity.this, StationListActivity.class);
				// Request code 24 is the one onActivityResult checks to reload after the picker
				// closes.
				startActivityForResult(intent, 24);
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBar);


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the resultCode, and shows the progress bar until the timetable callback
		// hides it.
		if(requestCode == 24){
			progressBar.setVisibility(View.VISIBLE);
			askForGetStationCollectList();
		}
	}

	@Override
	public void onGetStationCollectList(HashMap<String, Object> result) {
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		swipeRefreshLayout.setRefreshing(false);
		if((Integer)result.get("code")==200){
			// In this response the stations arrive under the key LineList; the same key is later
			// reused inside each station for its timetable directions.
			stationList = (List<HashMap<String,Object>>)result.get("LineList");
			// No timetable request follows an empty list, so the progress bar must be hidden here.
			if(stationList.size()==0){
				findViewById(R.id.empty_stations).setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			else {findViewById(R.id.empty_stations).setVisibility(View.GONE);
			// Example: stations with ids 12 and 15 give "12,15," and the trailing comma is cut to
			// "12,15".
			String ids = "";
			for(HashMap<String,Object> station : stationList) {
				ids += station.get("Id").toString() + ",";
				// nowShow 0 makes the adapter show the first line number's two directions.
				station.put("nowShow",0);
			}
			if(ids.lastIndexOf(",")>=0)
				ids = ids.substring(0, ids.length() - 1);
			// Index -1 tells the timetable callback that the response covers every station.
			askForGetStationsInTimeDataList(ids,-1);
			}
		}
		else
			progressBar.setVisibility(View.GONE);
	}
	/**
	 * nowStationIndex is -1 for a full load, or otherwise the station's position in stationList
	 * when the request was made.
	 */
	private void askForGetStationsInTimeDataList(String stationId,int nowStationIndex) {
        GetStationsInTimeDataListTask task = new GetStationsInTimeDataListTask(this,nowStationIndex);
        task.setListener(this);
		task.execute(stationId);
	}
	@Override
	public void OnGetStationsInTimeDataList(HashMap<String, Object> result,int nowStationIndex) {
		if((Integer)result.get("code")==200) {
			timeList = (List<List<HashMap<String, Object>>>) result.get("StationList");
			for (int i = 0; i < stationList.size(); i++) {
				// On a full load station i takes inner list i, which relies on the response
				// keeping the id order. On a single reload the response holds one station, so
				// entry 0 goes to that index.
				if ( nowStationIndex == i || nowStationIndex < 0) {
					List<HashMap<String, Object>> lineList;
					if (nowStationIndex < 0)
						lineList = timeList.get(i);
					else
						lineList = timeList.get(0);
					stationList.get(i).put("LineList", lineList);
				}

			}
			// The adapter is rebuilt only on a full load; single-station updates reach the screen
			// through the ticker's notifyDataSetChanged.
			if(nowStationIndex < 0) {
				stationCollectionAdapter = new StationCollectionAdapter(getApplicationContext(), stationList);
				stationListView.setAdapter(stationCollectionAdapter);
			}
		}
		// Runs for any code, so a failed request still ends the spinner and the pull-to-refresh
		// state.
		swipeRefreshLayout.setRefreshing(false);
		progressBar.setVisibility(View.GONE);
	}
	private void askForCollectAndCanelStation(String stationId,String isCollect) {
        CollectAndCanelStationTask task = new CollectAndCanelStationTask(this);
        task.setListener(this);
	    // isCollect is passed as text; the delete button sends "0".
	    task.execute(stationId,isCollect,token,deviceID);
	}

	@Override
	public void OnCollectAndCanelStation(HashMap<String,Object> result) {
		swipeRefreshLayout.setRefreshing(false);
		if((Integer)result.get("code")==200){
			String stationId = result.get("StationId").toString();
			boolean isCollect = Boolean.parseBoolean(result.get("IsCollect").toString());
			for (int i = 0; i < stationList.size(); i++) {
				if(stationList.get(i).get("Id").toString().equals(stationId)){
					// Only an uncollect reply removes a row. It removes the first station whose Id
					// matches and returns, and a reply with IsCollect true changes nothing.
					if(!isCollect){
						stationList.remove(i);
						stationCollectionAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
	}
	/**
	 * ids is the full comma-joined favourites order; a 200 reply reloads the list so the screen
	 * follows the server's order.
	 */
	public void askForChangeCollectStation(String ids) {
		ChangeCollectStationTask task = new ChangeCollectStationTask(this);
		task.setListener(this);
		task.execute(ids);
	}

	@Override
	public void onChangeCollectStation(HashMap<String, Object> result) {
		if(((Integer)result.get("code")).intValue()==200){
			askForGetStationCollectList();
		}
	}
	/**
	 * Draws one row per station, with its line icons, two directions per line, and the first two
	 * remaining times of each direction.
	 */
	public class StationCollectionAdapter extends ArrayAdapter {
			private int resource;
			private List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
			private Context context;
			

			
			public StationCollectionAdapter(Context context,
					List<HashMap<String,Object>> list) {
				// Passes 0 as the layout because getView inflates its own layout.
				super(context, 0, list);
				this.context = context;
				this.list = list;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// info is the same map object as the stationList entry, so changes made by the
				// ticker and the click handlers show on the next redraw.
				final HashMap<String,Object> info = list.get(position);
				final int nowIndex = position;
				// Rows are recycled, so every text, colour, visibility and listener below is set
				// on every call and not only on inflation.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.station_collect_item, null);
				}
				final String name = (String)info.get("Name");
				final String stationId = (String)info.get("Id");

				final String lineNos = (String)info.get("LineNos");
				final List<HashMap<String,Object>> lineList = (List<HashMap<String,Object>>)info.get("LineList");
				// nowShow must already be in the map; onGetStationCollectList puts it on every
				// station before the adapter exists.
				final int nowShow = (Integer)info.get("nowShow");
				String wayStart1 = "";
				String wayEnd1 = "";
				String wayStart2 = "";
				String wayEnd2 = "";
				String next11 = "";
				String next12 = "";
				String next21 = "";
				String next22 = "";
				// each line number has two directions, so the shown line starts at nowShow * 2
				int addIndex = 2;
				// Example: nowShow 1 gives indexes 2 and 3, the two directions of the second line
				// number; nowShow 0 gives indexes 0 and 1.
				for(int i =0;i<lineList.size();i++){
					HashMap<String,Object> lineObject = lineList.get(i);
					if(i==nowShow*addIndex+ 0){
						wayStart1 = lineObject.get("StartStation").toString();
						wayEnd1 = lineObject.get("EndStation").toString();
						List<HashMap<String,Object>> timeList = (List<HashMap<String,Object>>)lineObject.get("InTimeScheduleList");
						// Only the first two remaining times are shown. Any that are missing stay
						// as empty strings, and their text views are cleared.
						for(int j = 0;j<timeList.size();j++){
							HashMap<String,Object> timeObject = timeList.get(j);
							if(j == 0)
								next11 = timeObject .get("RemainingTime").toString();
							if(j == 1)
								next12 = timeObject .get("RemainingTime").toString();
						}
					}else if(i == nowShow*addIndex+1){
						wayStart2 = lineObject.get("StartStation").toString();
						wayEnd2 = lineObject.get("EndStation").toString();
						List<HashMap<String,Object>> timeList = (List<HashMap<String,Object>>)lineObject.get("InTimeScheduleList");
						for(int j = 0;j<timeList.size();j++){
							HashMap<String,Object> timeObject = timeList.get(j);
							if(j == 0)
								next21 = timeObject .get("RemainingTime").toString();
							if(j == 1)
								next22 = timeObject .get("RemainingTime").toString();
						}
					}
				}
				final TextView tvStationName = (TextView) convertView.findViewById(R.id.tv_station_name);
				final TextView tvWayStart1 = (TextView) convertView.findViewById(R.id.way_start1);
				final TextView tvWayEnd1 = (TextView) convertView.findViewById(R.id.way_end1);
				final TextView tvNext11 = (TextView) convertView.findViewById(R.id.tv_next11);
				final TextView tvNext12 = (TextView) convertView.findViewById(R.id.tv_next12);
				final TextView tvWayStart2 = (TextView) convertView.findViewById(R.id.way_start2);
				final TextView tvWayEnd2 = (TextView) convertView.findViewById(R.id.way_end2);
				final TextView tvNext21 = (TextView) convertView.findViewById(R.id.tv_next21);
				final TextView tvNext22 = (TextView) convertView.findViewById(R.id.tv_next22);
				final View viewRight1 = convertView.findViewById(R.id.view_right1);
				final View viewRight2 = convertView.findViewById(R.id.view_right2);
				final ImageView imageLineNo1 = (ImageView) convertView.findViewById(R.id.lineNo1);
				final ImageView imageLineNo2 = (ImageView) convertView.findViewById(R.id.lineNo2);
				final RelativeLayout rl1 = (RelativeLayout) convertView.findViewById(R.id.rlNo1);
				final RelativeLayout rl2 = (RelativeLayout) convertView.findViewById(R.id.rlNo2);
				final View viewBottom2 = (View) convertView.findViewById(R.id.view_bottom2);

				ImageView imgDetail = (ImageView) convertView.findViewById(R.id.img_detail);
				// Opens the station detail screen with the station's id and name as extras.
				imgDetail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
						uid = shared.getString("uid","");
						Intent intent = new Intent(StationCollectionActivity.this,
								StationDetailActivity.class);
						intent.putExtra("id", stationId);
						intent.putExtra("name", name);
						startActivity(intent);
					}
				});

				ImageView imgDelete = (ImageView) convertView.findViewById(R.id.img_del);
				// Asks the server to uncollect; the row disappears only when
				// OnCollectAndCanelStation gets a 200 reply.
				imgDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						askForCollectAndCanelStation(stationId,"0");
					}
				});
				TextView imgTop = (TextView) convertView.findViewById(R.id.img_top);
				// The first two stations get the label "首页显示" and no action. Clearing the listener
				// matters because a recycled row may still carry a pin listener.
				if(position<2) {
					imgTop.setOnClickListener(null);
					imgTop.setText("首页显示");
					imgTop.setBackgroundResource(R.drawable.tv_background_style);
				}
				else {
					// From the third row on, the label "置顶" pins the station. Example: stations 3,
					// 5, 9 with 9 tapped send "9,3,5".
					imgTop.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// move this station to the front of the collected order
							String ids = stationId + ",";
							for(int i = 0;i<stationList.size();i++){
								String tempStationId = stationList.get(i).get("Id").toString();
								if(tempStationId.equals(stationId)) continue;
								ids += tempStationId + ",";
							}
							if(ids.length()>1)
								askForChangeCollectStation(ids.substring(0,ids.length()-1));
						}
					});
					imgTop.setText("置顶");
					imgTop.setBackgroundColor(Color.parseColor("#d9d9d9"));
				}
				ToolUtils tool = new ToolUtils();
				tvStationName.setText(name);
				tvWayStart1.setText(wayStart1);
				tvWayStart2.setText(wayStart2);
				tvWayEnd1.setText(wayEnd1);
				tvWayEnd2.setText(wayEnd2);
				// An empty time clears the view, so a recycled row never keeps another station's
				// countdown.
				tvNext11.setText("".equals(next11) ? "" : tool.secondToTime(Integer.valueOf(next11)));
				tvNext12.setText("".equals(next12) ? "" : tool.secondToTime(Integer.valueOf(next12)));
				tvNext21.setText("".equals(next21) ? "" : tool.secondToTime(Integer.valueOf(next21)));
				tvNext22.setText("".equals(next22) ? "" : tool.secondToTime(Integer.valueOf(next22)));

				// The selected line's block is white and the other is light grey; the right-side
				// marker shows on the block that is not selected.
				rl1.setBackgroundColor(Color.parseColor(nowShow == 0 ? "#ffffff" : "#f9f9f9"));
				rl2.setBackgroundColor(Color.parseColor(nowShow == 0 ? "#f9f9f9" : "#ffffff"));
				viewRight1.setVisibility(nowShow == 0 ? View.GONE : View.VISIBLE);
				viewRight2.setVisibility(nowShow == 0 ? View.VISIBLE : View.GONE);
				// A LineNos without a comma means a single line, so the second line block, its
				// icon and its bottom divider are hidden.
				if(lineNos.indexOf(",")<0){
					imageLineNo1.setBackgroundResource(Utils.getMapStationImageByLineNos(lineNos));
					imageLineNo2.setVisibility(View.GONE);
					rl2.setVisibility(View.GONE);
					viewBottom2.setVisibility(View.GONE);
				}
				else{
					// Only the first two line numbers are drawn, matching the two selectable
					// blocks.
					String[] lineNoList = lineNos.split(",");
					imageLineNo1.setBackgroundResource(Utils.getMapStationImageByLineNos(lineNoList[0]));
					imageLineNo2.setBackgroundResource(Utils.getMapStationImageByLineNos(lineNoList[1]));
					imageLineNo2.setVisibility(View.VISIBLE);
					rl2.setVisibility(View.VISIBLE);
					viewBottom2.setVisibility(View.VISIBLE);
					rl1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Storing the choice in the shared map makes the next getView, which
							// the ticker triggers every second, keep this selection.
							stationList.get(nowIndex).put("nowShow",0);
							rl1.setBackgroundColor(Color.parseColor("#ffffff"));
							viewRight1.setVisibility(View.GONE);
							viewRight2.setVisibility(View.VISIBLE);
							rl2.setBackgroundColor(Color.parseColor("#f9f9f9"));
							String wayStart1 = "";
							String wayEnd1 = "";
							String wayStart2 = "";
							String wayEnd2 = "";
							String next11 = "";
							String next12 = "";
							String next21 = "";
							String next22 = "";
							// Selecting the first line always reads entries 0 and 1, the same as
							// getView with nowShow 0.
							for(int i =0;i<lineList.size();i++){
								HashMap<String,Object> lineObject = lineList.get(i);
								if(i== 0){
									wayStart1 = lineObject.get("StartStation").toString();
									wayEnd1 = lineObject.get("EndStation").toString();
									List<HashMap<String,Object>> timeList = (List<HashMap<String,Object>>)lineObject.get("InTimeScheduleList");
									for(int j = 0;j<timeList.size();j++){
										HashMap<String,Object> timeObject = timeList.get(j);
										if(j == 0)
											next11 = timeObject .get("RemainingTime").toString();
										if(j == 1)
											next12 = timeObject .get("RemainingTime").toString();
									}
								}else if(i == 1){
									wayStart2 = lineObject.get("StartStation").toString();
									wayEnd2 = lineObject.get("EndStation").toString();
									List<HashMap<String,Object>> timeList = (List<HashMap<String,Object>>)lineObject.get("InTimeScheduleList");
									for(int j = 0;j<timeList.size();j++){
										HashMap<String,Object> timeObject = timeList.get(j);
										if(j == 0)
											next21 = timeObject .get("RemainingTime").toString();
										if(j == 1)
											next22 = timeObject .get("RemainingTime").toString();
									}
								}
							}
							ToolUtils tool = new ToolUtils();

							tvStationName.setText(name);
							tvWayStart1.setText(wayStart1);
							tvWayStart2.setText(wayStart2);
							tvWayEnd1.setText(wayEnd1);
							tvWayEnd2.setText(wayEnd2);
							// Unlike getView, an empty time here leaves the view's previous text
							// in place.
							if(!"".equals(next11))
							tvNext11.setText(tool.secondToTime(Integer.valueOf(next11))) ;
							if(!"".equals(next12))
							tvNext12.setText(tool.secondToTime(Integer.valueOf(next12)));
							if(!"".equals(next21))
							tvNext21.setText(tool.secondToTime(Integer.valueOf(next21)));
							if(!"".equals(next22))
							tvNext22.setText(tool.secondToTime(Integer.valueOf(next22)));


						}
					});
					rl2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Selecting the second line reads entries 2 and 3, the same as getView
							// with nowShow 1.
							stationList.get(nowIndex).put("nowShow",1);
							rl1.setBackgroundColor(Color.parseColor("#f9f9f9"));
							viewRight1.setVisibility(View.VISIBLE);
							viewRight2.setVisibility(View.GONE);
							rl2.setBackgroundColor(Color.parseColor("#ffffff"));
							String wayStart1 = "";
							String wayEnd1 = "";
							String wayStart2 = "";
							String wayEnd2 = "";
							String next11 = "";
							String next12 = "";
							String next21 = "";
							String next22 = "";
							for(int i =0;i<lineList.size();i++){
								HashMap<String,Object> lineObject = lineList.get(i);
								if(i== 2){
									wayStart1 = lineObject.get("StartStation").toString();
									wayEnd1 = lineObject.get("EndStation").toString();
									List<HashMap<String,Object>> timeList = (List<HashMap<String,Object>>)lineObject.get("InTimeScheduleList");
									for(int j = 0;j<timeList.size();j++){
										HashMap<String,Object> timeObject = timeList.get(j);
										if(j == 0)
											next11 = timeObject .get("RemainingTime").toString();
										if(j == 1)
											next12 = timeObject .get("RemainingTime").toString();
									}
								}else if(i == 3){
									wayStart2 = lineObject.get("StartStation").toString();
									wayEnd2 = lineObject.get("EndStation").toString();
									List<HashMap<String,Object>> timeList = (List<HashMap<String,Object>>)lineObject.get("InTimeScheduleList");
									for(int j = 0;j<timeList.size();j++){
										HashMap<String,Object> timeObject = timeList.get(j);
										if(j == 0)
											next21 = timeObject .get("RemainingTime").toString();
										if(j == 1)
											next22 = timeObject .get("RemainingTime").toString();
									}
								}
							}
							ToolUtils tool = new ToolUtils();

							tvStationName.setText(name);
							tvWayStart1.setText(wayStart1);
							tvWayStart2.setText(wayStart2);
							tvWayEnd1.setText(wayEnd1);
							tvWayEnd2.setText(wayEnd2);
							if(!"".equals(next11))
							tvNext11.setText(tool.secondToTime(Integer.valueOf(next11))) ;
							if(!"".equals(next12))
							tvNext12.setText(tool.secondToTime(Integer.valueOf(next12)));
							if(!"".equals(next21))
							tvNext21.setText(tool.secondToTime(Integer.valueOf(next21)));
							if(!"".equals(next22))
							tvNext22.setText(tool.secondToTime(Integer.valueOf(next22)));

						}
					});
				}


				// The returned row is the recycled or newly inflated view, now filled for this
				// position.
				return convertView;
			}
		}
}
