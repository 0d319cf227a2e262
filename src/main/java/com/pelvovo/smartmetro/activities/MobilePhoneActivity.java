/*
 * A small window for binding a phone number or, when the "which" extra is 1, changing it. The user
 * enters an 11-digit number and taps the code button. That asks the server to text a verification
 * code and starts a 60-second countdown, whose ticks reach the button label through a Handler. The
 * confirm button checks for a 4-digit code and an 11-digit number, then sends them to
 * ChangeMobileByMobileTask together with the stored token from "userInfo" and the app's device ID.
 * A success reply closes the window; a failure shows the server's message.
 */
package com.pelvovo.smartmetro.activities;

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
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.ChangeMobileByMobileTask;
import com.pelvovo.smartmetro.task.CreateVCodeByMobileTask;
import com.pelvovo.smartmetro.task.ReigsterByMobileTask;

import java.util.HashMap;
import java.util.UUID;

public class MobilePhoneActivity extends BaseActivity implements
		CreateVCodeByMobileTask.OnCreateVCodeByMobileListener, ReigsterByMobileTask.OnReigsterByMobileListener, ChangeMobileByMobileTask.OnChangeMobileByMobileListener{
	private EditText et_account;
	private TextView tv_right;
	private ImageView iv_eye;
	private Button btn_activation_key;
	private EditText et_activation_key;
	private TextView tv_mobile_title,tv_agreement2;
	private int which=0;
	private Button btn_register;
	private ImageView btn_left, img_right;
	private TextView tv_title_header;
	private String mobile = "";
	private boolean click = false;

	/**
	 * True while a countdown is running, so only one code request and one timer can be active at a
	 * time. The timer's onFinish sets it back to false.
	 */
	private Boolean isSent = false;

	/**
	 * Remaining countdown time in milliseconds. countTotal is a static constant, so it is already
	 * set when this instance field is initialised.
	 */
	private long count = countTotal;
	private static final long countTotal = 60000;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	public Boolean isRun = true;

	private String yzm = "一";
	private CountDownTimer myTimer;
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		if (myTimer != null) {
			myTimer.cancel();
		}
		// Cancelling the timer and removing any pending tick message keeps the Handler from
		// updating the button after the activity is gone.
		registH.removeMessages(0);
		super.onDestroy();
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_phone);
        this.setFinishOnTouchOutside(true);
        Intent intent=getIntent();
        which=intent.getIntExtra("which", 0);
        if(which==1){
        	mobile=intent.getStringExtra("mobile");
        }
        initView();
    }
	private Handler registH = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Converts the remaining milliseconds to whole seconds for the label. For example,
				// 59000 becomes 59.
				int countInt = (int) (count / 1000);
				btn_activation_key.setText(countInt + "秒以后重新获取");
				break;
			case 1:
				break;
			}
		};
	};
	private void initView() {
		et_account=(EditText) findViewById(R.id.et_account);
		tv_mobile_title=(TextView) findViewById(R.id.tv_mobile_title);
		btn_register=(Button) findViewById(R.id.btn_register);
		et_activation_key=(EditText) findViewById(R.id.et_activation_key);
		btn_activation_key=(Button) findViewById(R.id.btn_activation_key);
		tv_agreement2=(TextView) findViewById(R.id.tv_agreement2);
		if(which==1){
			tv_mobile_title.setText("更改手机");
		}
		else{
			tv_mobile_title.setText("绑定手机");
			// In bind mode the code field and confirm button start hidden. The code button reveals
			// them before the number is checked, so they appear even when the number is rejected.
			et_activation_key.setVisibility(View.GONE);
			btn_register.setVisibility(View.GONE);
		}
		btn_activation_key.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_activation_key.setVisibility(View.VISIBLE);
				btn_register.setVisibility(View.VISIBLE);
				String mobile = et_account.getText().toString();
				Boolean isMobileValid = checkMobile();
				if (isMobileValid) {
					if (isSent == false) {
						isSent = true;
						askForKey(mobile);
						count = countTotal;
						myTimer = new CountDownTimer(count, 1000) {
							@Override
							public void onTick(long arg0) {
								// Rounds the tick down to a whole second. For example, 59987 ms
								// becomes 59000, so the label reads 59 and not a fractional value.
								count = (arg0 / 1000) * 1000;
								registH.sendEmptyMessage(0);
							}

							@Override
							public void onFinish() {
								isSent = true;
								btn_activation_key.setText("重新获取");
								isSent = false;
							}
						};
					myTimer.start();
					}
				}
			}
		});
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isValid = checkValid();
				if (isValid) {
					 String mobile = et_account.getText().toString();
					 String key = et_activation_key.getText().toString();
					 shared = getSharedPreferences("userInfo",MODE_PRIVATE);
					 String token=shared.getString("token", "");
					 String deviceID=MyApplication.getInstance().getUniqueID();
					 changeMobile(mobile,key,token,deviceID);
				}
				
			}
		});
		tv_agreement2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	//校验验证码和手机号码是否符合位数
	private Boolean checkValid() {
		// Both checks always run. When both fail, the phone-length message is shown, because it is
		// assigned last. For example, code "12" with number "123" shows only the phone message.
		Boolean isValid = true;
		String info = "";
		// 判断key的长度
		String key = et_activation_key.getText().toString();
		if (key.length() != 4) {
			isValid = false;
			info = "验证码为四位";
		}
		// 判断手机号码的长度
		String number = et_account.getText().toString();
		if (number.length() != 11) {
			isValid = false;
			info = "手机号码长度为11位，请检查输入的号码";
		}
		if (isValid == false) {
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
		return isValid;
	}
	private Boolean checkMobile() {
		Boolean isValid = true;
		// 判断手机号码的长度
		String number = et_account.getText().toString();
		if (number.length() == 11) {

		} else {
			isValid = false;
			Toast.makeText(this, "手机号码长度为11位，请检查输入的号码",
					Toast.LENGTH_SHORT).show();
		}
		return isValid;
	}
	private Boolean checkKey(){
		Boolean isValid = true;
		String key = et_activation_key.getText().toString();
		if (key.length() == 4) {

		} else {
			isValid = false;
			Toast.makeText(this, "验证码为四位", Toast.LENGTH_SHORT).show();
		}
		return isValid;
	}
	private void askForKey(String mobile) {
		// A fixed SMS type code is sent along with the number. The reply arrives in
		// onCreateVCodeByMobile.
		String smsType = "6";
		CreateVCodeByMobileTask task = new CreateVCodeByMobileTask(this);
		task.setListener(this);
		task.execute(mobile,smsType);
	}
	private void regist(String mobile,String key,String toke,String device,String uid) {
		ReigsterByMobileTask task = new ReigsterByMobileTask(this);
		task.setListener(this);
		task.execute(mobile,key,toke,device,uid);
	}
	private void changeMobile(String mobile,String key,String toke,String device){
		ChangeMobileByMobileTask task=new ChangeMobileByMobileTask(this);
		task.setListener(this);
		task.execute(mobile,key,toke,device);
	}
	@Override
	public void onCreateVCodeByMobile(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {
			Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
		} else {
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onReigsterByMobile(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {

		}
	}
	private String getUniqueID(){
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Prefixing with "" turns a null result into the text "null", so the hashCode calls below
		// do not throw.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

		// The Android ID hash fills the high 64 bits. The device-ID hash is shifted into the top
		// half of the low 64 bits and OR-ed with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		return uniqueId;
	}
	@Override
	public void onChangeMobileByMobile(HashMap<String, Object> result) {
		// Callers must supply an Integer "code", plus a "message" string when the code is not 200.
		int code = (Integer) result.get("code");
		if (code == 200) {
			Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
}
