/*
 * Reads the x and y coordinates and a title from the Intent extras, asks GetShopListTask for a
 * shop list, and shows it in the xListView through adp_newby. The first load and every
 * pull-to-refresh both go through askForData, which always sends the same fixed request.
 * onGetShopList stops the refresh animation. On code 200 it copies the returned list into a new
 * dataList and sets a fresh adapter; any other code leaves the list as it was.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.adp_newby;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetShopListTask;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewByMerchantActivity extends BaseActivity implements
		GetShopListTask.OnGetShopListListener {

	private SwipeRefreshLayout srlNewby;
	private String x;
	private String y;
	private xListView xListView;
	private List<HashMap<String, Object>> dataList;
	private Integer lastId=1;
	private Boolean hasElse;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_by_merchant);
		View img_left= findViewById(R.id.img_left);//返回键
		img_left.setVisibility(View.VISIBLE);
		img_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NewByMerchantActivity.this.finish();
			}
		});
		Intent data=getIntent();
		x = data.getStringExtra("x");
		y=data.getStringExtra("y");
		String title = data.getStringExtra("title");
		TextView tvtitle=(TextView) findViewById(R.id.tv_title_header);
		tvtitle.setText(title);
		xListView = (xListView) findViewById(R.id.xlv_newby);
		srlNewby = (SwipeRefreshLayout) findViewById(R.id.srl_newby);
		srlNewby.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A refresh repeats the first request exactly; it does not load a further page.
				askForData();
			}
		});
		askForData();
	}
	private void askForData() {
		GetShopListTask task=new GetShopListTask(this);
		task.setListener(this);
		// After x and y, every call sends the same fixed values, so each call returns the same
		// result set.
		task.execute(x,y,0,0,0,"",10,1);
	}
	@Override
	public void onGetShopList(HashMap<String, Object> result) {
		// The animation stops for every response code, failures included.
		srlNewby.setRefreshing(false);		
		// The unboxing cast needs "code" to be present as an Integer; if the key is missing, this
		// throws NullPointerException.
		int code = (Integer) result.get("code");
		if (code==200) {
			hasElse = (Boolean) result.get("hasElse");			
			// Each success replaces both the list and the adapter, so refreshed data overwrites
			// the old rows instead of being merged with them.
			dataList=new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> templist = (List<HashMap<String, Object>>) result.get("list");
			int listSize = templist.size();
			HashMap<String, Object> hashMap;
			for (int i = 0; i < listSize; i++) {
				hashMap=templist.get(i);
				dataList.add(hashMap);
			}
			adp_newby adapter = new adp_newby(context, dataList);
			xListView.setAdapter(adapter);
		}
	}
}
