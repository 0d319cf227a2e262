/*
 * Signs a user in by phone number and password, by WeChat authorization, or by accepting a
 * registration screen's result, and records the session locally. Password login validates both
 * fields and passes them, with the device ID and push registration ID, to LoginTask, which replies
 * through onLogin. WeChat login checks that the app is installed, authorizes and fetches the
 * profile through the Umeng social SDK, then sends the access token and IDs to
 * LoginByWeiXinAuthorizationTask. Every success path writes uid, did, time and token to the
 * userInfo preferences, sets MyApplication.token, blanks the cached profile, signals the member
 * tab's handler and finishes with RESULT_OK.
 */
package com.pelvovo.smartmetro.function.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.WeixinRegistActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.mainactivity.TabMemberActivity;
import com.pelvovo.smartmetro.task.GetCurrentUserTask;
import com.pelvovo.smartmetro.task.GetCurrentUserTask.OnGetCurrentUserListener;
import com.pelvovo.smartmetro.task.LoginByWeiXinAuthorizationTask;
import com.pelvovo.smartmetro.task.LoginByWeiXinAuthorizationTask.LoginByWeiXinAuthorizationListener;
import com.pelvovo.smartmetro.task.LoginTask;
import com.pelvovo.smartmetro.task.LoginTask.OnLoginListener;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * 登录账号界面
 *
 */

public class LoginActivity extends BaseActivity implements OnLoginListener, LoginByWeiXinAuthorizationListener, OnGetCurrentUserListener {
	private TextView tv_title_header;
	private ImageView img_right, btn_left;
	private EditText et_account, et_password;
	private Button btn_login;
	private TextView tv_weixin, tv_forget, tv_right;
	private UMSocialService mController;
	private UMWXHandler wxHandler;
	/**
	 * Sent to the server in WXLogin and passed to the WeChat registration screen under the extra
	 * key "openid".
	 */
	private String unionid = "";
	/**
	 * The WeChat profile values are filled by the getPlatformInfo callback before WXLogin runs;
	 * Device_ID is read once in onCreate and saved as "did".
	 */
	private String wx_accesstoken, openid = "", sex = "", nickname = "", headImg = "", uid = "", token = "", Device_ID = "";
	private ProgressBar progressBar;
	private SharedPreferences shared;
	/**
	 * One editor serves every write in this screen; each batch of puts is applied by its own
	 * commit call.
	 */
	private SharedPreferences.Editor editor;
    /**
     * Passed to LoginTask as its fourth argument, the one login names phoneID.
     */
    private String registrationId = "";  //推送相关
    /**
     * Set to 1 or 2 when the account or password field gains focus; starts at 1 and decides what
     * the Enter key does in dispatchKeyEvent.
     */
    private int editType=1;

