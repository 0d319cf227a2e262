/*
 * Shows one passenger notice by loading the url extra from the intent into a WebView. The id extra
 * is kept for askForData, which asks GetNoticeTask for that notice and reports to onGetNotice. On
 * code 200 that callback reads url and content into local variables.
 */
package com.pelvovo.smartmetro.function.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetNoticeTask;

import java.util.HashMap;

/**
 * 圈子-服务-须知详情
 */
public class CommunityServiceShouldKnowDetailActivity extends BaseActivity implements GetNoticeTask.OnGetNoticeListener {

	private ImageView btn_left;
	private ImageView img_right;
	private TextView tv_title_header;
	private String id = "";
	private WebView wv_notice_detail;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_service_should_know_detail1);

		Intent intent = getIntent();
		// Either extra may be absent; getStringExtra then yields null, replacing the empty-string
		// default of id.
		id = intent.getStringExtra("id");
		url = intent.getStringExtra("url");

		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("须知详情");

		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.GONE);

		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		wv_notice_detail = (WebView) findViewById(R.id.wv_notice_detail);
		// The page comes straight from the passed url, so the list screen must supply it.
		wv_notice_detail.loadUrl(url);

	}

	/**
	 * 请求数据
	 */
	private void askForData() {
		GetNoticeTask task = new GetNoticeTask(this);
		task.execute(id);
		task.setListener(this);
	}

	@Override
	public void onGetNotice(HashMap<String, Object> map) {
		int code = (Integer) map.get("code");
		if (code == 200) {
			String url = (String) map.get("url");
			String content = (String) map.get("content");
		}
	}
}
