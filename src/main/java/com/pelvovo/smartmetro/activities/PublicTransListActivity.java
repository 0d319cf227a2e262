/*
 * Flattens nearby points, passed in as the Bundle extra "list" (a list of lists of maps), into one
 * list of rows. A SimpleAdapter binds each row's name, distance, showText and type to four text
 * views of lv_trans. Numeric type codes become Chinese category labels, for example "1" becomes
 * 公交车站. onGetPointList is empty, so every row comes from the Intent and none from
 * GetPointListTask.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetPointListTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublicTransListActivity extends BaseActivity  implements GetPointListTask.OnGetPointListListener{
	/**
	 * These four fields only hold values for the row being built and are overwritten for each
	 * item.
	 */
	private String name;
	private String distance;
	private String showText;
	private String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_trans_list);
		ImageView ivleft=(ImageView) findViewById(R.id.img_left);
		ivleft.setImageResource(R.drawable.arrow_toleft);
		ivleft.setVisibility(View.VISIBLE);
		ivleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PublicTransListActivity.this.finish();
			}
		});
		TextView tvheader=(TextView) findViewById(R.id.tv_title_header);
		tvheader.setText("周边交通");
		//下面开始填充数据
		Intent intent = getIntent();
		Bundle bundle=intent.getExtras();
		// The list is raw. Each element is cast to a list of maps below, so an element of any
		// other type throws ClassCastException.
		ArrayList publicTrans = bundle.getParcelableArrayList("list");
		List<HashMap<String, Object>> list_trans = new ArrayList<>();
		HashMap<String, Object> map ;
		for (int j = 0; j < publicTrans.size(); j++) {		
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) publicTrans.get(j);
			if (!list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {	
					// A missing key turns into the text "null", because String.valueOf receives a
					// null Object.
					name = String.valueOf(list.get(i).get("name")) ;
					distance = String.valueOf(list.get(i).get("distance")) ;
					showText = String.valueOf(list.get(i).get("showText")) ;
					type = String.valueOf(list.get(i).get("type")) ;
					
					map = new HashMap<>();
					map.put("name", name);
					map.put("distance", distance);
					map.put("showText", showText);
					// A code with no case, such as "4" or the "null" text, leaves "type" out of
					// the map, and SimpleAdapter then shows empty text in tv_type.
					switch (type) {
					case "1":
						map.put("type", "公交车站");
						break;
					case "2":
						map.put("type","公共自行车");
						break;
					case "3":
						map.put("type", "停车场");
						break;
					case "13":
						map.put("type", " 加油站");
						break;
					case "9":
						map.put("type", "药店");
						break;
					case "10":
						map.put("type", "银行");
						break;
					case "8":
						map.put("type", "超市");
						break;
					case "11":
						map.put("type", "医院");
						break;
					case "12":
						map.put("type", "厕所");
						break;
					default:
						break;
					}
					list_trans.add(map);	
				}
			}
				
		}
		
		
		// The keys pair by position with the view IDs: name to tv_place, distance to tv_distance,
		// showText to tv_area, type to tv_type.
		String [] from ={"name","distance","showText","type"};
		ListView lv_trans = (ListView) findViewById(R.id.lv_trans);
		SimpleAdapter adapter = new SimpleAdapter(PublicTransListActivity.this, list_trans, R.layout.lv_trans_item,from ,new int[]{R.id.tv_place,R.id.tv_distance,R.id.tv_area,R.id.tv_type});
		lv_trans.setAdapter(adapter);
		
	
	}
	/**
	 * Kept only to satisfy the listener interface; it does nothing.
	 */
	@Override
	public void onGetPointList(HashMap<String, Object> result) {
		
		
	}
}