    /*
     *  1:账号
     *  2:密码
     */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_password);
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		wxHandler = new UMWXHandler(LoginActivity.this, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
		// The handler has to be registered with the social SDK before doOauthVerify can use the
		// WeChat platform.
		wxHandler.addToSocialSDK();
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = shared.edit();
		Device_ID = MyApplication.getInstance().getUniqueID();
        registrationId = JPushInterface.getRegistrationID(this);  //推送相关
        Log.e("registrationId", registrationId);  //推送相关
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the WeChat entry clickable again whenever the screen comes back to the foreground.
		tv_weixin.setClickable(true);
	}

	private void initView() {

		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("登录账号");
		TextView tvRegit = (TextView) findViewById(R.id.tv_regist);
		tvRegit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegistActivity.class);
				// Request code 112 is shared with the WeChat registration screen; onActivityResult
				// ignores it and reacts only to result code 20.
				startActivityForResult(intent, 112);						
			}
		});		
		
		ImageView imgBack = (ImageView) findViewById(R.id.img_left);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();				
			}
		});
		et_account = (EditText) findViewById(R.id.et_account);
		final ImageView iv_reg_ico_phone = (ImageView) findViewById(R.id.iv_reg_ico_phone);
	    et_account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
					        // Only gaining focus changes editType, so it keeps naming the last
					        // field focused; losing focus just restores the plain icon.
					        if(hasFocus){
					        	editType=1;
					        	iv_reg_ico_phone.setBackgroundResource(R.drawable.reg_ico_phone_focus_blue);
					        }else{
					        	iv_reg_ico_phone.setBackgroundResource(R.drawable.reg_ico_phone);
					        }
				       }
        });
		et_password = (EditText) findViewById(R.id.et_password);
		final ImageView iv_login_ico_password = (ImageView) findViewById(R.id.iv_login_ico_password);
	    et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                   public void onFocusChange(View v, boolean hasFocus) {
					        if(hasFocus){
					        	editType=2;
					        	iv_login_ico_password.setBackgroundResource(R.drawable.login_ico_password_focus_blue);
					        }else{
					        	iv_login_ico_password.setBackgroundResource(R.drawable.login_ico_password);
					        }			
	            }
          });
		btn_login = (Button) findViewById(R.id.btn_login);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(checkValid()){
					String username = et_account.getText().toString();
					String password = et_password.getText().toString();
					String uid = MyApplication.getInstance().getUniqueID();
					// The same unique ID held in Device_ID is sent as the device ID, with the push
					// registration ID last.
					login(username, password,uid,registrationId); //推送相关
				}
			}
		});
		tv_weixin = (TextView) findViewById(R.id.tv_weixin);
		tv_weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkWechat()) {
					// Authorization runs asynchronously; the profile is requested only from
					// onComplete, and errors or cancellation just show a toast and hide the
					// progress bar.
					mController.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
						@Override
						public void onStart(SHARE_MEDIA platform) {

						}

						@Override
						public void onComplete(Bundle value, SHARE_MEDIA platform) {
							// Kept in a field because WXLogin sends it later from a different
							// callback.
							wx_accesstoken = value.getString("access_token");
							mController.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new UMDataListener() {
								@Override
								public void onStart() {
									progressBar.setVisibility(View.VISIBLE);
								}

								@Override
								public void onComplete(int i, Map<String, Object> map) {
									// Only status 200 with a map proceeds; each of the five
									// profile keys is then read with toString.
									if (i == 200 && map != null) {
										openid = map.get("openid").toString();
										sex = map.get("sex").toString();
										nickname = map.get("nickname").toString();
										headImg = map.get("headimgurl").toString();
										unionid = map.get("unionid").toString();
										// WXLogin starts an async task; the progress bar stays
										// visible until LoginByWeiXinAuthorization hides it.
										WXLogin();
										progressBar.setVisibility(View.VISIBLE);
									} else {
										Toast.makeText(context, "获取平台数据错误,请重试", Toast.LENGTH_SHORT).show();
										progressBar.setVisibility(View.GONE);
									}
								}
							});
						}

						@Override
						public void onError(SocializeException e, SHARE_MEDIA platform) {
							Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
							Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
							progressBar.setVisibility(View.GONE);
						}
					});
				} else {
					// Without WeChat installed, the app store page for it is opened instead of
					// starting authorization.
					Uri uri = Uri.parse("market://details?id=" + "com.tencent.mm");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		tv_forget = (TextView) findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgetPassActivity.class);
                LoginActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Scans every installed package and returns true on the first whose name is the WeChat
	 * package; an empty or null list gives false.
	 */
	private boolean checkWechat() {
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				if (pinfo.get(i).packageName.equals("com.tencent.mm"))
					return true;
			}
		}
		return false;
	}

    /**
     * The checks here pick a toast message, and a later failure overwrites an earlier one, so with
     * a 10-character account and a 5-character password the password message is shown.
     */
    private Boolean checkValid(){
    	Boolean isValid = true;
    	String info = "";
    	
    	//验证号码
		String number = et_account.getText().toString();
		if(number.length() != 11){
			isValid = false;
			info= "手机号码长度为11位，请检查输入的号码";
		}
		
		//验证密码
		String pass = et_password.getText().toString();
		if(pass.length() < 6){
			isValid = false;
			info = "密码至少需要六位";

		}		
		
		if (!isValid) {
			ToastUtils.showToast(context, info);
		}
        
		// The return value comes only from checkMobile and checkPass, which show their own toasts;
		// with && the password check is skipped when the number fails.
		return checkMobile()&&checkPass();

    }
    
    /**
     * Only the length is checked: any 11 characters pass, digits or not.
     */
    private Boolean checkMobile(){
    	Boolean isValid = true;
		String number = et_account.getText().toString();
		if (number.length() == 11) {
			
		} else {
			isValid = false;
			ToastUtils.showToast(context, "请输入正确的手机号码");
		}
		
		return isValid;

    }
   
    /**
     * Accepts six or more characters; there is no upper limit or content rule.
     */
    private Boolean checkPass(){
    	Boolean isValid = true;
		String pass = et_password.getText().toString();
		if (pass.length() >= 6) {
			
		} else {
			isValid = false;
			ToastUtils.showToast(context, "密码不能少于六位");
		}
		
		return isValid;
    }

    /**
    *登录
    */

	private void login(String userName, String password,String deviceID,String  phoneID) {
		// The task runs in the background and calls onLogin on this activity with its result map.
		LoginTask task = new LoginTask(context);
		task.setListener(this);
		task.execute(userName, password,deviceID,phoneID); //推送相关
	}
	
	 @Override
	public void onLogin(HashMap<String, Object> result) {
		// The map must hold an Integer under "code"; 200 is success and any other value shows the
		// map's "message".
		int code = (Integer)result.get("code");
		if(code == 200){

			ToastUtils.showToast(context, "登录成功");

			// 获取token值
			String userId = (String)result.get("userId");
			String time = (String)result.get("time");
			String token = (String)result.get("token");
			//保存在sharedPreference里
			editor.putString("uid", userId).putString("did", Device_ID).putString("time", time).putString("token", token).commit();
			MyApplication.token = token;
			// Profile fields are blanked so values from an earlier account are not shown; gender
			// is written as an int here.
			editor.putString("email", "").putInt("gender", 0).putString("headUrl", "").putString("mobile", "").putString("nickname", "").putString("username", "").commit();

            // The member tab may not exist yet, so its static handler is null-checked before
            // message 0 is sent.
            if(TabMemberActivity.staticHandler != null){
            	TabMemberActivity.staticHandler.sendEmptyMessage(0);
            } 			
			setResult(RESULT_OK);
			finish();
		}else{
			String message = (String)result.get("message");
			ToastUtils.showToast(context, message);
		}

	}
	
	/**
	 *接收注册界面登录成功的返回值，完成token赋值操作
	 */

	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Result code 20 from a registration screen carries userId, time and token as string
		 // extras and is saved the same way as a password login.
		 if(resultCode == 20){
				ToastUtils.showToast(context, "登录成功");		
				// 获取token值
				String userId = data.getStringExtra("userId");
				String time = data.getStringExtra("time");			
				String token = data.getStringExtra("token");
				//保存在sharedPreference里
				editor.putString("uid", userId).putString("did", Device_ID).putString("time", time).putString("token", token).commit();
				MyApplication.token = token;
                editor.putString("email", "").putInt("gender", 0).putString("headUrl", "").putString("mobile", "").putString("nickname", "").putString("username", "").commit();
                if(TabMemberActivity.staticHandler != null){
                	TabMemberActivity.staticHandler.sendEmptyMessage(0);
                } 
				setResult(RESULT_OK);
                finish();	
		 }		 
		// Every result, handled or not, is still passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 *  微信授权登录，判断微信账户是否绑定手机号
	 */

	private void WXLogin() {
		LoginByWeiXinAuthorizationTask task = new LoginByWeiXinAuthorizationTask(this);
		task.setListener(this);
		// Arguments go in the order access token, unionid, openid, device ID; the reply arrives in
		// LoginByWeiXinAuthorization.
		task.execute(wx_accesstoken, unionid, openid, Device_ID);
	}

	
	/**
	 *  调用LoginByWeiXinAuthorizationTask微信登录方法后的回调函数
	 */
	@Override
	public void LoginByWeiXinAuthorization(HashMap<String, Object> result) {

		// Hidden first so the bar is cleared on success and failure alike.
		progressBar.setVisibility(View.GONE);
		int code = (Integer) result.get("code");
		if (code == 200) {
			// A userId of "0" means the WeChat account has no user behind it yet, so registration
			// opens instead of logging in.
			if (result.get("userId").equals("0")) {
				Intent intent = new Intent(this, WeixinRegistActivity.class);
				// The unionid, not the openid, goes out under the "openid" extra key.
				intent.putExtra("openid", unionid);
				intent.putExtra("sex", sex);
				intent.putExtra("nickname", nickname);
				intent.putExtra("headImg", headImg);
				startActivityForResult(intent, 112);
			} else {
				ToastUtils.showToast(context, "登录成功");
				// 获取token值
				String userId = (String) result.get("userId");
				String time = (String) result.get("time");
				String token = (String) result.get("token");
				// 保存在sharedPreference里
				editor.putString("uid", userId).putString("did", Device_ID).putString("time", time).putString("token", token)
						.commit();
				MyApplication.token = token;
				editor.putString("email", "").putInt("gender", 0).putString("headUrl", "").putString("mobile", "")
						.putString("nickname", "").putString("username", "").commit();
				if (TabMemberActivity.staticHandler != null) {
					TabMemberActivity.staticHandler.sendEmptyMessage(0);
				}
				setResult(RESULT_OK);
				finish();
			}

		} else {
			String message = (String) result.get("message");
			ToastUtils.showToast(context, message);
		}
	}

	/**
	 *  获取当前用户信息
	 */

	private void GetUserInfo() {
		// Starts GetCurrentUserTask with the token field and the device unique ID; the result
		// comes back through onGetCurrentUser.
		String deviceID = MyApplication.getInstance().getUniqueID();
		GetCurrentUserTask task = new GetCurrentUserTask(this);
		task.setListener(this);
		task.execute(token, deviceID);
	}

    /**
	 *  调用GetCurrentUserTask得到用户信息后的回调函数
	 */
	@Override
	public void onGetCurrentUser(HashMap<String, Object> map) {
		int code = (Integer)map.get("code");
		if (code == 200) {
			// Writes gender as a string and uses the keys nickName and userName, whose case
			// differs from the nickname and username keys blanked at login, so they are separate
			// preference entries.
			editor.putString("email", map.get("email").toString()).putString("gender", map.get("gender").toString())
					.putString("headUrl", map.get("headUrl").toString()).putString("mobile", map.get("mobile").toString())
					.putString("nickName", map.get("nickName").toString()).putString("userName", map.get("userName").toString())
					.putString("integral", map.get("integral").toString()).commit();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only Enter is intercepted; every other key goes to the default handling at the end.
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					
            if(editType==1){     
            	if(et_account.getText().toString().length()!=11){
        			// Enter delivers a down and an up event; the toast appears only on the down
        			// event, but both are consumed so the account field keeps focus.
        			if(event.getAction() == KeyEvent.ACTION_DOWN){
        				ToastUtils.showToast(context, "请输入正确的手机号");
        			}
    				return true;
            	}else{
                  	// A valid number is not consumed and falls through to the default handling.
                  	et_password.setFocusable(true);
            	}
            }else if(editType==2){
            	// The up event is swallowed so one press of Enter starts only one login.
            	if(event.getAction() != KeyEvent.ACTION_DOWN){
            		return true;
            	}
            	if(inputMethodManager.isActive()){   			
            		// The soft keyboard is hidden before validation so toasts and progress are not
            		// covered.
            		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  0);
            			}
				if(checkValid()){
					String username = et_account.getText().toString();
					String password = et_password.getText().toString();
					String uid = MyApplication.getInstance().getUniqueID();
					login(username, password,uid,registrationId); //推送相关
				}
                // The event is consumed whether or not validation passed.
                return true;
            }	
		}
		return super.dispatchKeyEvent(event);		
		}	
}
