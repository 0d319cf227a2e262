/*
 * Links a WeChat identity, given by the "openid" extra, to an account, either an existing phone
 * account or a new one, through a chain of background tasks whose results come back through the
 * listener callbacks. Each of the two buttons sets bindType and starts
 * FirstTimeWeiXinAuthorizationTask. A 200 reply saves the session and returns it to the caller. A
 * 109 "already bound" reply can lead to overwriting that binding: a verification code is requested
 * for the phone, the user types it in, and OverrideMobileTask completes the login. Preferences
 * under "userInfo" hold the session that the callbacks write.
 */
package com.pelvovo.smartmetro.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.mainactivity.TabMemberActivity;
import com.pelvovo.smartmetro.task.CreateVCodeByMobileTask;
import com.pelvovo.smartmetro.task.FirstTimeWeiXinAuthorizationTask;
import com.pelvovo.smartmetro.task.LoginTask;
import com.pelvovo.smartmetro.task.OverrideMobileTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.HashMap;

public class WeixinRegistActivity extends BaseActivity implements
		FirstTimeWeiXinAuthorizationTask.FirstTimeWeiXinAuthorizationListener,LoginTask.OnLoginListener,CreateVCodeByMobileTask.OnCreateVCodeByMobileListener,OverrideMobileTask.OverrideMobileListener {
	/**
	 * uid and token start from saved preferences and are replaced by server values on success;
	 * bindType is "1" or "2", set by whichever button was tapped.
	 */
	private String openid = "", sex = "", nickname = "", headImg = "",
			bindType = "", uid = "", token = "", deviceID = "";
	private ImageView btn_left, img_right;
	private Button btn_phone;
	private EditText et_account, et_password;

	private TextView tv_title_header, tv_right, tv_new;

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_regist);

		Intent intent = getIntent();
		openid = intent.getStringExtra("openid");
		sex = intent.getStringExtra("sex");
		nickname = intent.getStringExtra("nickname");
		headImg = intent.getStringExtra("headImg");

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = shared.edit();
		// Empty strings when nothing is saved; they are sent to the binding task as they are.
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");

		deviceID = MyApplication.getInstance().getUniqueID();

		initView();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("微信绑定");
		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.INVISIBLE);

		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);

		btn_phone = (Button) findViewById(R.id.btn_phone);
		btn_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Binds to an existing phone account, so the phone and password fields are
				// validated and sent.
				bindType = "2";
				FirstTimeWeiXinAuthorization();
			}
		});

		tv_new = (TextView) findViewById(R.id.tv_new);
		tv_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Binds as a new account: no validation runs, and empty strings take the place of
				// phone and password.
				bindType = "1";
				FirstTimeWeiXinAuthorization();

			}
		});
	}

	/**
	 * 验证输入信息的合法性
	 * 
	 * @return
	 */
	private Boolean isValid() {
		Boolean isValid = true;

		String info = "";

		// 检查手机号
		String number = et_account.getText().toString();
		// Only the length is checked, not whether the characters are digits.
		if (number.length() != 11) {
			isValid = false;
			info = "手机号码长度为11位，请检查输入的号码";
		}

		// 检查密码
		String pass = et_password.getText().toString();
		if (pass.length() < 6) {
			isValid = false;
			info = "密码至少需要六位";
		}

		// Both checks always run, and a failing password check overwrites the phone message, so
		// one toast shows. For example, a 10-digit number with a 4-character password shows only
		// "密码至少需要六位".
		if (!isValid) {
			Toast.makeText(WeixinRegistActivity.this, info, Toast.LENGTH_SHORT)
					.show();
		}

		return isValid;
	}

	// 微信绑定
	private void FirstTimeWeiXinAuthorization() {
		// A bindType other than "1" or "2" sends nothing.
		if (bindType.equals("2")) {
			if (isValid()) {
				// 提交验证，执行绑定操作
				FirstTimeWeiXinAuthorizationTask task = new FirstTimeWeiXinAuthorizationTask(
						WeixinRegistActivity.this);
				task.setListener(WeixinRegistActivity.this);
				// Arguments are positional: token, uid, openid, deviceID, bindType, phone,
				// password. The new-account branch keeps this order with empty phone and password.
				task.execute(token, uid, openid, deviceID, bindType,
						et_account.getText().toString(), et_password.getText()
								.toString());
			}
		} else if (bindType.equals("1")) {
			FirstTimeWeiXinAuthorizationTask task = new FirstTimeWeiXinAuthorizationTask(
					WeixinRegistActivity.this);
			task.setListener(WeixinRegistActivity.this);
			task.execute(token, uid, openid, deviceID, bindType, "", "");
		}

	}

	@Override
	public void onLogin(HashMap<String, Object> hashMap) {
		// On code 200 the binding request is sent again with the current bindType and field
		// contents; otherwise the server message is shown when it is not empty.
		if ((Integer) hashMap.get("code") == 200) {
			FirstTimeWeiXinAuthorizationTask task = new FirstTimeWeiXinAuthorizationTask(
					WeixinRegistActivity.this);
			task.setListener(WeixinRegistActivity.this);
			task.execute(token, uid, openid, deviceID, bindType,
					et_account.getText().toString(), et_password.getText()
							.toString());
		} else if (!hashMap.get("message").toString().equals("")) {
			ShowTip(hashMap.get("message").toString());
		}
	}

	@Override
	public void FirstTimeWeiXinAuthorization(HashMap<String, Object> result) {
		// An empty result map is handled the same way as code 500, as a network failure.
		if(!result.isEmpty()){
			int code = (Integer) result.get("code");

			if (code == 200) {
				uid = (String) result.get("userId");
				token = (String) result.get("token");

				// The stored "did" comes from MyApplication.deviceID, not from the deviceID field
				// that was sent with the request.
				editor.putString("uid", uid).putString("token", token)
						.putString("time", (String) result.get("time"))
						.putString("did", MyApplication.deviceID).commit();

				Intent intent = new Intent();
				intent.putExtra("userId", uid);
				intent.putExtra("token", token);
				intent.putExtra("time", (String) result.get("time"));
				// Result code 20, with userId, token and time as extras, hands the new session to
				// the activity that started this one.
				setResult(20, intent);
				finish();
			} else if (code == 109) {
				// 已存在绑定
				if (((String) result.get("message")).equals("已存在绑定关系,是否覆盖")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WeixinRegistActivity.this);
					builder.setMessage("已存在绑定关系,是否覆盖?")
							.setCancelable(true)
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Opens the code-entry dialog and then asks the server
											// to send a code to the entered phone, with "1" as the
											// second task argument.
											showOverrideCodeDialog();
											CreateVCodeByMobileTask task = new CreateVCodeByMobileTask(
													WeixinRegistActivity.this);
											task.setListener(WeixinRegistActivity.this);
											task.execute(et_account.getText().toString(), "1");
											
											dialog.cancel();
										}
									})
							.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else if (code == 500) {
				ToastUtils.showToast(context, "请检查网络");
			}
		}else{
			ToastUtils.showToast(context, "请检查网络");
		}
	}
	
	/**
	 * 手机绑定已绑定其他微信 弹出验证码输入框
	 */
	private void showOverrideCodeDialog() {
		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.dialog_override, null);
		new AlertDialog.Builder(WeixinRegistActivity.this)
				.setTitle("请输入验证码").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et = (EditText) view.findViewById(R.id.et_Override);
						// Confirm sends the phone number and the typed code, and the reply arrives
						// in OverrideMobile; Cancel only closes the dialog.
						OverrideMobileTask task = new OverrideMobileTask(context);
						task.setListener(WeixinRegistActivity.this);
						task.execute(
								et_account.getText().toString(),
										et.getText()
												.toString());
					}
				}).setNegativeButton("取消", null).show();
	}
	
	@Override
	public void OverrideMobile(HashMap<String, Object> result) {
		// On 200, userId, token, time and deviceID are saved as the session, and the saved profile
		// fields (email, gender, headUrl, mobile, nickname, username) are reset to empty or 0.
		if ((Integer) result.get("code") == 200) {
			String userId = (String) result.get("userId");
			String time = (String) result.get("time");
			String token = (String) result.get("token");
			editor.putString("uid", userId).putString("did", deviceID).putString("time", time)
					.putString("token", token).commit();
			ToastUtils.showToast(context, "登录成功");
			editor.putString("uid", userId).putString("did", deviceID).putString("time", time)
					.putString("token", token).commit();
			// Also keeps the new token in the static MyApplication field beside the preferences.
			MyApplication.token = token;
			editor.putString("email", "").putInt("gender", 0)
					.putString("headUrl", "").putString("mobile", "")
					.putString("nickname", "").putString("username", "").commit();
			// The member tab is told to refresh through message 0, but only when its static
			// handler is set.
			if (TabMemberActivity.staticHandler!=null) {
				TabMemberActivity.staticHandler.sendEmptyMessage(0);
			}
			finish();
		} else {
			String message = (String) result.get("message");
			Toast.makeText(WeixinRegistActivity.this, message,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateVCodeByMobile(HashMap<String, Object> result) {
		// Reply to the code request started from the overwrite prompt; it only informs the user,
		// and the flow goes on when the user confirms the code dialog.
		if ((Integer) result.get("code") == 200) {
			Toast.makeText(WeixinRegistActivity.this, "验证码发送成功",
					Toast.LENGTH_SHORT).show();
		} else {
			String message = (String) result.get("message");
			Toast.makeText(WeixinRegistActivity.this, message,
					Toast.LENGTH_SHORT).show();
		}
	}
}
