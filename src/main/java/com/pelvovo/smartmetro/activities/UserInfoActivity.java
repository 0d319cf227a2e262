/*
 * Shows and edits the signed-in user's profile, using the "userInfo" SharedPreferences as a local
 * cache. onCreate reads the token and the cached fields. A non-empty cached nickname means the
 * cache is shown directly through setView; otherwise GetCurrentUserTask fetches the profile, and
 * onGetCurrentUser stores it in the cache and calls setView. Tapping the photo, gender or name row
 * opens a chooser with request code 113, 114 or 115. On result code 20, onActivityResult puts the
 * new value in the field and starts the matching edit task. Each edit callback commits the value
 * on code 200 or restores the cached value on failure.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.circleimageview.CircleImageView;
import com.pelvovo.smartmetro.dialogs.WaitingDialogManager;
import com.pelvovo.smartmetro.function.login.ForgetPassActivity;
import com.pelvovo.smartmetro.mainactivity.TabMemberActivity;
import com.pelvovo.smartmetro.task.EditUserGenderTask;
import com.pelvovo.smartmetro.task.EditUserHeadImgTask;
import com.pelvovo.smartmetro.task.EditUserNickNameTask;
import com.pelvovo.smartmetro.task.GetCurrentUserTask;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

/**
 * 功能介绍: 用户个人信息
 * <br/>
 * （1）退出当前用户
 * <br/>
 */
