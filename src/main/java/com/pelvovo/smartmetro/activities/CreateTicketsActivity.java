/*
 * Ticket order screen: it shows one product passed in through the launching Intent, lets the user
 * step a quantity up and down within a purchase cap, and keeps a running total of quantity times
 * unit price. onCreate binds every view in initView before initData reads the extras, because
 * initData parses the quantity text view and sets the cap that the plus button's listener checks.
 * The quantity lives only in the tvCount text; both buttons parse it, change it and pass the new
 * value to updateTotal, which refreshes the count and total labels together.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.util.ToastUtils;

/***
 * 车票下单
 * 
 */
public class CreateTicketsActivity extends BaseActivity {
	private LinearLayout llSelectType;
	private ImageView ivGoodsImage;
	private TextView tvGoodsName, tvGoodsPrice, tvGoodsCount, tvReceiverName,
			tvReceiverPhone, tvReceiverAddr, tvPostage, tvTotal, tvCount;
	private RelativeLayout rlAlipay, rlWechat;

	/**
	 * Purchase cap thelimit is derived from currentlimit and limit; every int extra defaults to 0
	 * when it is absent.
	 */
	private int id, surplus, currentlimit, limit, thelimit;
	private double price;
	private String image, title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_tickets);
		initView();
		initData();
	}

	private void initData() {
		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		image = intent.getStringExtra("image");
		price = intent.getDoubleExtra("price", 0);
		title = intent.getStringExtra("title");
		surplus = intent.getIntExtra("surplus", 0);
		currentlimit = intent.getIntExtra("currentlimit", 0);
		limit = intent.getIntExtra("limit", 0);
		// The cap is the smaller of the two limits, e.g. currentlimit 5 and limit 3 give thelimit
		// 3. If the starting count already reaches the cap, the plus button is disabled from the
		// start.
		thelimit = Math.min(currentlimit, limit);
		if (Integer.parseInt(tvCount.getText().toString()) >= thelimit) {
			findViewById(R.id.iv_createintegralorder_add).setEnabled(false);
		}

		// imageLoader and displayImageOptions are not declared here and come from the base class.
		imageLoader.displayImage(image, ivGoodsImage, displayImageOptions);

		tvGoodsName.setText(title);
		tvGoodsPrice.setText(price + "");
	}

	private void initView() {
		View v = findViewById(R.id.img_left);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		v = findViewById(R.id.tv_title_header);
		((TextView) v).setText("创建订单");

		ivGoodsImage = (ImageView) findViewById(R.id.iv_orderlist_image);
		tvGoodsName = (TextView) findViewById(R.id.tv_orderlist_name);
		tvGoodsName.setText("");
		((TextView) findViewById(R.id.tv_orderlist_pname)).setText("价格:");

		tvGoodsPrice = (TextView) findViewById(R.id.tv_orderlist_price);
		tvGoodsPrice.setText("");

		tvGoodsCount = (TextView) findViewById(R.id.tv_orderlist_count);
		tvGoodsCount.setText("0");

		tvReceiverName = (TextView) findViewById(R.id.tv_createticketorder_receivename);
		tvReceiverName.setText("");
		tvReceiverPhone = (TextView) findViewById(R.id.tv_createticketorder_receivephone);
		tvReceiverPhone.setText("");
		tvReceiverAddr = (TextView) findViewById(R.id.tv_createticketorder_receiveaddr);
		tvReceiverAddr.setText("");

		llSelectType = (LinearLayout) findViewById(R.id.ll_createintegralorder_selecttype);
		tvPostage = (TextView) findViewById(R.id.tv_createticketorder_postage);
		tvPostage.setText("+ ¥0(邮费)");
		tvTotal = (TextView) findViewById(R.id.tv_createticketorder_total);
		tvTotal.setText("¥0.00");

		rlAlipay = (RelativeLayout) findViewById(R.id.rl_createtickets_alipay);
		rlWechat = (RelativeLayout) findViewById(R.id.rl_createtickets_wechat);

		tvCount = (TextView) findViewById(R.id.tv_createintegralorder_count);
		final ImageView ivMinus = (ImageView) findViewById(R.id.iv_createintegralorder_minus);
		// The starting quantity is whatever text the layout gives this view; it only decides
		// whether the minus button begins disabled.
		int count = Integer.parseInt(tvCount.getText().toString());
		ivMinus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int c = Integer.parseInt(tvCount.getText().toString(), 10);
				// Clamps at zero so the quantity can never go negative.
				if (c <= 0) {
					c = 0;
				} else {
					c--;
				}
				tvCount.setText("" + c);
				updateTotal(c);
			}
		});
		final ImageView ivPlus = (ImageView) findViewById(R.id.iv_createintegralorder_add);
		ivPlus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int c = Integer.parseInt(tvCount.getText().toString(), 10);
				c++;

				// An increment past the cap is not saved: the label keeps the old count and a
				// toast reports that the limit is reached.
				if (c > thelimit) {
					ToastUtils.showToast(context, "数量已经到达限购量");
				} else {
					tvCount.setText("" + c);
					updateTotal(c);
					// A successful increment leaves a count of at least 1, so minus is re-enabled.
					ivMinus.setEnabled(true);
				}
			}
		});

		if (count == 0) {
			ivMinus.setEnabled(false);
		}
	}

	/**
	 * Mirrors the count into the order summary and formats count times price to two decimals, e.g.
	 * 3 and 2.5 give ¥7.50.
	 */
	private void updateTotal(int c) {
		tvGoodsCount.setText("" + c);
		tvTotal.setText(String.format("¥%.2f", c * price));
	}
}
