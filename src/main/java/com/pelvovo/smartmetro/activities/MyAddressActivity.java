/*
 * Lists the user's delivery addresses fetched by GetAddrListTask and draws each one as an inflated
 * row in a plain LinearLayout. The "type" extra picks between managing and picking an address, and
 * the right header button toggles edit mode, which shows the add-new entry. In edit mode, tapping
 * a row opens AddressEditActivity for that id. In pick mode, a tap outside edit mode returns the
 * row's id, name, phone and address with result code 108 and closes. Every return from the editor,
 * and every pull-to-refresh, reloads the whole list.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.shopping.AddressEditActivity;
import com.pelvovo.smartmetro.task.GetAddrListTask;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.widget.xListView;

import java.util.HashMap;
import java.util.List;

public class MyAddressActivity extends BaseActivity implements
		GetAddrListTask.OnGetAddrListListener, SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout srlMain;
	private xListView xListView;
	private LinearLayout llList;
	private int type;// 1是正常模式。2是选择地址模式
	/**
	 * Starts off, so the header button reads as the edit action and the add-new entry is hidden
	 * until it is toggled.
	 */
	private boolean isEditMode = false;
	private TextView tvRight;
	private TextView tvAddNew;
	private TextView tvTitle;
	/**
	 * Request code for every AddressEditActivity launch. onActivityResult reloads the list
	 * whenever this code comes back, whatever the result code.
	 */
	private static int SUCCESS = 22;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_address);
		// initView must run first because initData sets tvTitle and CheckMode uses tvRight and
		// tvAddNew. Any of them would be null otherwise.
		initView();
		initData();
		CheckMode();
		askForData();
	}

	private void askForData() {
		GetAddrListTask task = new GetAddrListTask(context);
		task.setListener(this);
		task.execute();
	}

	private void initData() {
		// Defaults to 1 when the extra is missing.
		type = getIntent().getIntExtra("type", 1);
		if (type == 1) {
			tvTitle.setText("地址管理");
		} else {
			tvTitle.setText("选择地址");
		}
	}

	private void initView() {
		View imgLeft = findViewById(R.id.img_left);
		imgLeft.setVisibility(View.VISIBLE);
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title_header);
		tvRight = (TextView) findViewById(R.id.tv_right);
		tvAddNew = (TextView) findViewById(R.id.tv_myaddress_addnew);
		tvAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddressEditActivity.class);
				// An id of "0" is what is passed to AddressEditActivity for a new address, as
				// opposed to a real row id.
				intent.putExtra("id", "0");
				startActivityForResult(intent, SUCCESS);
			}
		});
		srlMain = (SwipeRefreshLayout) findViewById(R.id.srl_myaddress);
		srlMain.setVisibility(View.GONE);
		srlMain.setOnRefreshListener(this);
		tvRight.setVisibility(android.view.View.VISIBLE);
		tvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isEditMode = !isEditMode;
				CheckMode();
			}
		});
		llList = (LinearLayout) findViewById(R.id.ll_myaddress_list);
	}

	/**
	 * Called once at start-up and again on every toggle, so it sets both states fully, including
	 * the add-new entry's visibility.
	 */
	private void CheckMode() {
		if (isEditMode) {
			tvRight.setText("完成");
			tvRight.setTextColor(getResources().getColor(
					R.color.text_color_orange));
			tvRight.setBackgroundColor(Color.parseColor("#fbfbfb"));
			tvAddNew.setVisibility(android.view.View.VISIBLE);
		} else {
			tvRight.setText("编辑");
			tvRight.setTextColor(getResources().getColor(R.color.text_blue));
			tvRight.setBackgroundColor(Color.parseColor("#fbfbfb"));
			tvAddNew.setVisibility(android.view.View.GONE);
		}
	}

	@Override
	public void onGetAddrList(HashMap<String, Object> map) {
		int code = (Integer) map.get("code");
		if (code == 200) {
			DrawList((List<HashMap<String, Object>>) map.get("list"));
		} else if (code == 500) {
			ToastUtils.showToast(context, "请检查网络");
		} else {
			String msg = (String) map.get("message");
			ToastUtils.showToast(context, msg);
		}
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		if (srlMain.isRefreshing()) {
			srlMain.setRefreshing(false);
		}
		srlMain.setVisibility(View.VISIBLE);
	}

	public void DrawList(List<HashMap<String, Object>> datas) {
		// Clearing first keeps a reload from stacking a second copy of every row.
		llList.removeAllViews();
		for (final HashMap<String, Object> one : datas) {
			View convertView = View.inflate(context,
					R.layout.lvi_address_item, null);
			TextView tvAddress = (TextView) convertView
					.findViewById(R.id.tv_addressitem_addr);
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_addressitem_name);
			TextView tvPhone = (TextView) convertView
					.findViewById(R.id.tv_addressitem_phone);
			// Each item must carry "detailAddress", "telephone", "revName", "id" and a Boolean
			// "isDefault". Calling toString on a missing key throws.
			String address = one.get("detailAddress").toString();
			tvPhone.setText(one.get("telephone").toString());
			tvName.setText(one.get("revName").toString());
			if ((Boolean) one.get("isDefault")) {
				address += " [默认]";
				SpannableStringBuilder builder = new SpannableStringBuilder(
						address);
				ForegroundColorSpan blueSpan = new ForegroundColorSpan(
						convertView.getResources().getColor(R.color.text_blue));
				// The appended marker is five characters including its leading space. Only the
				// last four are coloured, leaving the space plain. For example, "A St" becomes 10
				// characters long and characters 6 to 10 are coloured.
				builder.setSpan(blueSpan, address.length() - 4,
						address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvAddress.setText(builder);
			} else {
				tvAddress.setText(address);
			}
			// Each listener captures its own row map, so a tap always acts on the address drawn in
			// that row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEditMode) {
						Intent intent = new Intent(context,
								AddressEditActivity.class);
						intent.putExtra("id", one.get("id").toString());
						intent.putExtra("type", type);
						startActivityForResult(intent, SUCCESS);
					} else {
						if (type == 2) {
							Intent intent = new Intent();
							intent.putExtra("id", one.get("id").toString());
							intent.putExtra("name", one.get("revName")
									.toString());
							intent.putExtra("phone", one.get("telephone")
									.toString());
							intent.putExtra("address", one.get("detailAddress")
									.toString());
							// Only pick mode (type 2) returns a result. Outside edit mode, a tap
							// in manage mode does nothing.
							setResult(108, intent);
							finish();
						}
					}
				}
			});
			llList.addView(convertView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SUCCESS) {
			askForData();
		}
	}

	@Override
	public void onRefresh() {
		askForData();
	}
}