public class UserInfoActivity extends BaseActivity implements EditUserHeadImgTask.OnEditUserHeadImgListener,
		GetCurrentUserTask.OnGetCurrentUserListener, EditUserGenderTask.OnEditUserGenderListener,
		EditUserNickNameTask.OnEditUserNickNameListener {
	private TextView tv_title_header, tv_gender, tv_mail, tv_tel, tv_username, tv_nickname;
	private CircleImageView img_photo;
	private LinearLayout layout_pass, layout_gender, layout_mail, layout_tel, layout_username, layout_nickname;
	private RelativeLayout layout_photo;
	private View view_username, view_mail;
	/**
	 * token and deviceID are sent with every fetch and edit task started here.
	 */
	private String token, deviceID, username, nickname, email, mobile, headUrl, fileName;
	private SharedPreferences shared;
	private Button btn_logoff;
	/**
	 * Single editor for all writes in this class. commit() writes synchronously.
	 */
	private SharedPreferences.Editor editor;

	private UMSocialService mController;

	private UMWXHandler wxHandler;

	/**
	 * 0, 1 and 2 map to the labels 保密, 男 and 女. Any other value leaves the label text unchanged.
	 */
	private int genderInt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		editor = shared.edit();
		// The social service and WeChat handler are set up here so the log-off button can remove
		// the WeChat authorization.
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		wxHandler = new UMWXHandler(this, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
		wxHandler.addToSocialSDK();
		initView();
		nickname = shared.getString("nickname", "");
		// A non-empty cached nickname is taken to mean the whole profile is cached. Log-off blanks
		// it, so the next open fetches from the server.
		if (!nickname.equals("")) {
			email = shared.getString("email", "");
			genderInt = shared.getInt("gender", 0);
			headUrl = shared.getString("headUrl", "");
			mobile = shared.getString("mobile", "");
			username = shared.getString("username", "");
			setView();
			// The change-password row appears only when a mobile number is known. INVISIBLE keeps
			// its space in the layout.
			if (mobile.equals(""))
				layout_pass.setVisibility(View.INVISIBLE);
			else {
				layout_pass.setVisibility(View.VISIBLE);
				layout_pass.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserInfoActivity.this, ForgetPassActivity.class);
						intent.putExtra("which", 1);
						intent.putExtra("mobile", mobile);
						startActivity(intent);
					}
				});
			}
		} else
			askForData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		View imgBack = findViewById(R.id.img_left);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("个人资料");
		findViewById(R.id.img_right).setVisibility(View.GONE);
		img_photo = (CircleImageView) findViewById(R.id.img_photo);
		img_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, ChoosePhotoActivity.class);
				// The chosen photo comes back as request code 113 in onActivityResult.
				startActivityForResult(intent, 113);
			}
		});
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		layout_gender = (LinearLayout) findViewById(R.id.ll_userinfo_gender);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		view_mail = (View) findViewById(R.id.layout_mail);
		view_mail.setVisibility(View.GONE);
		layout_mail = (LinearLayout) findViewById(R.id.layout_mail);
		layout_mail.setVisibility(View.GONE);
		layout_username = (LinearLayout) findViewById(R.id.ll_userinfo_name);
		layout_username.setVisibility(View.VISIBLE);
		tv_mail = (TextView) findViewById(R.id.tv_mail);
		layout_tel = (LinearLayout) findViewById(R.id.ll_userinfo_tel);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		layout_pass = (LinearLayout) findViewById(R.id.ll_userinfo_forgotpass);
		btn_logoff = (Button) findViewById(R.id.btn_logoff);
	}

	private void setView() {
		FinalBitmap fbm = FinalBitmap.create(this);
		fbm.display(img_photo, headUrl);
		tv_username.setText(username);
		// The username row opens the nickname chooser with the current nickname, and its result
		// comes back as request code 115.
		findViewById(R.id.ll_userinfo_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, ChooseNicknameActivity.class);
				intent.putExtra("nickname", nickname);
				startActivityForResult(intent, 115);
			}
		});
		tv_nickname.setText(nickname);
		layout_gender.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, ChooseGenderActivity.class);
				intent.putExtra("gender", genderInt);
				startActivityForResult(intent, 114);
			}
		});
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		if (genderInt == 0) {
			tv_gender.setText("保密");
		} else if (genderInt == 1) {
			tv_gender.setText("男");
		} else if (genderInt == 2) {
			tv_gender.setText("女");
		}
		layout_mail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		tv_mail.setText(email);
		layout_tel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, MobilePhoneActivity.class);
				intent.putExtra("which", 1);
				intent.putExtra("mobile", mobile);
				startActivity(intent);
			}
		});
		tv_tel.setText(mobile);
		btn_logoff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Two commits: the first blanks the login credentials, the second blanks the
				// cached profile fields.
				editor.putString("uid", "").putString("did", "").putString("time", "").putString("token", "").commit();
				editor.putString("email", "").putInt("gender", 0).putString("headUrl", "").putString("mobile", "")
						.putString("nickname", "").putString("username", "").commit();
				// Authorization removal is asynchronous, and the toast appears only on status 200.
				// finish() below does not wait for this callback.
				mController.deleteOauth(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SocializeClientListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, SocializeEntity entity) {
						if (status == 200) {
							Toast.makeText(UserInfoActivity.this, "退出账号成功", Toast.LENGTH_SHORT).show();
						}
					}
				});
				// Clears the in-memory token as well as the stored one.
				MyApplication.token = "";
				Message msg = new Message();
				msg.what = 0;
				TabMemberActivity.staticHandler.sendMessage(msg);
				finish();
			}
		});
	}

	private void changeNickname() {
		EditUserNickNameTask task = new EditUserNickNameTask(this);
		task.setListener(this);
		// nickname already holds the new value set in onActivityResult. The cache and label are
		// updated only in the callback.
		task.execute(token, deviceID, nickname);
	}

	@Override
	public void onEditUserNickName(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {
			editor.putString("nickname", nickname).commit();
			tv_nickname.setText(nickname);
		} else {
			// On failure the field is rolled back to the cached name, so the next chooser opens
			// with the old value. The label was never changed.
			nickname = shared.getString("nickname", "");
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void changeGender() {
		// The int is sent as text, e.g. 2 becomes "2".
		String gender = genderInt + "";
		EditUserGenderTask task = new EditUserGenderTask(this);
		task.setListener(this);
		task.execute(token, deviceID, gender);
	}

	@Override
	public void onEditUserGender(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {
			editor.putInt("gender", genderInt).commit();
			if (genderInt == 0) {
				tv_gender.setText("保密");
			} else if (genderInt == 1) {
				tv_gender.setText("男");
			} else if (genderInt == 2) {
				tv_gender.setText("女");
			}
		} else {
			// Rolls genderInt back to the cached value so the field and the shown label agree
			// again.
			genderInt = shared.getInt("gender", 0);
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * image is the file name returned by the photo chooser.
	 */
	private void upLoadHead(String image) {
		EditUserHeadImgTask task = new EditUserHeadImgTask(this);
		task.setListener(this);
		task.execute(token, deviceID, image);
	}

	@Override
	public void onEditUserHeadImg(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {
			// All image caches are cleared so setView loads the avatar again instead of showing
			// the cached picture.
			FinalBitmap fbm = FinalBitmap.create(this);
			fbm.clearCache();
			fbm.clearDiskCache();
			fbm.clearMemoryCache();
			// Refetching the profile makes onGetCurrentUser rewrite the cache and call setView
			// with the new headUrl.
			askForData();
		} else {
			String message = (String) result.get("message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void askForData() {
		GetCurrentUserTask task = new GetCurrentUserTask(this);
		task.setListener(this);
		task.execute(token, deviceID);
	}

	@Override
	public void onGetCurrentUser(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		// The waiting dialog is dismissed on every response, success or not.
		WaitingDialogManager.dismiss();
		if (code == 200) {
			email = (String) result.get("email");
			String gender = (String) result.get("gender");
			// Gender arrives as a string; text that is not an integer throws
			// NumberFormatException.
			genderInt = Integer.parseInt(gender);
			headUrl = (String) result.get("headUrl");
			mobile = (String) result.get("mobile");
			nickname = (String) result.get("nickName");
			username = (String) result.get("userName");
			// Same password-row rule as in onCreate, applied to the fetched mobile number.
			if (mobile.equals(""))
				layout_pass.setVisibility(View.INVISIBLE);
			else {
				layout_pass.setVisibility(View.VISIBLE);
				layout_pass.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserInfoActivity.this, ForgetPassActivity.class);
						intent.putExtra("which", 1);
						intent.putExtra("mobile", mobile);
						startActivity(intent);
					}
				});
			}
			// The cache is refreshed so the next onCreate can skip the network fetch.
			editor.putString("email", email).putInt("gender", genderInt).putString("headUrl", headUrl)
					.putString("mobile", mobile).putString("nickname", nickname).putString("username", username)
					.commit();
			setView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 113) {
			// 拍照.相册返回
			if (20 == resultCode) {
				fileName = data.getStringExtra("fileName");
				// Skips null, empty and the literal text "null" as the file name.
				if (fileName != null && !fileName.equals("") && !fileName.equals("null")) {
					upLoadHead(fileName);
				}
			}
		} else if (requestCode == 114) {
			if (20 == resultCode) {
				// If the extra is missing, gender defaults to 1.
				genderInt = data.getIntExtra("gender", 1);
				changeGender();
			}
		} else if (requestCode == 115) {
			if (20 == resultCode) {
				nickname = data.getStringExtra("nickname");
				changeNickname();
			}
		}
		// Request codes other than 113, 114 and 115 fall through to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
