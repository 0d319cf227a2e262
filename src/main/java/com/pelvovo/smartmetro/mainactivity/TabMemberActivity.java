/*
 * Builds the member tab in code: avatar, name, login button, points and sign-in rows, then one row
 * per user screen, all inside a pull-to-refresh scroll view. refresh resets the view to logged-out
 * defaults. When a login is present, refresh also starts GetCurrentUserTask, whose reply fills the
 * rows. A sign-in tap runs SignCheckTask and updates the rows from its reply. The most recently
 * created instance is kept in a static field so the static handler can reload it.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.IntegralActivity;
import com.pelvovo.smartmetro.activities.MineCollectNewActivity;
import com.pelvovo.smartmetro.activities.MineShoppingMallActivity;
import com.pelvovo.smartmetro.activities.MyAddressActivity;
import com.pelvovo.smartmetro.activities.MyOrderListActivity;
import com.pelvovo.smartmetro.activities.MyReturnOrderListActivity;
import com.pelvovo.smartmetro.activities.StationCollectionActivity;
import com.pelvovo.smartmetro.activities.TicketStoreActivity;
import com.pelvovo.smartmetro.activities.UserInfoActivity;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.community.CommunityServiceLostFoundListActivity;
import com.pelvovo.smartmetro.function.community.CommunityServiceShouldKnowListActivity;
import com.pelvovo.smartmetro.function.mine.MineInformationCenterActivity;
import com.pelvovo.smartmetro.task.GetCurrentUserTask;
import com.pelvovo.smartmetro.task.SignCheckTask;

import java.util.HashMap;

/**
 * The member tab: the signed-in user (or a login button), points and the daily sign-in, and the
 * entries to the user's screens. Message what=0 on staticHandler (after login or logoff) reloads it.
 */
