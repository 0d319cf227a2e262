/*
 * Route result screen for a trip between two metro stations. onCreate reads the station ids,
 * names, landmarks and suggested exit from the Intent, builds the exit-label to drawable map, sets
 * up the title bar and landmark rows, and only then starts GetPathLineInfoTask with the two ids.
 * The task reports back through onNewsList with a map holding a result code, summary figures and a
 * list of route segments. On code 200 the summary is shown, and the first segment, plus a second
 * one when a transfer is needed, fills the start, transfer and end blocks. Station detail icons
 * open StationDetailActivity with the id and name of the station they stand for.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.location.StationDetailActivity;
import com.pelvovo.smartmetro.task.GetPathLineInfoTask;

import java.util.HashMap;
import java.util.List;

/***
 * 路线查询结果
 * 
 */
public class GetPathLineInfoActivity extends BaseActivity implements
		GetPathLineInfoTask.OnNewsListListener {

	/**
	 * Ids default to 0 when the extras are absent; they are the only input sent to the route task.
	 */
	private int startstationid, endstationid;
	private String startlandmark, endlandmark, startstation, endstation,suguestexit;
	/**
	 * Maps a suggested-exit label to its image; onNewsList looks the exit up here, so it is filled
	 * before the task starts.
	 */
	private HashMap<String, Integer> dict;

	GetPathLineInfoTask getPathLineInfoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getpathlineinfo);
		Intent intent = getIntent();
		startstationid = intent.getIntExtra("startstationid", 0);   //起点ID
		endstationid = intent.getIntExtra("endstationid", 0);       //终点ID
		startlandmark = intent.getStringExtra("startlandmark");		//起点地标名
		endlandmark = intent.getStringExtra("endlandmark");			//终点地标名
		startstation = intent.getStringExtra("startstation");		//起点站点名
		endstation = intent.getStringExtra("endstation");			//终点站点名
		suguestexit = intent.getStringExtra("suguestexit");			//建议出口
		
		initDict();
		initNavBar();
		initLandMark();
		// Started last so the map and the views are ready before the callback fills them.
		askPathLineInfoTask();
	}
	
	//初始化数字词典
	private void initDict() {
		dict = new HashMap<String, Integer>();
		dict.put("1号",R.drawable.num_1);
		dict.put("a", R.drawable.num_a);
		dict.put("a1", R.drawable.num_a1);
		dict.put("a2", R.drawable.num_a2);
		dict.put("a3", R.drawable.num_a3);
		dict.put("a4", R.drawable.num_a4);
		dict.put("b", R.drawable.num_b);
		dict.put("c", R.drawable.num_c);
		dict.put("d", R.drawable.num_d);
		dict.put("e", R.drawable.num_e);
		dict.put("f", R.drawable.num_f);
		dict.put("g", R.drawable.num_g);
		dict.put("h", R.drawable.num_h);
	}

	//询问路线信息
	private void askPathLineInfoTask() {
		// A new task is made for each request, and this activity registers itself as the result
		// listener before execute.
		getPathLineInfoTask = new GetPathLineInfoTask(this);
		getPathLineInfoTask.setListener(this);
		getPathLineInfoTask.execute(startstationid, endstationid);
	}
	
	//初始化起点与终点地标
	private void initLandMark() {
		{
			RelativeLayout rlhead = (RelativeLayout) findViewById(R.id.rl_gpli_startpoint);
			// The start landmark row is hidden when there is no landmark or when it equals the
			// station name, since it would only repeat the station shown in the summary.
			if (startlandmark == null || startlandmark.isEmpty()||startlandmark.equals(startstation)) {
				rlhead.setVisibility(View.GONE);
			} else {
				rlhead.setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.tv_gpli_startpoint);
				tv.setText(startlandmark);
			}
		}

		{
			RelativeLayout rlend = (RelativeLayout) findViewById(R.id.rl_gpli_endpoint);
			if (endlandmark == null || endlandmark.isEmpty()||endlandmark.equals(endstation)) {
				rlend.setVisibility(View.GONE);
			} else {
				rlend.setVisibility(View.VISIBLE);
				TextView tv = (TextView) findViewById(R.id.tv_gpli_endpoint);
				tv.setText(endlandmark);
			}
		}
	}

	//初始化ActionBar
	private void initNavBar() {
		View v = findViewById(R.id.tv_title_header);
		((TextView) v).setText("查询结果");

		v = findViewById(R.id.img_left);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				GetPathLineInfoActivity.this.finish();
			}
		});
	}

	@Override
	public void onNewsList(HashMap<String, Object> retInfo) {
		// Only code 200 updates the screen; any other code leaves the views as laid out.
		int retCode = (Integer) retInfo.get("code");

		if (retCode == 200) {

			// 初始化公共变量
			((TextView) findViewById(R.id.tv_gpli_top_pathcount)).setText(retInfo.get("pathcount").toString());
			((TextView) findViewById(R.id.tv_gpli_top_change)).setText(retInfo.get("change").toString());
			((TextView) findViewById(R.id.tv_gpli_top_price)).setText(retInfo.get("price").toString());
			((TextView) findViewById(R.id.tv_gpli_top_costtime)).setText(retInfo.get("costtime").toString());
			((TextView) findViewById(R.id.tv_gpli_top_startstation)).setText(startstation);
			((TextView) findViewById(R.id.tv_gpli_top_endstation)).setText(endstation);

			// Each entry is one ride on a single line, read below through keys such as lineno,
			// startstation, endstation, their English names and ids, way and costtime.
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) retInfo.get("list");
			// An empty list still keeps the summary figures set above; only the segment blocks
			// stay untouched.
			if (list.size() == 0) {//起点与终点在同一站点附件,不需要换乘
				Toast.makeText(this, "起点与终点在同一站点附件,不需要换乘", Toast.LENGTH_SHORT).show();
			}else{
				final HashMap<String, Object> first = list.get(0);
				final int lineno = Integer.valueOf(first.get("lineno").toString());
				ImageView iv1 = (ImageView) findViewById(R.id.iv_gpli_start);
				switch (lineno) {
				case 1:
					iv1.setBackgroundResource(R.drawable.start_1);
					break;
				case 2:
					iv1.setBackgroundResource(R.drawable.start_2);
					break;
				}
				
				// This local shadows the field of the same name: the block shows the first
				// segment's start station as returned by the task, while the summary row above
				// used the name passed in the Intent.
				String startstation = (String) first.get("startstation");
				((TextView) findViewById(R.id.tv_gpli_startstation)).setText(startstation);
				String startstationenglishname = (String) first.get("startstationenglishname");
				((TextView) findViewById(R.id.tv_gpli_startstation_en)).setText(startstationenglishname);
				String way = (String) first.get("way")+"方向";
				((TextView) findViewById(R.id.tv_gpli_startdirection)).setText(way);
				String costtime = first.get("costtime").toString();
				((TextView) findViewById(R.id.tv_gpli_starttime)).setText(costtime);
				ImageView ivstation1detail = (ImageView) findViewById(R.id.iv_gpli_station1detail);
				ivstation1detail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(GetPathLineInfoActivity.this, StationDetailActivity.class);
						intent.putExtra("id", first.get("startstationid").toString());
						intent.putExtra("name", first.get("startstation").toString());
						GetPathLineInfoActivity.this.startActivity(intent);
					}
				});
				
				ImageView ivend = (ImageView) findViewById(R.id.iv_gpli_end);
				ImageView ivendexit = (ImageView) findViewById(R.id.iv_gpli_endexit);
				TextView tvendstation = (TextView) findViewById(R.id.tv_gpli_endstation);
				TextView tvendstationen = (TextView) findViewById(R.id.tv_gpli_endstationenglishname);
				ImageView ivstation3detail = (ImageView) findViewById(R.id.iv_gpli_station3detail);
				ImageView ivstation2detail = (ImageView) findViewById(R.id.iv_gpli_station2detail);	
				
				// The suggested exit comes from the Intent, not from the task result. Its row is
				// hidden when the exit is absent or empty; otherwise its label is looked up in
				// dict to pick the image.
				if(suguestexit==null||suguestexit.isEmpty()){
					findViewById(R.id.ll_gpli_suguestexit).setVisibility(View.GONE);
				}else{
					findViewById(R.id.ll_gpli_suguestexit).setVisibility(View.VISIBLE);
					ivendexit.setImageResource(dict.get(suguestexit));
				}

				// Exactly two segments mean one transfer: the second segment's start is the
				// transfer station and its end is the destination. Any other non-empty size takes
				// the else branch and uses the first segment's end.
				if (list.size() == 2) {//换乘
					final HashMap<String, Object> second = list.get(1);
					findViewById(R.id.ll_gpli_exchange).setVisibility(View.VISIBLE);
					ImageView exchange = ((ImageView) findViewById(R.id.iv_gpli_exchange));
					switch (lineno) {
					case 1:
						exchange.setBackgroundResource(R.drawable.exc_1to2);
						break;
					case 2:
						exchange.setBackgroundResource(R.drawable.exc_2to1);
						break;
					}
					((TextView) findViewById(R.id.tv_gpli_exchangestation)).setText(second.get("startstation").toString());
					((TextView) findViewById(R.id.tv_gpli_exchangestationenglishname)).setText(second.get("startstationenglishname").toString());	
					((TextView) findViewById(R.id.tv_gpli_exchangedirection)).setText(second.get("way").toString()+"方向");
					((TextView) findViewById(R.id.tv_gpli_exchangecosttime)).setText(second.get("costtime").toString());	
					// The end icon follows the line of the second ride, since that is the line the
					// trip finishes on.
					int lineno1 = Integer.valueOf(second.get("lineno").toString());
					switch (lineno1) {
					case 1:
						ivend.setBackgroundResource(R.drawable.end_1);
						break;
					case 2:
						ivend.setBackgroundResource(R.drawable.end_2);
						break;
					}
					tvendstation.setText(second.get("endstation").toString());
					tvendstationen.setText(second.get("endstationenglishname").toString());	
					// In the transfer case the second detail icon opens the destination and the
					// third opens the transfer station.
					ivstation2detail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(GetPathLineInfoActivity.this, StationDetailActivity.class);
							intent.putExtra("id", second.get("endstationid").toString());
							intent.putExtra("name", second.get("endstation").toString());
							GetPathLineInfoActivity.this.startActivity(intent);
						}
					});
					ivstation3detail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(GetPathLineInfoActivity.this, StationDetailActivity.class);
							intent.putExtra("id", second.get("startstationid").toString());
							intent.putExtra("name", second.get("startstation").toString());
							GetPathLineInfoActivity.this.startActivity(intent);
						}
					});
				}else{
					// Without a transfer the exchange block is hidden and the third detail icon
					// gets no listener.
					findViewById(R.id.ll_gpli_exchange).setVisibility(View.GONE);
					switch (lineno) {
					case 1:
						ivend.setBackgroundResource(R.drawable.end_1);
						break;
					case 2:
						ivend.setBackgroundResource(R.drawable.end_2);
						break;
					}
					tvendstation.setText(first.get("endstation").toString());
					tvendstationen.setText(first.get("endstationenglishname").toString());	
					ivstation2detail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(GetPathLineInfoActivity.this, StationDetailActivity.class);
							intent.putExtra("id", first.get("endstationid").toString());
							intent.putExtra("name", first.get("endstation").toString());
							GetPathLineInfoActivity.this.startActivity(intent);
						}
					});
				}
			}

		}
	}

	/**
	 * Both lifecycle overrides only forward to the base class.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
