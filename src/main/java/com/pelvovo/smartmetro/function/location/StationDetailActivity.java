/*
 * Shows one station's details. The station id and name arrive as intent extras, and a detail task
 * fills in the English name, image, exit rows and the lists in agroup_zbgj and agroup_zbzxc. The
 * detail callback then starts a real-time task whose reply fills the two-entry or four-entry train
 * panel. A one-second Handler loop counts down the first RemainingTime of each shown entry inside
 * stationList, switches each entry between its countdown and arrival layouts, and sends a new
 * real-time request once a count drops below zero. Collection state is fetched only when a stored
 * token exists, both collection callbacks repaint img_collect, and onDestroy removes the loop's
 * pending callback.
 */
package com.pelvovo.smartmetro.function.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.NewByMerchantActivity;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.CollectAndCanelStationTask;
import com.pelvovo.smartmetro.task.CollectStationStatusTask;
import com.pelvovo.smartmetro.task.GetStationDetailTask;
import com.pelvovo.smartmetro.task.GetStationsInTimeDataListTask;
import com.pelvovo.smartmetro.util.ToolUtils;
import com.pelvovo.smartmetro.widget.AutoWrapViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalBitmapWidth;

/**
 * Each of the four implemented listener callbacks is invoked by its task with a result map. Each
 * one checks "code" for 200 before it touches any view, so a non-200 reply leaves the screen as it
 * was.
 */