public class TabMemberActivity extends BaseActivity implements GetCurrentUserTask.OnGetCurrentUserListener, SignCheckTask.OnSignCheckListener {
	/**
	 * The most recently created instance; onDestroy clears it only if no newer one has replaced
	 * it.
	 */
	private static TabMemberActivity shown;
	public static Handler staticHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Other messages, and any message while no instance exists, are ignored.
			if (msg.what == 0 && shown != null) {
				shown.refresh();
			}
		}
	};
	private HashMap<String, Object> user;
	private SwipeRefreshLayout srl_member;
	private LinearLayout ll_member_main;
	private ImageView img_user;
	private TextView tv_username, tv_member_integraltotal, tv_member_sign;
	private Button iv_member_btnlogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shown = this;
		ll_member_main = new LinearLayout(this);
		ll_member_main.setOrientation(LinearLayout.VERTICAL);
		img_user = new ImageView(this);
		img_user.setBackgroundResource(R.drawable.ic_img_head);
		// The 200 by 200 size is in pixels.
		ll_member_main.addView(img_user, new LinearLayout.LayoutParams(200, 200));
		img_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(UserInfoActivity.class);
			}
		});
		// Rows are added in call order, so the order of these calls is the order on screen.
		tv_username = row("", null);
		iv_member_btnlogin = new Button(this);
		iv_member_btnlogin.setText("登录");
		iv_member_btnlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartLogin(context);
			}
		});
		ll_member_main.addView(iv_member_btnlogin);
		tv_member_integraltotal = row("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// user is set only by a code-200 profile reply, so before that the tap does
				// nothing. For these casts, the map must hold level, integral and totalintegral as
				// Integer and nextlevelrate as Double.
				if (user != null) {
					startActivity(new Intent(context, IntegralActivity.class).putExtra("username", (String) user.get("nickName"))
							.putExtra("userheader", (String) user.get("headUrl")).putExtra("userlevel", (int) user.get("level"))
							.putExtra("usernextlevelrate", (double) user.get("nextlevelrate")).putExtra("userintegral", (int) user.get("integral"))
							.putExtra("usertotalintegral", (int) user.get("totalintegral")));
				}
			}
		});
		tv_member_sign = row("签到", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNeedLogin()) {
					StartLogin(context);
				} else {
					SignCheckTask task = new SignCheckTask(context);
					task.setListener(TabMemberActivity.this);
					// Sends the stored uid and the token that refresh last read.
					task.execute(shared.getString("uid", ""), token);
				}
			}
		});
		entry("积分商城", MineShoppingMallActivity.class);
		entry("票卡商城", TicketStoreActivity.class);
		entry("全部订单", MyOrderListActivity.class);
		entry("售后列表", MyReturnOrderListActivity.class);
		entry("地址管理", MyAddressActivity.class);
		entry("站点收藏", StationCollectionActivity.class);
		entry("收藏列表", MineCollectNewActivity.class);
		entry("消息中心", MineInformationCenterActivity.class);
		entry("失物招领", CommunityServiceLostFoundListActivity.class);
		entry("乘客须知", CommunityServiceShouldKnowListActivity.class);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(ll_member_main);
		srl_member = new SwipeRefreshLayout(this);
		srl_member.addView(scrollView);
		srl_member.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		setContentView(srl_member);
		refresh();
	}

	private TextView row(String text, View.OnClickListener listener) {
		TextView row = new TextView(this);
		row.setText(text);
		row.setPadding(30, 30, 30, 30);
		// A null listener leaves the row with no click action, as for the name row.
		row.setOnClickListener(listener);
		ll_member_main.addView(row);
		return row;
	}

	private void entry(String text, final Class<?> screen) {
		row(text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(screen);
			}
		});
	}

	// The user's screens need a login first.
	private void open(Class<?> screen) {
		// Any screen opened here sends a logged-out user to login instead.
		if (isNeedLogin()) {
			StartLogin(context);
		} else {
			StartActivity(screen);
		}
	}

	private void refresh() {
		// The token is reloaded from preferences so the profile request uses the current login.
		token = shared.getString("token", "");
		// Clearing user and the rows first means a failed reply leaves the logged-out defaults: 积分
		// 0 and an unsigned 签到.
		user = null;
		iv_member_btnlogin.setVisibility(isNeedLogin() ? View.VISIBLE : View.GONE);
		tv_username.setText(isNeedLogin() ? "未登录" : shared.getString("nickname", ""));
		tv_member_integraltotal.setText("积分 0");
		tv_member_sign.setText("签到");
		img_user.setImageDrawable(null);
		if (isNeedLogin()) {
			// No request is made, so the spinner is stopped here; otherwise onGetCurrentUser stops
			// it.
			srl_member.setRefreshing(false);
			return;
		}
		GetCurrentUserTask task = new GetCurrentUserTask(this);
		task.setListener(this);
		task.execute(token, deviceID);
	}

	@Override
	public void onGetCurrentUser(HashMap<String, Object> map) {
		srl_member.setRefreshing(false);
		// Any other code only stops the spinner and keeps the defaults set by refresh.
		if ((Integer) map.get("code") == 200) {
			user = map;
			tv_username.setText((String) map.get("nickName"));
			tv_member_integraltotal.setText("积分 " + map.get("integral"));
			// The flag arrives as a string: "true" in any letter case shows 已签到, and anything
			// else, including null, shows 签到.
			tv_member_sign.setText(Boolean.parseBoolean((String) map.get("issignchecked")) ? "已签到" : "签到");
			imageLoader.displayImage((String) map.get("headUrl"), img_user, displayImageOptions);
		}
	}

	@Override
	public void onSignCheck(HashMap<String, Object> hashMap) {
		// On code 200, the reply's addscore is shown in a tip and its score replaces the points
		// row; other codes change nothing.
		if ((Integer) hashMap.get("code") == 200) {
			ShowTip("签到成功，积分+" + hashMap.get("addscore"));
			tv_member_sign.setText("已签到");
			tv_member_integraltotal.setText("积分 " + hashMap.get("score"));
		}
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already be stored, so only this one is cleared.
		if (shown == this) {
			shown = null;
		}
		super.onDestroy();
	}
}
