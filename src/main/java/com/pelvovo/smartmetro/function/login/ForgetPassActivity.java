/*
 * Resets or changes an account password with an SMS verification code. onCreate reads "which": 1
 * means change mode, with the "mobile" extra filled into a non-focusable account field, and any
 * other value means reset mode. The code button checks the number, requests a code and starts a
 * 60-second CountDownTimer. Each tick stores the remaining whole seconds in count and posts
 * message 0 to registH, which writes the value onto the button. The submit button runs checkValid
 * and then the change-password task, whose callback finishes the screen on code 200 or otherwise
 * shows the server message.
 */
package com.pelvovo.smartmetro.function.login;

import android.content.Context;
import android.content.Intent;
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
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.ChangePasswordByMobileTask;
import com.pelvovo.smartmetro.task.CreateVCodeByMobileTask;
import com.pelvovo.smartmetro.task.ReigsterByMobileTask;
import com.pelvovo.smartmetro.util.ToastUtils;

import java.util.HashMap;
import java.util.UUID;

public class ForgetPassActivity extends BaseActivity implements CreateVCodeByMobileTask.OnCreateVCodeByMobileListener,ReigsterByMobileTask.OnReigsterByMobileListener,
	ChangePasswordByMobileTask.OnChangePasswordByMobileListener{
    private EditText et_account;
    private EditText et_password;
    private EditText et_activation_key;
    private ImageView btn_left;
    private TextView tv_title_header;
    private Button btn_register;
    private ImageView iv_eye;
    private TextView tv_agreement2;
    private Button btn_activation_key;
    private TextView tv_right;
    private ImageView img_right;
    
    private int which = 0;
    private String mobile="";
    
    private boolean click = false;
    
    /**
     * Gates the code button: it stays true from a request until the countdown ends, so taps during
     * those 60 seconds start no new request or timer.
     */
    private Boolean isSent = false; 
    private static final long countTotal = 60 * 1000;
    /**
     * Milliseconds left, rounded down to whole seconds by onTick and read by registH to build the
     * button text.
     */
    private long count = countTotal;
    private CountDownTimer myTimer;
    public Boolean isRun = true;   
    private String yzm = "一";   
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pass);
		// A touch outside the window's bounds finishes this activity.
		setFinishOnTouchOutside(true);
		Intent intent = getIntent();
		which = intent.getIntExtra("which",0);
		TextView tv_password_title =(TextView)findViewById(R.id.tv_password_title);
		if(which == 1){
			tv_password_title.setText("修改密码");
			mobile = intent.getStringExtra("mobile");
		}else{
			tv_password_title.setText("重置密码");
		}
		initView();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown and drops queued label updates, so neither reaches the button after
		// the activity is destroyed.
		if (myTimer != null) {
			myTimer.cancel();
		}
		registH.removeMessages(0);
		super.onDestroy();
	}
	
    private void initView() {   	
    	et_account = (EditText)findViewById(R.id.et_account);
		et_password = (EditText)findViewById(R.id.et_password);
    	if(which == 1){
    		et_account.setText(mobile);
    		et_account.setFocusable(false);
    		et_password.setFocusable(true);
    	}
    		
    	findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			ForgetPassActivity.this.finish();
    		}
    	});
		
		et_activation_key = (EditText)findViewById(R.id.et_activation_key);
		btn_activation_key = (Button)findViewById(R.id.btn_activation_key);
		btn_activation_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String mobile = et_account.getText().toString();
            	Boolean isMobileValid = checkMobile();
            	// Requests a code only for an 11-character number and only while no countdown is
            	// running.
            	if(isMobileValid && !isSent){
            		isSent = true;
            		askForKey(mobile);
            		count = countTotal;
            		myTimer = new CountDownTimer(count, 1000) {
            			@Override
            			public void onTick(long millisUntilFinished) {
            				// Floors to whole seconds: for example, 58,970 ms becomes 58,000 and
            				// the button then shows 58. The text update goes through registH.
            				count = millisUntilFinished/1000*1000;
            				registH.sendEmptyMessage(0);
            			}
            			
            			@Override
            			public void onFinish() {
            				// Shows the retry text and leaves isSent false, so the next tap can
            				// request a new code.
            				isSent = true;
            				btn_activation_key.setText("重新获取");
            				isSent = false;
            			}
            		}.start();
            	}
            }
        });
		
		btn_register = (Button)findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Boolean isValid = checkValid();
                if(isValid){
                	String mobile = et_account.getText().toString();
                	String pass = et_password.getText().toString();
                	String key = et_activation_key.getText().toString();
            	    changePass(mobile,pass,key);
                }
            }
        });
	}  
    
    /**
     * Bound to the thread that constructs the activity, which is also where the timer callbacks
     * post from. Message 0 shows count in whole seconds; message 1 has no effect.
     */
    private Handler registH = new Handler() {
    	public void handleMessage(Message msg) {
    		if (msg.what==0) {
    			int countInt = (int) (count / 1000);
    			btn_activation_key.setText(countInt+"秒以后重新获取");
    		} else if (msg.what==1) {
    		}
        }
	};
    
    /**
     * Checks a code length of 4, a password of at least 6 and a number length of 11, in that
     * order. Each failure overwrites info, so only the last failed check is shown; for example, a
     * 3-digit code with a 10-digit number shows the phone-number message.
     */
    private Boolean checkValid(){
    	Boolean isValid = true;
    	String info = "";
    	String key = et_activation_key.getText().toString();
		if(key.length()!=4){
			isValid = false;
			info = "请输入正确的验证码";
		}
		String pass = et_password.getText().toString();
		if(pass.length()<6){
			isValid = false;
			info = "密码不能少于六位";
		}
		String number = et_account.getText().toString();
		if(number.length()!=11){
			isValid = false;
			info = "请输入正确的手机号码";
		}
		if(!isValid){
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
		return isValid;
    }
    
    private Boolean checkMobile(){
    	Boolean isValid = true;
    	String number = et_account.getText().toString();
		if(number.length()!=11){
			isValid = false;
			ToastUtils.showToast(context, "请输入正确的手机号码");
		}
		return isValid;
    }
    
    private Boolean checkPass(){
    	Boolean isValid = true;
    	String pass = et_password.getText().toString();
		if(pass.length()>=6){
			isValid = true;
		}else{
			isValid = false;
			Toast.makeText(this, "密码不能少于六位", Toast.LENGTH_SHORT).show();
		}
		return isValid;
    }
    
    /**
     * Standalone form of the same 4-character code rule that checkValid applies.
     */
    private Boolean checkKey(){
    	Boolean isValid = true;
    	String key = et_activation_key.getText().toString();
		if(key.length()==4){
			isValid = true;
		}else{
			isValid = false;
			ToastUtils.showToast(context, "请输入正确的验证码");
		}
		return isValid;
    }
	
    private void askForKey(String mobile){
    	CreateVCodeByMobileTask task = new CreateVCodeByMobileTask(this);
    	task.setListener(this);
    	// Sends the number with the fixed argument "3". The result arrives in
    	// onCreateVCodeByMobile.
    	task.execute(mobile,"3");  
    }
    
    private void regist(String mobile,String pass,String key,String uid){
    	ReigsterByMobileTask task = new ReigsterByMobileTask(this);
    	task.setListener(this);
    	task.execute(mobile,pass,key,uid);
    }
    
    //修改密码
    private void changePass(String mobile,String pass,String key){
    	ChangePasswordByMobileTask task = new ChangePasswordByMobileTask(this);
    	task.setListener(this);
    	task.execute(mobile,pass,key);  
    }

	@Override
	public void onCreateVCodeByMobile(HashMap<String, Object> result) {
		// The task must put an Integer "code" in the map, since unboxing a missing one throws. 200
		// shows a success toast, and anything else shows the server's "message".
		int returnCode = (Integer)result.get("code");
		if(returnCode == 200){
			Toast.makeText(this, "验证码发送成功", Toast.LENGTH_SHORT).show();
		}else{
			String message = (String)result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onReigsterByMobile(HashMap<String, Object> result) {
		int returnCode = (Integer)result.get("code");
		if(returnCode == 200){
		}
	}
	
	@Override
	public void onChangePasswordByMobile(HashMap<String, Object> result) {
		// Only 200 closes the screen. On failure the screen stays open with the typed values so
		// the user can retry.
		int returnCode = (Integer)result.get("code");
		if(returnCode == 200){
			Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
            finish();
		}else{
			String message = (String)result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds a UUID from the string forms of the device ID, the SIM serial and the Android ID,
	 * where null values become "null" before hashing. The high 64 bits are the Android ID hash
	 * widened to long. The low 64 bits are the device ID hash shifted up 32 bits, OR'd with the
	 * serial hash widened to long.
	 */
	private String getUniqueID(){
        final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);  
        final String tmDevice, tmSerial, androidId;  
        tmDevice = "" + tm.getDeviceId();  
        tmSerial = "" + tm.getSimSerialNumber();  
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),  
                                                                    android.provider.Settings.Secure.ANDROID_ID);  

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());  
        String uniqueId = deviceUuid.toString();  
        return uniqueId;
	}
}
