/*
 * Shows the result of a payment. The int extra "type" set to 0 shows the success view; any other
 * value, including a missing extra (which defaults to -1), shows the failure view. On success, the
 * receiver name, place and amount are read from the "receive" SharedPreferences, with fallback
 * text for missing keys. Two links there open the order list or the ticket store and close this
 * screen. initView must run first, because both branches use the views it looks up.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;

/**
 * 支付结果页
 */
public class PayBackActivity extends BaseActivity {
	private ImageView iv_Left;
	private LinearLayout ll_payView;
	private LinearLayout ll_payFail;
	private TextView tv_receiveman;
	private TextView tv_receiveplace;
	private TextView tv_Money;
	private TextView tv_Detail;
	private TextView tv_Goshopping;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_back);
		initView();
		Intent intent = getIntent();
		// -1 is only the default for a missing extra; it falls into the failure branch like any
		// value other than 0.
		int type=intent.getIntExtra("type", -1);
		if (type==0) {
			paySuccess();
		}else {
			payFail();
		}
	}
	private void initView(){
		
		iv_Left= (ImageView) findViewById(R.id.img_left);
		iv_Left.setVisibility(View.VISIBLE);
		iv_Left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayBackActivity.this.finish();
			}
		});
		
		ll_payView= (LinearLayout) findViewById(R.id.ll_payView);
		ll_payFail= (LinearLayout) findViewById(R.id.ll_payFail);
		
		 tv_receiveman= (TextView) findViewById(R.id.tvReceiveMan);
		 tv_receiveplace= (TextView) findViewById(R.id.tvReceivePlace);	 
		 tv_Money= (TextView) findViewById(R.id.tvPayment);
		 tv_Detail= (TextView) findViewById(R.id.tv_Detail);
		 tv_Goshopping= (TextView) findViewById(R.id.tv_Goshopping);
		 
	}
	
	private void paySuccess() {
		TextView tvTitle= (TextView) findViewById(R.id.tv_title_header);
		tvTitle.setText("支付成功");
		
		// shared is not declared in this class, so it is a field inherited from BaseActivity.
		shared = getSharedPreferences("receive", Context.MODE_PRIVATE);
		// If a key is absent, the fallback text is shown in its place instead of an empty field.
		String name = shared.getString("receiveName", "获取失败");
		String place = shared.getString("receivePlace", "获取失败");
		String money = shared.getString("receiveMoney", "获取失败");
		 tv_receiveman.setText(name);
		 tv_receiveplace.setText(place);	 
		 // The amount is shown as stored, with a yuan sign in front, in red.
		 tv_Money.setText("￥: "+money);
		 tv_Money.setTextColor(Color.RED);
		 
		 tv_Detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StartActivity(MyOrderListActivity.class);
				// Finishing after starting the next screen means Back from there does not return
				// to this result page.
				PayBackActivity.this.finish();
			}
		});
		 tv_Goshopping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StartActivity(TicketStoreActivity.class);
				PayBackActivity.this.finish();
			}
		});
	}
	private void payFail() {
		TextView tvTitle= (TextView) findViewById(R.id.tv_title_header);
		tvTitle.setText("支付失败");
		
		// The failure path swaps the details panel for the failure panel and attaches no click
		// listeners to the detail or shopping links.
		ll_payView.setVisibility(View.GONE);
		ll_payFail.setVisibility(View.VISIBLE);
	}
	
	
}