public class StationDetailActivity extends BaseActivity implements GetStationDetailTask.OnGetStationDetailListener,
                        GetStationsInTimeDataListTask.OnGetStationsInTimeDataListListener,
                        CollectStationStatusTask.OnCollectStationStatusListener,
						CollectAndCanelStationTask.OnCollectAndCanelStationListener{

	private TextView tv_title_header;
	/**
	 * img_liechejinzhan* images get the sub_in or sub_none background. Suffixes 1 and 2 belong to
	 * the two-entry panel; 21, 22, 31 and 32 belong to the four-entry panel.
	 */
	private ImageView ima_right,img_liechejinzhan1,img_liechejinzhan2,img_liechejinzhan31,img_liechejinzhan32,img_liechejinzhan21,img_liechejinzhan22;
	private ImageView btn_left,btn_right;
	/**
	 * rl_one is made visible when the first station group has two or three entries, and rl_two
	 * when it has four or more; the other one is set to GONE.
	 */
	private RelativeLayout rl_one,rl_two;
	private TextView tv_lineName,tv_lineName2,tv_lineName3;
	private LinearLayout ll_zbjt;
	private LinearLayout ll_zbsh;
	private LinearLayout ll_zct,ll_znss,ll_baike;
	
	private LinearLayout agroup_ckdb;

	/**
	 * Each ll_jinzhanN / ll_daojishiN pair is shown alternately: every update sets one to VISIBLE
	 * and the other to GONE for the same suffix.
	 */
	private LinearLayout ll_jinzhan1,ll_daojishi1;
	private LinearLayout ll_jinzhan2,ll_daojishi2;
	
	private LinearLayout ll_jinzhan21,ll_daojishi21;
	private LinearLayout ll_jinzhan22,ll_daojishi22;
	private LinearLayout ll_jinzhan31,ll_daojishi31;
	private LinearLayout ll_jinzhan32,ll_daojishi32;
	
	private TextView tv_stationname,tv_stationenglishname;
	private TextView tv_way1,tv_way2,
	tv_first1,tv_first2,tv_last1,tv_last2,tv_time1,tv_time2;
	
	private TextView  tv_way21,tv_way22, 
	tv_first21,tv_first22,tv_last21,tv_last22,tv_time21,tv_time22;
	
	//图片
	private ImageView img_station;
	//说明
	private TextView tv_template;
	
	private ImageView img_collect;
	
	private TextView tv_way31,tv_way32, 
	tv_first31,tv_first32,tv_last31,tv_last32,tv_time31,tv_time32;
	/**
	 * Set from the "x" and "y" keys of a successful detail reply and forwarded as extras by the
	 * ll_zbjt and ll_zbsh click handlers; they stay null if those are tapped before the reply.
	 */
	private String x,y;
	private LayoutInflater inflater;
	private String deviceID;
	private SharedPreferences shared;
	private String token,uid;
	/**
	 * Overwritten by the "id" intent extra in onCreate and again by the "id" of the detail reply,
	 * which later requests use.
	 */
	private String stationID = "0";
	private String stationName = "";
	private String stationUrl;
	private Boolean isclicked = false;
	/**
	 * Maps an exit name, lower-cased and with "出口" removed, to a drawable; filled by initDict.
	 */
	private HashMap<String, Integer> dict;
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String,Object>>();
	private Handler handler;
	private Runnable runnable;
	/**
	 * Last collection state confirmed by the server; the collect click sends "0" while this is
	 * true and "1" while it is false.
	 */
	private Boolean isCollect = false;
	private LinearLayout ll_collect;//站点收藏
	
	private AutoWrapViewGroup agroup_zbgj,agroup_zbzxc;//周边公交、周边自行车
	/**
	 * Set from the detail reply's "lineList"; the timer and the real-time callback declare locals
	 * of the same name taken from stationList.get(0), not this field.
	 */
	List<HashMap<String, Object>> lineList = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> exitList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Replaced wholesale by each successful real-time reply; only the first inner list is
	 * displayed, and the timer writes decremented RemainingTime values back into its maps.
	 */
	List<List<HashMap<String, Object>>> stationList = new ArrayList<List<HashMap<String,Object>>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater = LayoutInflater.from(this);
		deviceID = MyApplication.getInstance().getUniqueID();
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		
		Intent intent = getIntent();
		// Later network calls use this id until the detail reply replaces it.
		stationID = intent.getStringExtra("id");
		Log.v("id", stationID);
		stationName = intent.getStringExtra("name");
		// Views must be bound before the tasks and timer start, because their callbacks and every
		// tick write to these fields.
		initView();
		
		askForData();
		
		// onGetStationDetail looks exit names up in dict, so the map must be filled before that
		// callback is delivered; here it is filled later in the same onCreate call.
		initDict();
		
		// Without a non-empty token no status request is made, so isCollect stays false and the
		// first tap on ll_collect sends "1".
		if(token!=null && !token.equals("")){
			
			askForCollectStationStatus();
		}
	}


	/**
	 * Only these keys have images. An exit name that reduces to any other string, such as "c2",
	 * yields null and gets no picture.
	 */
	private void initDict() {
		dict = new HashMap<String, Integer>();
		dict.put("1号", R.drawable.num_1);
		dict.put("a", R.drawable.num_a);
		dict.put("a1", R.drawable.num_a1);
		dict.put("a2", R.drawable.num_a2);
		dict.put("a3", R.drawable.num_a3);
		dict.put("a4", R.drawable.num_a4);
		dict.put("b", R.drawable.num_b);
		dict.put("b1", R.drawable.num_b1);
		dict.put("b2", R.drawable.num_b2);
		dict.put("c", R.drawable.num_c);
		dict.put("d", R.drawable.num_d);
		dict.put("e", R.drawable.num_e);
		dict.put("f", R.drawable.num_f);
		dict.put("g", R.drawable.num_g);
		dict.put("h", R.drawable.num_h);
		dict.put("j", R.drawable.num_j);
	}


	/**
	 * Binds every view once, attaches the click handlers that only need values available at click
	 * time, and leaves ll_baike and ll_znss without handlers until the detail reply provides their
	 * URLs.
	 */
	private void initView() {
		setContentView(R.layout.activity_station_detail);
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("站点详情");
		ima_right = (ImageView)findViewById(R.id.img_right);
		ima_right.setImageResource(R.drawable.station_share_big);
		// The share image is set but hidden, so the header shows no right-hand action.
		ima_right.setVisibility(View.GONE);
		View left = findViewById(R.id.img_left);
		 left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StationDetailActivity.this.finish();
			}
		});
		
		// btn_right is looked up here.
		btn_right = (ImageView)findViewById(R.id.btn_right);
		
		//周边交通
		ll_zbjt = (LinearLayout)findViewById(R.id.ll_zbjt);
		ll_zbjt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// type "0" and the current stationName go with x and y. stationName is the intent
				// value until the detail reply replaces it.
				Intent intent = new Intent(); 
				intent.setClass(StationDetailActivity.this, PublicTransportation.class);
				intent.putExtra("type", "0");
				intent.putExtra("name", stationName);
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				startActivity(intent);
			}
		});
		//周边商户
		ll_zbsh = (LinearLayout)findViewById(R.id.ll_zbsh);
		ll_zbsh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The ll_zbsh screen receives a fixed title plus x and y, which are null until the
				// detail reply arrives.
				Intent intent = new Intent(StationDetailActivity.this,NewByMerchantActivity.class);
				intent.putExtra("title", "周边商家");
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				startActivity(intent);
			}
		});
		
		//车站图
		ll_zct = (LinearLayout)findViewById(R.id.ll_zct);
		ll_zct.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// stationUrl comes only from the detail reply, so a tap before it arrives passes
				// null.
				Intent intent = new Intent(StationDetailActivity.this,StationMapActivity.class);
				intent.putExtra("stationUrl", stationUrl);
				startActivity(intent);
			}
		});
		
		//智能设施
		ll_znss = (LinearLayout)findViewById(R.id.ll_znss);
		
		tv_stationname = (TextView) findViewById(R.id.tv_stationname);
		// This shows the intent's name; the name in the detail reply updates the field but is not
		// written back to this TextView.
		tv_stationname.setText(stationName);
		
		tv_stationenglishname = (TextView) findViewById(R.id.tv_stationenglishname);
		
		//百科
		ll_baike = (LinearLayout)findViewById(R.id.ll_baike);
		
		//收藏
		ll_collect = (LinearLayout)findViewById(R.id.ll_collect);
		
		img_collect = (ImageView) findViewById(R.id.img_station_collect);
		ll_collect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The flag is the opposite of the confirmed state ("0" to cancel, "1" to collect).
				// isCollect changes only when the reply arrives, so two quick taps send the same
				// flag.
				askForCollectAndCanelStation(stationID, isCollect?"0":"1");
			}
		});
		
		
		// The 1/2 fields fill the two-entry panel inside rl_one, and the 21/22 and 31/32 fields
		// fill the four-entry panel inside rl_two.
		tv_way1 = (TextView) findViewById(R.id.tv_way1);
		tv_way2 = (TextView) findViewById(R.id.tv_way2);
		tv_first1 = (TextView) findViewById(R.id.tv_first1);
		tv_first2 = (TextView) findViewById(R.id.tv_first2);
		tv_last1 = (TextView) findViewById(R.id.tv_last1);
		tv_last2 = (TextView) findViewById(R.id.tv_last2);
		tv_time1 = (TextView) findViewById(R.id.tv_time1);
		tv_time2 = (TextView) findViewById(R.id.tv_time2);
		
		tv_way21 = (TextView) findViewById(R.id.tv_way21);
		tv_way22 = (TextView) findViewById(R.id.tv_way22);
		tv_first21 = (TextView) findViewById(R.id.tv_first21);
		tv_first22 = (TextView) findViewById(R.id.tv_first22);
		tv_last21 = (TextView) findViewById(R.id.tv_last21);
		tv_last22 = (TextView) findViewById(R.id.tv_last22);
		tv_time21 = (TextView) findViewById(R.id.tv_time21);
		tv_time22 = (TextView) findViewById(R.id.tv_time22);
		
		tv_way31 = (TextView) findViewById(R.id.tv_way31);
		tv_way32 = (TextView) findViewById(R.id.tv_way32);
		tv_first31 = (TextView) findViewById(R.id.tv_first31);
		tv_first32 = (TextView) findViewById(R.id.tv_first32);
		tv_last31 = (TextView) findViewById(R.id.tv_last31);
		tv_last32 = (TextView) findViewById(R.id.tv_last32);
		tv_time31 = (TextView) findViewById(R.id.tv_time31);
		tv_time32 = (TextView) findViewById(R.id.tv_time32);
		
		
		img_station = (ImageView) findViewById(R.id.img_station);
		tv_template = (TextView) findViewById(R.id.tv_template);
		
		ll_jinzhan1 = (LinearLayout)findViewById(R.id.ll_jinzhan1);
		
		ll_jinzhan2 = (LinearLayout)findViewById(R.id.ll_jinzhan2);
		ll_daojishi1 = (LinearLayout)findViewById(R.id.ll_daojishi1);
		
		ll_daojishi2 = (LinearLayout)findViewById(R.id.ll_daojishi2);
		
		img_liechejinzhan1 = (ImageView)findViewById(R.id.img_liechejinzhan1);
		
		img_liechejinzhan2 = (ImageView)findViewById(R.id.img_liechejinzhan2);
		
		
		ll_jinzhan21 = (LinearLayout)findViewById(R.id.ll_jinzhan21);
		
		ll_jinzhan22 = (LinearLayout)findViewById(R.id.ll_jinzhan22);
		ll_jinzhan31 = (LinearLayout)findViewById(R.id.ll_jinzhan31);
		
		ll_jinzhan32 = (LinearLayout)findViewById(R.id.ll_jinzhan32);
		
		ll_daojishi21 = (LinearLayout)findViewById(R.id.ll_daojishi21);
		
		ll_daojishi22 = (LinearLayout)findViewById(R.id.ll_daojishi22);
		ll_daojishi31 = (LinearLayout)findViewById(R.id.ll_daojishi31);
		
		ll_daojishi32 = (LinearLayout)findViewById(R.id.ll_daojishi32);
		
		img_liechejinzhan21 = (ImageView)findViewById(R.id.img_liechejinzhan21);
		
		img_liechejinzhan22 = (ImageView)findViewById(R.id.img_liechejinzhan22);
		
		img_liechejinzhan31 = (ImageView)findViewById(R.id.img_liechejinzhan31);
		
		img_liechejinzhan32 = (ImageView)findViewById(R.id.img_liechejinzhan32);
		
		rl_one = (RelativeLayout)findViewById(R.id.rl_one);
		
		rl_two = (RelativeLayout)findViewById(R.id.rl_two);
		
		tv_lineName = (TextView)findViewById(R.id.tv_lineName);
		tv_lineName2 = (TextView)findViewById(R.id.tv_lineName2);
		tv_lineName3 = (TextView)findViewById(R.id.tv_lineName3);
		
		
		// item_width is screen width minus 100dp, split four ways. For example, 1080 px at density
		// 3 gives (1080 − 300) / 4 = 195.
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		 WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE); 
		  int width = wm.getDefaultDisplay().getWidth(); 
		  int item_width = (int)((width-100*dm.density) / 4);
		
		
		// agroup_ckdb receives one row per exit in onGetStationDetail; the two AutoWrapViewGroups
		// receive the bus-line and bike-point names.
		agroup_ckdb = (LinearLayout)findViewById(R.id.agroup_ckdb);
		
		agroup_zbgj = (AutoWrapViewGroup)findViewById(R.id.agroup_zbgj);	
		agroup_zbzxc = (AutoWrapViewGroup)findViewById(R.id.agroup_zbzxc);	
	}
	
	
	/**
	 * Starts the detail request and the countdown loop together. Until a real-time reply fills
	 * stationList, each tick finds an empty list and only reschedules itself.
	 */
	private void askForData() {
		GetStationDetailTask task = new GetStationDetailTask(this);
		task.execute(stationID);
		task.setListener(this);
		
		// The Handler is created on the thread running onCreate, the UI thread, so every tick can
		// touch views directly.
		handler = new Handler();  
	     runnable = new Runnable() {  
	    @Override
	    public void run() {  
	    	//计时器  
	    	  
	    	  ToolUtils tool = new ToolUtils();
	    	  // The same entry-count rule as the real-time callback picks the panel: four or more
	    	  // entries drive 21/22/31/32, two or three drive 1/2, and fewer than two update
	    	  // nothing.
	    	  if(stationList!=null&&stationList.size()>0){
	    	  List<HashMap<String, Object>> lineList = stationList.get(0);
				
	    	  if(lineList.size()>=4){
			HashMap<String, Object> line21 = lineList.get(0);
			
			List<HashMap<String, Object>> timeList21 = (List<HashMap<String, Object>>) line21.get("InTimeScheduleList");
			if(timeList21.size()>0){
				// RemainingTime may be a server value or an Integer written by an earlier tick, so
				// it goes through toString before parsing. For example, "120" becomes 119 and is
				// stored back as an Integer.
				int remainint21 = Integer.valueOf(timeList21.get(0).get("RemainingTime").toString());
				--remainint21;
				timeList21.get(0).put("RemainingTime", remainint21);
				
				String remainString21 = tool.secondToTimeNoZero(remainint21);
				// The formatted text is compared with "进站" and "停运" to choose the layout. The "停运"
				// branch shows the countdown layout without rewriting tv_time21, which keeps its
				// previous text.
				if(remainString21.equals("进站")){
					ll_daojishi21.setVisibility(View.GONE);
					ll_jinzhan21.setVisibility(View.VISIBLE);
					img_liechejinzhan21.setBackgroundResource(R.drawable.sub_in);
				}else if(remainString21.equals("停运")){
					ll_daojishi21.setVisibility(View.VISIBLE);
					ll_jinzhan21.setVisibility(View.GONE);
				}else{
					ll_daojishi21.setVisibility(View.VISIBLE);
					ll_jinzhan21.setVisibility(View.GONE);
					tv_time21.setText(tool.secondToTimeNoZero(remainint21));
				}
				
				
				// A value below zero sends a fresh real-time request. Every later tick that still
				// reads a negative value sends another, until a reply replaces stationList.
				if(remainint21<0){
					askForGetStationsInTimeDataList(stationID, 0);
				}
				
			}else{
				ll_daojishi21.setVisibility(View.GONE);
				ll_jinzhan21.setVisibility(View.VISIBLE);
				img_liechejinzhan21.setBackgroundResource(R.drawable.sub_none);
			}
			
			HashMap<String, Object> line22 = lineList.get(1);
			
			List<HashMap<String, Object>> timeList22 = (List<HashMap<String, Object>>) line22.get("InTimeScheduleList");
			// Unlike entry 21 there is no separate "停运" branch here, so that text would go into
			// tv_time22 through the else branch.
			if(timeList22.size()>0){
				int remainint22 = Integer.valueOf(timeList22.get(0).get("RemainingTime").toString());
				--remainint22;
				timeList22.get(0).put("RemainingTime", remainint22);
				String remainString22 = tool.secondToTimeNoZero(remainint22);
				if(remainString22.equals("进站")){
					ll_daojishi22.setVisibility(View.GONE);
					ll_jinzhan22.setVisibility(View.VISIBLE);
					img_liechejinzhan22.setBackgroundResource(R.drawable.sub_in);
				}else{
					ll_daojishi22.setVisibility(View.VISIBLE);
					ll_jinzhan22.setVisibility(View.GONE);
					tv_time22.setText(tool.secondToTimeNoZero(remainint22));
				}
				
				if(remainint22<0){
					askForGetStationsInTimeDataList(stationID, 0);
				}
			}else{
				ll_daojishi22.setVisibility(View.GONE);
				ll_jinzhan22.setVisibility(View.VISIBLE);
				img_liechejinzhan22.setBackgroundResource(R.drawable.sub_none);
			}
			
			// lineList.get(2) and get(3) are safe because this branch requires at least four
			// entries.
			HashMap<String, Object> line31 = lineList.get(2);
			
			List<HashMap<String, Object>> timeList31 = (List<HashMap<String, Object>>) line31.get("InTimeScheduleList");
			
			if(timeList31.size()>0){
				int remainint31 = Integer.valueOf(timeList31.get(0).get("RemainingTime").toString());
				--remainint31;
				timeList31.get(0).put("RemainingTime", remainint31);
				String remainString31 = tool.secondToTimeNoZero(remainint31);
				if(remainString31.equals("进站")){
					ll_daojishi31.setVisibility(View.GONE);
					ll_jinzhan31.setVisibility(View.VISIBLE);
					img_liechejinzhan31.setBackgroundResource(R.drawable.sub_in);
				}else{
					ll_daojishi31.setVisibility(View.VISIBLE);
					ll_jinzhan31.setVisibility(View.GONE);
					tv_time31.setText(tool.secondToTimeNoZero(remainint31));
				}
				
				if(remainint31<0){
					askForGetStationsInTimeDataList(stationID, 0);
				}
			}else{
				ll_daojishi31.setVisibility(View.GONE);
				ll_jinzhan31.setVisibility(View.VISIBLE);
				img_liechejinzhan31.setBackgroundResource(R.drawable.sub_none);
			}
			
			HashMap<String, Object> line32 = lineList.get(3);
			
			List<HashMap<String, Object>> timeList32 = (List<HashMap<String, Object>>) line32.get("InTimeScheduleList");
			if(timeList32.size()>0){
				int remainint32 = Integer.valueOf(timeList32.get(0).get("RemainingTime").toString());
				--remainint32;
				timeList32.get(0).put("RemainingTime", remainint32);
				String remainString32 = tool.secondToTimeNoZero(remainint32);
				if(remainString32.equals("进站")){
					ll_daojishi32.setVisibility(View.GONE);
					ll_jinzhan32.setVisibility(View.VISIBLE);
					img_liechejinzhan32.setBackgroundResource(R.drawable.sub_in);
				}else{
					ll_daojishi32.setVisibility(View.VISIBLE);
					ll_jinzhan32.setVisibility(View.GONE);
					tv_time32.setText(tool.secondToTimeNoZero(remainint32));
				}
				if(remainint32<0){
					askForGetStationsInTimeDataList(stationID, 0);
				}
			}else{
				ll_daojishi32.setVisibility(View.GONE);
				ll_jinzhan32.setVisibility(View.VISIBLE);
				img_liechejinzhan32.setBackgroundResource(R.drawable.sub_none);
			}
	    	  }else if(lineList.size()>=2){
				HashMap<String, Object> line1 = lineList.get(0);
				
				List<HashMap<String, Object>> timeList1 = (List<HashMap<String, Object>>) line1.get("InTimeScheduleList");
				
				if(timeList1.size()>0){
					int remainint1 = Integer.valueOf(timeList1.get(0).get("RemainingTime").toString());
					--remainint1;
					timeList1.get(0).put("RemainingTime", remainint1);
					String remainString1 = tool.secondToTimeNoZero(remainint1);
					if(remainString1.equals("进站")){
						ll_daojishi1.setVisibility(View.GONE);
						ll_jinzhan1.setVisibility(View.VISIBLE);
						img_liechejinzhan1.setBackgroundResource(R.drawable.sub_in);
					}else if(remainString1.equals("停运")){
						ll_daojishi1.setVisibility(View.VISIBLE);
						ll_jinzhan1.setVisibility(View.GONE);
					}else{
						ll_daojishi1.setVisibility(View.VISIBLE);
						ll_jinzhan1.setVisibility(View.GONE);
						tv_time1.setText(tool.secondToTimeNoZero(remainint1));
					}
					
					if(remainint1<0){
						askForGetStationsInTimeDataList(stationID, 0);
					}
				}else{
					ll_daojishi1.setVisibility(View.GONE);
					ll_jinzhan1.setVisibility(View.VISIBLE);
					img_liechejinzhan1.setBackgroundResource(R.drawable.sub_none);
				}
				
				
				HashMap<String, Object> line2 = lineList.get(1);
				
				List<HashMap<String, Object>> timeList2 = (List<HashMap<String, Object>>) line2.get("InTimeScheduleList");
				if(timeList2.size()>0){
					int remainint2 = Integer.valueOf(timeList2.get(0).get("RemainingTime").toString());
					--remainint2;
					timeList2.get(0).put("RemainingTime", remainint2);
					String remainString2 = tool.secondToTimeNoZero(remainint2);
					if(remainString2.equals("进站")){
						ll_daojishi2.setVisibility(View.GONE);
						ll_jinzhan2.setVisibility(View.VISIBLE);
						img_liechejinzhan2.setBackgroundResource(R.drawable.sub_in);
					}else{
						ll_daojishi2.setVisibility(View.VISIBLE);
						ll_jinzhan2.setVisibility(View.GONE);
						tv_time2.setText(tool.secondToTimeNoZero(remainint2));
					}
					
					if(remainint2<0){
						askForGetStationsInTimeDataList(stationID, 0);
					}
				}else{
					ll_daojishi2.setVisibility(View.GONE);
					ll_jinzhan2.setVisibility(View.VISIBLE);
					img_liechejinzhan2.setBackgroundResource(R.drawable.sub_none);
				}
	    	  }
	    	  }
	    	  //计时结束  
	           handler.postDelayed(this, 1000);//每秒执行一次runnable.  
	      }  
	     };  
	     handler.postDelayed(runnable, 1000);  //每秒执行一次runnable.
	}
	@Override
	public void OnGetStationsInTimeDataList(HashMap<String, Object> result,int nowStationIndex) {
		// The result must hold an Integer "code"; it is unboxed here before any check.
		int code = (Integer) result.get("code");
		if (code == 200) {
			// Replacing the list makes the next tick count down the fresh values rather than the
			// old ones.
			stationList = (List<List<HashMap<String,Object>>>)result.get("StationList");
			
			ToolUtils tool = new ToolUtils();
			if(stationList.size()>0){
				
				List<HashMap<String,Object>> lineList = stationList.get(0);
				// Four or more entries switch to rl_two; two or three switch to rl_one. With fewer
				// than two, neither visibility nor text changes.
				if(lineList.size()>=4){
					rl_one.setVisibility(View.GONE);
					rl_two.setVisibility(View.VISIBLE);
				HashMap<String, Object> line21 = lineList.get(0);
				
				// Only the first entry of each pair (21 and 31) sets a line name, through
				// tv_lineName2 and tv_lineName3; entries 22 and 32 set direction and times only.
				tv_lineName2.setText(tool.getLineNameByLineNo(line21.get("LineNo").toString()));
				// Each entry must carry LineNo where it is read, plus EndStation, StartTime,
				// EndTime and InTimeScheduleList, because they are read without null checks.
				tv_way21.setText("开往"+line21.get("EndStation").toString());
				tv_first21.setText(tool.timeFormat(line21.get("StartTime").toString()));
				tv_last21.setText(tool.timeFormat(line21.get("EndTime").toString()));
				
				
				List<HashMap<String, Object>> timeList21 = (List<HashMap<String, Object>>) line21.get("InTimeScheduleList");
				if(timeList21.size()>0){
					int remainint21 = Integer.valueOf(timeList21.get(0).get("RemainingTime").toString());
					--remainint21;
					timeList21.get(0).put("RemainingTime", remainint21);
					String remainString21 = tool.secondToTimeNoZero(remainint21);
					if(remainString21.equals("进站")){
						ll_daojishi21.setVisibility(View.GONE);
						ll_jinzhan21.setVisibility(View.VISIBLE);
						img_liechejinzhan21.setBackgroundResource(R.drawable.sub_in);
					}else{
						ll_daojishi21.setVisibility(View.VISIBLE);
						ll_jinzhan21.setVisibility(View.GONE);
						tv_time21.setText(tool.secondToTimeNoZero(remainint21));
					}
					
					
					// A reply whose first remaining time is already 0 or less drops below zero
					// here and sends another request at once.
					if(remainint21<0){
						askForGetStationsInTimeDataList(stationID, 0);
					}
				}else{
					ll_daojishi21.setVisibility(View.GONE);
					ll_jinzhan21.setVisibility(View.VISIBLE);
					img_liechejinzhan21.setBackgroundResource(R.drawable.sub_none);
				}
				
				HashMap<String, Object> line22 = lineList.get(1);
				
				tv_way22.setText("开往"+line22.get("EndStation").toString());
				tv_first22.setText(tool.timeFormat(line22.get("StartTime").toString()));
				tv_last22.setText(tool.timeFormat(line22.get("EndTime").toString()));
				
				List<HashMap<String, Object>> timeList22 = (List<HashMap<String, Object>>) line22.get("InTimeScheduleList");
				if(timeList22.size()>0){
					int remainint22 = Integer.valueOf(timeList22.get(0).get("RemainingTime").toString());
					--remainint22;
					timeList22.get(0).put("RemainingTime", remainint22);
					String remainString22 = tool.secondToTimeNoZero(remainint22);
					if(remainString22.equals("进站")){
						ll_daojishi22.setVisibility(View.GONE);
						ll_jinzhan22.setVisibility(View.VISIBLE);
						img_liechejinzhan22.setBackgroundResource(R.drawable.sub_in);
					}else{
						ll_daojishi22.setVisibility(View.VISIBLE);
						ll_jinzhan22.setVisibility(View.GONE);
						tv_time22.setText(tool.secondToTimeNoZero(remainint22));
					}
					
					if(remainint22<0){
						askForGetStationsInTimeDataList(stationID, 0);
					}
				}else{
					ll_daojishi22.setVisibility(View.GONE);
					ll_jinzhan22.setVisibility(View.VISIBLE);
					img_liechejinzhan22.setBackgroundResource(R.drawable.sub_none);
				}
				
				HashMap<String, Object> line31 = lineList.get(2);
				tv_lineName3.setText(tool.getLineNameByLineNo(line31.get("LineNo").toString()));
				tv_way31.setText("开往"+line31.get("EndStation").toString());
				tv_first31.setText(tool.timeFormat(line31.get("StartTime").toString()));
				tv_last31.setText(tool.timeFormat(line31.get("EndTime").toString()));
				
				List<HashMap<String, Object>> timeList31 = (List<HashMap<String, Object>>) line31.get("InTimeScheduleList");
				
				if(timeList31.size()>0){
					int remainint31 = Integer.valueOf(timeList31.get(0).get("RemainingTime").toString());
					--remainint31;
					timeList31.get(0).put("RemainingTime", remainint31);
					String remainString31 = tool.secondToTimeNoZero(remainint31);
					if(remainString31.equals("进站")){
						ll_daojishi31.setVisibility(View.GONE);
						ll_jinzhan31.setVisibility(View.VISIBLE);
						img_liechejinzhan31.setBackgroundResource(R.drawable.sub_in);
					}else{
						ll_daojishi31.setVisibility(View.VISIBLE);
						ll_jinzhan31.setVisibility(View.GONE);
						tv_time31.setText(tool.secondToTimeNoZero(remainint31));
					}
					
					if(remainint31<0){
						askForGetStationsInTimeDataList(stationID, 0);
					}
				}else{
					ll_daojishi31.setVisibility(View.GONE);
					ll_jinzhan31.setVisibility(View.VISIBLE);
					img_liechejinzhan31.setBackgroundResource(R.drawable.sub_none);
				}
				
				HashMap<String, Object> line32 = lineList.get(3);
				tv_way32.setText("开往"+line32.get("EndStation").toString());
				tv_first32.setText(tool.timeFormat(line32.get("StartTime").toString()));
				tv_last32.setText(tool.timeFormat(line32.get("EndTime").toString()));
				List<HashMap<String, Object>> timeList32 = (List<HashMap<String, Object>>) line32.get("InTimeScheduleList");
				if(timeList32.size()>0){
					int remainint32 = Integer.valueOf(timeList32.get(0).get("RemainingTime").toString());
					--remainint32;
					timeList32.get(0).put("RemainingTime", remainint32);
					String remainString32 = tool.secondToTimeNoZero(remainint32);
					if(remainString32.equals("进站")){
						ll_daojishi32.setVisibility(View.GONE);
						ll_jinzhan32.setVisibility(View.VISIBLE);
						img_liechejinzhan32.setBackgroundResource(R.drawable.sub_in);
					}else{
						ll_daojishi32.setVisibility(View.VISIBLE);
						ll_jinzhan32.setVisibility(View.GONE);
						tv_time32.setText(tool.secondToTimeNoZero(remainint32));
					}
					if(remainint32<0){
						askForGetStationsInTimeDataList(stationID, 0);
					}
				}else{
					ll_daojishi32.setVisibility(View.GONE);
					ll_jinzhan32.setVisibility(View.VISIBLE);
					img_liechejinzhan32.setBackgroundResource(R.drawable.sub_none);
				}
				}else if(lineList.size()>=2){
					rl_one.setVisibility(View.VISIBLE);
					rl_two.setVisibility(View.GONE);
					HashMap<String, Object> line1 = lineList.get(0);
					
					tv_lineName.setText(tool.getLineNameByLineNo(line1.get("LineNo").toString()));
					tv_way1.setText("开往"+line1.get("EndStation").toString());
					tv_first1.setText(tool.timeFormat(line1.get("StartTime").toString()));
					tv_last1.setText(tool.timeFormat(line1.get("EndTime").toString()));
					
					List<HashMap<String, Object>> timeList1 = (List<HashMap<String, Object>>) line1.get("InTimeScheduleList");
					
					if(timeList1.size()>0){
						int remainint1 = Integer.valueOf(timeList1.get(0).get("RemainingTime").toString());
						--remainint1;
						timeList1.get(0).put("RemainingTime", remainint1);
						String remainString1 = tool.secondToTimeNoZero(remainint1);
						if(remainString1.equals("进站")){
							ll_daojishi1.setVisibility(View.GONE);
							ll_jinzhan1.setVisibility(View.VISIBLE);
							img_liechejinzhan1.setBackgroundResource(R.drawable.sub_in);
						}else{
							ll_daojishi1.setVisibility(View.VISIBLE);
							ll_jinzhan1.setVisibility(View.GONE);
							tv_time1.setText(tool.secondToTimeNoZero(remainint1));
						}
						
						if(remainint1<0){
							askForGetStationsInTimeDataList(stationID, 0);
						}
					}else{
						ll_daojishi1.setVisibility(View.GONE);
						ll_jinzhan1.setVisibility(View.VISIBLE);
						img_liechejinzhan1.setBackgroundResource(R.drawable.sub_none);
					}
					
					
					HashMap<String, Object> line2 = lineList.get(1);
					tv_way2.setText("开往"+line2.get("EndStation").toString());
					tv_first2.setText(tool.timeFormat(line2.get("StartTime").toString()));
					tv_last2.setText(tool.timeFormat(line2.get("EndTime").toString()));
					
					List<HashMap<String, Object>> timeList2 = (List<HashMap<String, Object>>) line2.get("InTimeScheduleList");
					if(timeList2.size()>0){
						int remainint2 = Integer.valueOf(timeList2.get(0).get("RemainingTime").toString());
						--remainint2;
						timeList2.get(0).put("RemainingTime", remainint2);
						String remainString2 = tool.secondToTimeNoZero(remainint2);
						if(remainString2.equals("进站")){
							ll_daojishi2.setVisibility(View.GONE);
							ll_jinzhan2.setVisibility(View.VISIBLE);
							img_liechejinzhan2.setBackgroundResource(R.drawable.sub_in);
						}else{
							ll_daojishi2.setVisibility(View.VISIBLE);
							ll_jinzhan2.setVisibility(View.GONE);
							tv_time2.setText(tool.secondToTimeNoZero(remainint2));
						}
						
						if(remainint2<0){
							askForGetStationsInTimeDataList(stationID, 0);
						}
					}else{
						ll_daojishi2.setVisibility(View.GONE);
						ll_jinzhan2.setVisibility(View.VISIBLE);
						img_liechejinzhan2.setBackgroundResource(R.drawable.sub_none);
					}
				}
			}
		} 
	}

	@Override
	public void OnCollectStationStatus(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {

			isCollect = (Boolean)result.get("IsCollect");
			if(isCollect){
				img_collect.setBackgroundResource(R.drawable.station_collect_on);
			}else{
				img_collect.setBackgroundResource(R.drawable.station_collect_off);
			}
		}
	}


	@Override
	public void onGetStationDetail(HashMap<String, Object> map) {
		ToolUtils tool = new ToolUtils();
		// dp5, dp10 and dp8 are density-converted paddings and margins used by every generated
		// view below.
		int dp5 = tool.dip2px(this, 5);
		int dp10 = tool.dip2px(this, 10);
		int dp8 = tool.dip2px(this, 8);
		int code = (Integer) map.get("code");
		if (code == 200) {
			x = (String)map.get("x");
			y = (String)map.get("y");
			
			String imgUrl = map.get("imageUrl").toString();
			stationID = map.get("id").toString();
			stationUrl = map.get("stationUrl").toString();
			tv_stationenglishname.setText(map.get("englishName").toString());
			// Both URLs are captured as final locals, so the click handlers keep the values from
			// this reply.
			final String stationBaike = map.get("stationWikiUrl").toString();
			final String stationFacilityUrl = map.get("facilityUrl").toString();
			ll_baike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(StationDetailActivity.this,WebViewUrlActivity.class);
					intent.putExtra("url", stationBaike);
					// which 99 and extitle are passed with each URL.
					intent.putExtra("which", 99);
					intent.putExtra("extitle", "站点百科");
					startActivity(intent);
				}
			});
			
			ll_znss.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(StationDetailActivity.this,WebViewUrlActivity.class);
					intent.putExtra("which", 99);
					intent.putExtra("extitle", "站内设施");
					intent.putExtra("url", stationFacilityUrl);
					startActivity(intent);
				}
			});
			
			stationName = (String) map.get("name");
			
			lineList = (List<HashMap<String, Object>>)map.get("lineList");
			
			// The real-time request starts only after the detail reply, so it uses the stationID
			// from the server rather than the intent extra.
			askForGetStationsInTimeDataList(stationID, 0);
			
			exitList = (List<HashMap<String, Object>>)map.get("exitList");//出口landmarklist,busLineList,bikePointList
			
			List<HashMap<String, Object>> bikePointList = new ArrayList<HashMap<String, Object>>();
			List<HashMap<String, Object>> busLineList = new ArrayList<HashMap<String, Object>>();
			LinearLayout ll = null;
			// Bus lines and bike points are taken from the first exit only. With no exits both
			// lists stay empty, and the "无" placeholders below are shown.
			if(exitList.size()>0){
				HashMap<String, Object> tempMap = exitList.get(0);
				busLineList = (List<HashMap<String, Object>>)tempMap.get("busLineList");
				bikePointList = (List<HashMap<String, Object>>)tempMap.get("bikePointList");
				
				
			}
			for (int i = 0; i < exitList.size(); i++) {
				 // One LinearLayout is created per exit, holding the exit image followed by a
				 // wrapping group of landmark names.
				 ll = new LinearLayout(this);
				HashMap<String, Object> oneExitMap = exitList.get(i);
				
				List<HashMap<String, Object>> landmarkList = (List<HashMap<String, Object>>)
						oneExitMap.get("landmarkList");
				
				AutoWrapViewGroup autoWrapViewGroup = new AutoWrapViewGroup(this);
				String s = (String) oneExitMap.get("id");
				
				String exitName = (String) oneExitMap.get("name");
				ImageView linedirect = new ImageView(this);
				
				// For example, "B出口" becomes "b" and maps to num_b, while "C2出口" becomes "c2",
				// which has no entry, so the image stays blank.
				Integer exitRes = dict.get(exitName.replace("出口","").toLowerCase());
				if(exitRes!=null){
					linedirect.setBackgroundResource(exitRes);
				}
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Left and bottom/top margins are density-converted, but the right margin is a raw
				// 5 pixels.
				lp.setMargins(dp5, dp8, 5, dp8);
				linedirect.setLayoutParams(lp);
				
				// Each landmark must hold name, id and type, since all three are read with
				// toString.
				for (HashMap<String, Object> landmark : landmarkList) {
					String tempName = landmark.get("name").toString();
					String id = landmark.get("id").toString();
					String type = landmark.get("type").toString();
					TextView tv = new TextView(this);
					tv.setPadding(0, dp5, dp10, dp5);
					tv.setTextSize(12);
					tv.setTextColor(Color.parseColor("#9f9f9f"));
					tv.setText(tempName);
					autoWrapViewGroup.addView(tv);
				}
				// An exit with no landmarks still gets a single "无" label, so its row is never
				// left empty.
				if(landmarkList.size()==0){
					TextView tv = new TextView(this);
					tv.setPadding(0, dp5, dp10, dp5);
					tv.setTextSize(12);
					tv.setTextColor(Color.parseColor("#9f9f9f"));
					tv.setText("无");
					autoWrapViewGroup.addView(tv);
				}
				
				ll.addView(linedirect);
				ll.addView(autoWrapViewGroup);
				
				// Rows are appended, not replaced, so every successful detail reply adds its exits
				// to agroup_ckdb.
				agroup_ckdb.addView(ll);
			}
			
			// Bike-point names get padding on all four sides, unlike the landmark labels, which
			// have no left padding.
			for (HashMap<String, Object> bikePoint : bikePointList) {
				String tempName = bikePoint.get("name").toString();
				String id = bikePoint.get("id").toString();
				String type = bikePoint.get("type").toString();
				TextView tv = new TextView(this);
				tv.setPadding(dp5, dp5, dp5, dp5);
				tv.setTextSize(12);
				tv.setTextColor(Color.parseColor("#9f9f9f"));
				tv.setText(tempName);
				agroup_zbzxc.addView(tv);
			}
			if(bikePointList.size()==0){
				TextView tv = new TextView(this);
				tv.setPadding(dp5, dp5, dp5, dp5);
				tv.setTextSize(12);
				tv.setTextColor(Color.parseColor("#9f9f9f"));
				tv.setText("无");
				agroup_zbzxc.addView(tv);
			}
			
			for (HashMap<String, Object> busLine : busLineList) {
				String tempName = busLine.get("name").toString();
				
				// Bus lines must carry busStationIDs in place of the id key used by the other
				// lists.
				String id = busLine.get("busStationIDs").toString();
				
				String type = busLine.get("type").toString();
				TextView tv = new TextView(this);
				tv.setPadding(dp5, dp5, dp5, dp5);
				tv.setTextSize(12);
				tv.setTextColor(Color.parseColor("#9f9f9f"));
				tv.setText(tempName);
				agroup_zbgj.addView(tv);
			}
			// An empty bus list produces one "无" label in agroup_zbgj.
			if(busLineList.size()==0){
				TextView tv = new TextView(this);
				tv.setPadding(dp5, dp5, dp5, dp5);
				tv.setTextSize(12);
				tv.setTextColor(Color.parseColor("#9f9f9f"));
				tv.setText("无");
				agroup_zbgj.addView(tv);
			}

			// windowWidth is a static field and is assigned before display is called. For example,
			// a 1080-pixel-wide screen gives 1020.
			FinalBitmapWidth fbm = FinalBitmapWidth.create(this);

			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			FinalBitmapWidth.windowWidth = dm.widthPixels - 60;

			fbm.display(img_station, imgUrl);
		}
	}
	/**
	 * The token, uid and device id are re-read here on each call rather than reusing the onCreate
	 * values. The request sends stationID, token and device id in that order.
	 */
	private void askForCollectStationStatus() {

		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		CollectStationStatusTask task = new CollectStationStatusTask(this);
		task.setListener(this);
		task.execute(stationID,token,deviceID);
	}
	
	/**
	 * nowStationIndex is handed to the task's constructor, and the callback receives it back;
	 * every call here passes 0.
	 */
	private void askForGetStationsInTimeDataList(String stationId,int nowStationIndex) {
		GetStationsInTimeDataListTask task = new GetStationsInTimeDataListTask(this,nowStationIndex);
		task.setListener(this);
		task.execute(stationId);
	}
	
	/**
	 * isCollect is the flag string chosen by the click handler ("1" or "0"). The arguments go to
	 * the task as station id, flag, token and device id.
	 */
	private void askForCollectAndCanelStation(String stationId,
			String isCollect) {
		
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		CollectAndCanelStationTask task = new CollectAndCanelStationTask(this);
		task.setListener(this);
		task.execute(stationId, isCollect, token, deviceID);
	}
	@Override
	public void OnCollectAndCanelStation(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {
			isCollect = (Boolean)result.get("IsCollect");
	 		
			if(isCollect){
				img_collect.setBackgroundResource(R.drawable.station_collect_on);
			}else{
				img_collect.setBackgroundResource(R.drawable.station_collect_off);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Removing the runnable stops the once-a-second loop; without this it would keep rescheduling
	 * itself and updating views after the screen is gone. handler is null only if askForData never
	 * ran.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handler!=null){
			handler.removeCallbacks(runnable);
		}
		
	}
	

}
