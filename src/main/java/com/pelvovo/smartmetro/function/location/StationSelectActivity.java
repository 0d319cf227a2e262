/*
 * Lets the user pick a station or landmark as a route start or end point and returns it to the
 * calling screen. onCreate reads the "type" extra and starts an asynchronous fetch. The callback
 * flattens the grouped response into SortModel rows, stores them in SourceDateList and builds a
 * new SortAdapter. The search box, the two tab labels and the side letter bar all work on that
 * list and adapter, so none of them act before the first successful fetch. Tapping a row puts its
 * fields into a result Intent, sets result code 10 or 20 by mode and finishes.
 */
package com.pelvovo.smartmetro.function.location;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duguang.baseanimation.ui.listivew.sortlistview.CharacterParser;
import com.duguang.baseanimation.ui.listivew.sortlistview.ClearEditText;
import com.duguang.baseanimation.ui.listivew.sortlistview.SideBar;
import com.duguang.baseanimation.ui.listivew.sortlistview.SortAdapter;
import com.duguang.baseanimation.ui.listivew.sortlistview.SortModel;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetStationsAndLandmarkWithInitialsTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StationSelectActivity extends BaseActivity implements GetStationsAndLandmarkWithInitialsTask.OnGetStationsAndLandmarkWithInitialsListener{
    private ImageView btn_left;
    private TextView tv_db;
    private TextView tv_zd;
    private ImageView img_right;
    private TextView tv_title_header;
    
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ClearEditText mClearEditText;
	private ProgressBar progressBar;
	
	private CharacterParser characterParser;
	/**
	 * Full, unfiltered rows from the latest successful fetch. It is null until then, and the
	 * listeners read that null as "not loaded yet".
	 */
	private List<SortModel> SourceDateList;
	
	private PinyinComparator pinyinComparator;
	
	private List<HashMap<String,Object>> dataList = new ArrayList<HashMap<String,Object>>();
	
	private String activityType;
	
	/**
	 * Data kind sent to the fetch task and returned to the caller: "1" by default and after
	 * tapping tv_zd, "2" after tapping tv_db.
	 */
	private String type = "1";
	
	/**
	 * Nothing here reassigns it, so every request sends an empty string as the second argument.
	 */
	private String query = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_select);
		Intent intent = getIntent();
		activityType = intent.getStringExtra("type");
		
		pinyinComparator = new PinyinComparator();
		characterParser = CharacterParser.getInstance();
		initView();
		
		askForData();
	}

	private void initView(){
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		tv_title_header = (TextView)findViewById(R.id.tv_title_header);
		// Calls equals on the extra, so the caller must pass a non-null "type". Any value other
		// than "start" or "end" leaves the title unchanged.
		if(activityType.equals("start")){
			tv_title_header.setText("设为起点");
		}else if(activityType.equals("end")){
			tv_title_header.setText("设为终点");
		}
		
		View imgback = findViewById(R.id.img_left);
		imgback.setVisibility(View.VISIBLE);
		imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationSelectActivity.this.finish();
            }
        });
        
        img_right = (ImageView)findViewById(R.id.img_right);
        img_right.setVisibility(View.INVISIBLE);
		
        btn_left = (ImageView)findViewById(R.id.btn_left);
		btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StationSelectActivity.this.finish();
            }
        });
		
		sortListView = (ListView) findViewById(R.id.lv_metro);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// SourceDateList and adapter are assigned together on success, so this check also
				// keeps a null adapter from being used.
				if(SourceDateList != null){
					// Jumps to the first row of the touched letter's section. -1 means no row has
					// that letter, and the list does not move.
					int position = adapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						sortListView.setSelection(position);
					}
				}				
			}
		});
		
		sortListView = (ListView) findViewById(R.id.lv_metro);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SortModel sortModel = (SortModel)adapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("stationId", sortModel.getId());
				intent.putExtra("stationName", sortModel.getStationName());
				intent.putExtra("landmarkName", sortModel.getName());
				intent.putExtra("suggestExit", sortModel.getSuggestExit());
				intent.putExtra("lineNo", sortModel.getLineNo());
				intent.putExtra("type", type);
				// Result code 10 marks a start point and 20 an end point. With any other mode no
				// result is set before finishing.
				if(activityType.equals("start")){
					setResult(10, intent);
				}else if(activityType.equals("end")){
					setResult(20, intent);
				}
				finish();
			}
		});
		
		tv_db = (TextView)findViewById(R.id.tv_db);
		tv_db.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignored until the first load. Clearing the box also fires the TextWatcher, and
				// filterData("") shows the full old list until the new type "2" fetch replaces the
				// adapter.
				if(SourceDateList != null){
					type = "2";
					mClearEditText.setText("");
					filterData("");
					tv_db.setBackgroundResource(R.drawable.station_select_dibiao_on);
					tv_db.setTextColor(Color.parseColor("#ffffff"));
					tv_zd.setBackgroundResource(R.drawable.station_select_zhandian_off);
					tv_zd.setTextColor(Color.parseColor("#3b83ef"));
					askForData();
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		tv_zd = (TextView)findViewById(R.id.tv_zd);
		tv_zd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(SourceDateList != null){
					// Mirror of the tv_db handler: it switches the fetch to type "1", swaps the
					// two tabs' styles and refetches with the spinner shown.
					type = "1";
					mClearEditText.setText("");
					filterData("");
					tv_zd.setBackgroundResource(R.drawable.station_select_zhandian_on);
					tv_zd.setTextColor(Color.parseColor("#ffffff"));
					tv_db.setBackgroundResource(R.drawable.station_select_dibiao_off);
					tv_db.setTextColor(Color.parseColor("#3b83ef"));
					askForData();
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// 根据输入框输入值的改变来过滤搜索
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// 数据尚未加载时不过滤
		if (adapter == null) {
			return;
		}
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		// Empty text shows every row. The list is then the SourceDateList object itself, so the
		// sort below reorders the source in place.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			if(SourceDateList != null){
				for (SortModel sortModel : SourceDateList) {
					String name = sortModel.getName();
					// A row is kept if the text appears anywhere in its name or if the getSelling
					// form of the name starts with it. Both tests are case-sensitive.
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}					
				}	
			}			
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}
	
	/**
	 * Flattens the grouped response. Each group map holds a "key" letter and a "landmarkList", and
	 * every landmark becomes one SortModel whose sort letter is its group's key; for example,
	 * groups with 3 and 1 landmarks yield 4 rows. Only a missing "lineNos" becomes ""; any other
	 * missing field throws when toString is called on null.
	 */
	private List<SortModel> filledData(List<HashMap<String,Object>> data){
		List<SortModel> mSortList = new ArrayList<SortModel>();
		for (int i = 0; i < data.size(); i++) {
			HashMap<String,Object> map = data.get(i);
			List<HashMap<String,Object>> landmarkList = (List<HashMap<String,Object>>) map.get("landmarkList");
			for(int j=0;j<landmarkList.size();j++){
				HashMap<String,Object> landmark = landmarkList.get(j);
				SortModel sortModel = new SortModel();
				sortModel.setName(landmark.get("landmarkName").toString());
				sortModel.setSortLetters(map.get("key").toString());
				sortModel.setId(landmark.get("stationId").toString());
				sortModel.setLineNo(landmark.get("lineNos")==null?"":landmark.get("lineNos").toString());
				sortModel.setType(landmark.get("type").toString());
				sortModel.setSuggestExit(landmark.get("outboundName").toString());
				sortModel.setStationName(landmark.get("stationName").toString());
				mSortList.add(sortModel);
			}
		}
		// The spinner is hidden only here, so it goes away only after a successful response has
		// been parsed.
		progressBar.setVisibility(View.GONE);
		return mSortList;
	}
	
	@SuppressWarnings("unchecked")
	private void askForData(){
		// Each call starts a new task with the current type and query. If the tabs are tapped
		// again before a result arrives, the callback that runs last sets the list.
		GetStationsAndLandmarkWithInitialsTask task = new GetStationsAndLandmarkWithInitialsTask(this);
		task.setListener(this);
		task.execute(type,query);
	}

	@Override
	public void onGetStationsAndLandmarkWithInitials(HashMap<String,Object> result) {
		int returnCode = (Integer)result.get("code");
		if(returnCode == 200){
			// On code 200 the list and adapter are both replaced. Other codes change nothing, so
			// the previous list and a visible spinner stay.
			dataList = (List<HashMap<String,Object>>)result.get("list");
			SourceDateList = filledData(dataList);
			
			adapter = new SortAdapter(this, SourceDateList);
			sortListView.setAdapter(adapter);
		}
	}
	
	/**
	 * Orders rows by group letter: "@" before everything, "#" after everything, and other letters
	 * by String.compareTo. For example, "@" vs "A" gives -1, "#" vs "B" gives 1, and "A" vs "C"
	 * gives a negative value. Rows with equal letters compare as 0, and Collections.sort is
	 * stable, so it keeps their existing order.
	 */
	private class PinyinComparator implements Comparator<SortModel>{

		@Override
		public int compare(SortModel o1, SortModel o2) {
			// 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
			if (o1.getSortLetters().equals(o2.getSortLetters())) {
				return 0;
			} else if (o1.getSortLetters().equals("@")
					|| o2.getSortLetters().equals("#")) {
				return -1;
			} else if (o1.getSortLetters().equals("#")
					|| o2.getSortLetters().equals("@")) {
				return 1;
			} else {
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}
		}
    }
}
