/*
 * Drives a phone-number registration screen: the user enters an 11-digit mobile number, requests a
 * verification code, then submits the number, password, code and a derived device id. Requesting a
 * code starts CreateVCodeByMobileTask and a 60-second CountDownTimer. The timer's ticks are posted
 * through registH to relabel the request button, and isSent blocks new requests until the timer
 * finishes. Submitting runs checkValid and then ReigsterByMobileTask. On success, that task's
 * callback writes the returned user id, the device id, time and token into the userInfo
 * preferences and returns them to the caller with result code 20.
 */
package com.pelvovo.smartmetro.function.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.CreateVCodeByMobileTask;
import com.pelvovo.smartmetro.task.ReigsterByMobileTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.HashMap;
import java.util.UUID;

public class RegistActivity extends BaseActivity implements CreateVCodeByMobileTask.OnCreateVCodeByMobileListener, ReigsterByMobileTask.OnReigsterByMobileListener {

	private ImageView btn_left;
	private ImageView img_right;
	private ImageView iv_eye;
	private TextView tv_right;
	private TextView tv_title_header;
	private EditText et_account;
	private EditText et_password;
	private EditText et_activation_key;
	private TextView tv_agreement2;
	private boolean isHide = true;
	private Button btn_activation_key;
	private Button btn_register;
	private CountDownTimer myTimer;
	/**
	 * Set when a code request starts and cleared in the timer's onFinish; while it is true, taps
	 * on the request button do nothing.
	 */
	private Boolean isSent = false;
	private String deviceID;
	private String registrationId;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	/**
	 * Countdown length in milliseconds (60 s); count holds the remaining time, rounded down to
	 * whole seconds by onTick and read by registH.
	 */
	private static final long countTotal = 60 * 1000;
	private long count = countTotal;
	public Boolean isRun = true;
	private String yzm = "一";
	@SuppressLint("HandlerLeak")
	private Handler registH = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				int countInt = (int) (count / 1000);
				btn_activation_key.setText(countInt + "秒以后重新获取");
			} else if (msg.what == 1) {
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		// Same userInfo preferences file the message center reads its token from; the editor is
		// kept for the registration success callback.
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = shared.edit();
		initView();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick calls that would relabel the button after the screen is
		// gone.
		if (myTimer != null) {
			myTimer.cancel();
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi") private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("注册账号");
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("登录");
		tv_right.setVisibility(View.GONE);
		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.INVISIBLE);
		View imgBack = findViewById(R.id.img_left);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegistActivity.this.finish();
			}
		});
		
		et_account = (EditText) findViewById(R.id.et_account);
		final ImageView iv_reg_ico_phone = (ImageView) findViewById(R.id.iv_reg_ico_phone);
		// Each of the three input fields swaps its leading icon to a blue focused variant while it
		// has focus and back when it loses it.
		et_account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					iv_reg_ico_phone.setBackgroundResource(R.drawable.reg_ico_phone_focus_blue);
				} else {
					iv_reg_ico_phone.setBackgroundResource(R.drawable.reg_ico_phone);
				}
			}
		});
		
		et_password = (EditText) findViewById(R.id.et_password);
		final ImageView login_ico_password = (ImageView) findViewById(R.id.login_ico_password);
		et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					login_ico_password.setBackgroundResource(R.drawable.login_ico_password_focus_blue);
				} else {
					login_ico_password.setBackgroundResource(R.drawable.login_ico_password);
				}
			}
		});
		
		et_activation_key = (EditText) findViewById(R.id.et_activation_key);
		final ImageView iv_login_ico_code = (ImageView) findViewById(R.id.iv_login_ico_code);
		et_activation_key.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					iv_login_ico_code.setBackgroundResource(R.drawable.login_ico_code_focus_blue);
				} else {
					iv_login_ico_code.setBackgroundResource(R.drawable.login_ico_code);
				}
			}
		});

		btn_activation_key = (Button) findViewById(R.id.btn_activation_key);
		btn_activation_key.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobile = et_account.getText().toString();
				Boolean isMobileValid = checkMobile();
				if (isMobileValid) {
					// Only an idle button sends a request; the flag is set before the task starts,
					// so repeated taps during the countdown are ignored.
					if (!isSent) {
						isSent = true;
						
						askForKey(mobile);
						
						// count is reset before the timer starts so the first label is computed
						// from the full 60 s.
						count = countTotal;
						myTimer = new CountDownTimer(count, 1000) {

							@Override
							public void onTick(long arg0) {
								// Truncates the remaining time to whole seconds: arg0 59987 gives
								// 59, stored back as 59000, so the label reads 59.
								count = arg0 / 1000;
								count = count * 1000;

								registH.sendEmptyMessage(0);
							}

							@Override
							public void onFinish() {
								// Leaving isSent false here re-enables the button for another
								// request once the 60 s run out.
								isSent = true;
								btn_activation_key.setText("重新获取");
								isSent = false;
							}
						}.start();
					}
				}
			}
		});
		
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Boolean isValid = checkValid();
				if (isValid) {
					String mobile = et_account.getText().toString();
					String pass = et_password.getText().toString();
					String key = et_activation_key.getText().toString();
					// The device id is recomputed on each submit and kept in deviceID so the
					// success callback stores the same value that was sent.
					deviceID = getUniqueID();
					regist(mobile, pass, key, deviceID, registrationId);
				}
			}
		});
		
		tv_agreement2 = (TextView) findViewById(R.id.tv_agreement2);
		tv_agreement2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegistActivity.this, WebViewUrlActivity.class);
				intent.putExtra("which", 4);
				intent.putExtra("url", "http://203.0.113.10:8888/Mobile/UserAgreement");
				startActivity(intent);
			}
		});
	}

	/**
	 * 验证信息是否合法
	 */
	private Boolean checkValid() {
		// Runs every check and overwrites info on each failure, so one toast appears and it
		// reports the last failing check in the order code, password, phone number; e.g. a
		// 3-character code with a 4-character password reports the password message.
		Boolean isValid = true;
		String info = "";
		String key = et_activation_key.getText().toString();
		if (key.length() != 4) {
			isValid = false;
			info = "请输入正确的验证码";
		}
		
		String pass = et_password.getText().toString();
		if (pass.length() < 6) {
			isValid = false;
			info = "密码不能少于六位";
		}
		
		String number = et_account.getText().toString();
		if (number.length() != 11) {
			isValid = false;
			info = "请输入正确的手机号码";
		}
		
		if (!isValid) {
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
		return isValid;
	}
	
	/**
	 * Used before a code request; only the length is tested, so any 11-character entry passes, and
	 * anything else shows a toast and returns false.
	 */
	private Boolean checkMobile() {
		Boolean isValid = true;
		String number = et_account.getText().toString();
		if (number.length() == 11) {
		} else {
			isValid = false;
			ToastUtils.showToast(context, "请输入正确的手机号码");
		}
		return isValid;
	}
	
	private Boolean checkPass() {
		Boolean isValid = true;
		String pass = et_password.getText().toString();
		if (pass.length() >= 6) {
		} else {
			isValid = false;
			ToastUtils.showToast(context, "请输入正确的验证码");
		}
		return isValid;
	}
	private Boolean checkKey() {
		Boolean isValid = true;
		String key = et_activation_key.getText().toString();
		if (key.length() == 4) {
		} else {
			isValid = false;
			ToastUtils.showToast(context, "请输入正确的验证码");
		}
		return isValid;
	}
	
	
	/**
	 * 发送验证码
	 */
	private void askForKey(String mobile) {
		// The task reports back through onCreateVCodeByMobile because this activity is set as its
		// listener; the second argument is the fixed string 1.
		CreateVCodeByMobileTask task = new CreateVCodeByMobileTask(this);
		task.setListener(this);
		task.execute(mobile, "1");
	}

	private void regist(String mobile, String pass, String key, String deviceId, String registrationId) {
		// Arguments reach the task in the order mobile, password, code, device id, registrationId;
		// the reply arrives in onReigsterByMobile.
		ReigsterByMobileTask task = new ReigsterByMobileTask(this);
		task.setListener(this);
		task.execute(mobile, pass, key, deviceId, registrationId);
	}
	
	

	@Override
	public void onCreateVCodeByMobile(HashMap<String, Object> result) {
		// Expects an Integer under code, since unboxing a missing value throws; any value other
		// than 200 shows the message text from the reply instead.
		if ((Integer)result.get("code") == 200) {
			ToastUtils.showToast(this, "验证码发送成功");
		} else {
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onReigsterByMobile(HashMap<String, Object> result) {
		if ((Integer)result.get("code") == 200) {
			String userId = (String) result.get("userId");
			String time = (String) result.get("time");
			String token = (String) result.get("token");

			// commit writes synchronously, so uid, did, time and token are stored before the
			// activity finishes.
			editor.putString("uid", userId).putString("did", deviceID).putString("time", time).putString("token", token).commit();
			
			ToastUtils.showToast(this, "注册成功");
			
			Intent intent = new Intent();
			intent.putExtra("userId", userId);
			intent.putExtra("token", token);
			intent.putExtra("time", time);
			// Result code 20 with the userId, token and time extras lets the launching activity
			// pick up the new session.
			setResult( 20, intent );
			this.finish();
		} else {
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	

	private String getUniqueID() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// String concatenation turns a null from any of the three sources into the text null, so
		// hashCode is never called on null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// The Android id hash forms the high 64 bits; the low 64 bits combine the device id hash
		// shifted up 32 bits with the SIM serial hash, so the same three inputs always yield the
		// same UUID string.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		return uniqueId;
	}

	
	
}
