/*
 * Lists the user's points history, grouped by day. GetIntegralHistoryTask is started with the
 * token and device id, and onGetIntegralHistory turns each entry into a row saying why points were
 * gained or deducted. Consecutive entries with the same month-day share one day block, which is
 * added to the page as soon as it is started.
 */
package com.pelvovo.smartmetro.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetIntegralHistoryTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IntegralHistoryActivity extends BaseActivity implements
		GetIntegralHistoryTask.OnGetIntegralHistoryListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral_history);
		initView();
		initData();
	}

	private void initData() {
		GetIntegralHistoryTask taskGetIntegralHistory = new GetIntegralHistoryTask(
				context);
		taskGetIntegralHistory.setListener(this);
		// The results arrive in onGetIntegralHistory.
		taskGetIntegralHistory.execute(token, deviceID, 20, 1);
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		View backView = findViewById(R.id.img_left);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title_header)).setText("积分历史");
	}

	@Override
	public void onGetIntegralHistory(HashMap<String, Object> info) {
		if (info.get("code").toString().equals("200")) {
			List<HashMap<String, Object>> lists = (List<HashMap<String, Object>>) info
					.get("list");
			String dateString = "";
			LinearLayout llParent = (LinearLayout) getLayoutInflater().inflate(
					R.layout.lvi_integralhistory, null);
			LinearLayout llMain = (LinearLayout) findViewById(R.id.ll_integralhistory);
			// Grouping compares each entry only with the one before it, so entries must already be
			// ordered by day. Days A, A, B give two blocks, but A, B, A give three.
			for (int i = 0; i < lists.size(); i++) {
				LinearLayout llChild = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.lvi_integralhistory_textlist, null);

				HashMap<String, Object> one = lists.get(i);
				// createtime must be a Date. Only month and day are compared, so adjacent entries
				// with the same month-day in different years fall into one block.
				String tdate = FormatDate((Date) one.get("createtime"));
				boolean isnewday;
				if (!tdate.equals(dateString)) {
					isnewday = true;
				} else {
					isnewday = false;
				}
				if (isnewday) {
					llParent = (LinearLayout) getLayoutInflater().inflate(
							R.layout.lvi_integralhistory, null);
					dateString = tdate;
				}

				// The reason text is HTML rendered by Html.fromHtml: a gray lead-in, the remark in
				// blue, then the gain or deduction verb in gray.
				String reason = "<font color='#999999'>通过</font><font color='#3b83ef'>";
				reason = reason.concat(one.get("remark").toString()).concat(
						"</font><font color='#999999'>");
				// Only operation 1 means points were gained. Any other value counts as a deduction
				// and swaps in the red icon.
				if (!one.get("operation").toString().equals("1")) {
					((ImageView) llChild
							.findViewById(R.id.iv_integralhistory_textlist))
							.setImageResource(R.drawable.record_ico_red);
					reason = reason.concat("扣去");
				} else {
					reason = reason.concat("获得");
				}
				reason = reason.concat("</font>");

				((TextView) llChild.findViewById(R.id.tv_integralhistory_reason))
						.setText(Html.fromHtml(reason));
				((TextView) llChild.findViewById(R.id.tv_integralhistory_value))
						.setText(one.get("value").toString());
				((LinearLayout) llParent
						.findViewById(R.id.ll_integralhistory_textlist))
						.addView(llChild);
				// A day block is added to the page when its first entry is placed. Later same-day
				// entries are added to it while it is already shown.
				if (isnewday) {
					llMain.addView(llParent);

					TextView tvDate = (TextView) llParent
							.findViewById(R.id.tv_integralhistory_day);
					tvDate.setText(dateString);
					// The block whose month-day matches today gets the highlighted dot.
					if (dateString.equals(FormatDate(new Date()))) {
						((ImageView) llParent
								.findViewById(R.id.iv_integralhistory_point))
								.setImageResource(R.drawable.record_spot_cur);
					}
				}

			}

		} else {
			Toast.makeText(context,
					"数据获取失败：" + info.get("message").toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Formats as month-day only, with no year, in the default locale and time zone.
	 */
	private String FormatDate(Date date) {
		DateFormat formatter = new SimpleDateFormat("MM-dd");
		return formatter.format(date);
	}
}
