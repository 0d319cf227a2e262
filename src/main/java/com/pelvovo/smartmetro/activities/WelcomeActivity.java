/*
 * Splash screen that prepares bundled map resources and then moves on. In onCreate it registers a
 * broadcast receiver and unpacks assets.zip from the APK into the app's SmartMetro data folder
 * when no version is found there or the bundled version is newer. It then schedules navigation
 * after 1500 ms: WelcomePageActivity on the first launch and MainActivity afterwards. onResume and
 * onPause report to JPush and toggle the static isForeground flag, and onDestroy cancels the
 * pending navigation and unregisters the receiver.
 */
package com.pelvovo.smartmetro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.mainactivity.MainActivity;
import com.pelvovo.smartmetro.mainactivity.TabTopActivity;
import com.pelvovo.smartmetro.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WelcomeActivity extends BaseActivity {

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.pelvovo.wismetro.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Static flag, true between onResume and onPause, so other classes can tell whether this
	 * screen is in front.
	 */
	public static boolean isForeground = false;

	private final int ALPHA_DIAPLAY_LENGHT = 1500; // 闪屏页停留时间，单位毫秒

	private Handler handler;
	private Runnable runnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		shared = getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		editor = shared.edit();
		registerMessageReceiver();
		init();
		
		//初始化地图资源
		InitMapResource();
		
		handler = new Handler();
		runnable = new Runnable() {
			public void run() {
				// Stored value 1 means a launch has already happened. The first launch opens
				// WelcomePageActivity and then writes 1, and later launches go straight to
				// MainActivity.
				if (shared.getInt("isFirst", 0) == 1) {
					Intent mainIntent = new Intent(WelcomeActivity.this,
							MainActivity.class);
					startActivity(mainIntent);
					finish();
				} else {
					Intent mainIntent = new Intent(WelcomeActivity.this,
							WelcomePageActivity.class);
					startActivity(mainIntent);
					finish();
					// This still runs after finish(), which only schedules closing the activity.
					editor.putInt("isFirst", 1).commit();
				}

			}
		};
		handler.postDelayed(runnable, ALPHA_DIAPLAY_LENGHT);
	}

	// 注册自定义消息的广播接收器
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered in code, so it stays active until onDestroy unregisters it; the priority
		// affects only ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	private void init() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		// Stops a pending navigation from firing after the screen is destroyed, for example when
		// the user backs out within 1500 ms.
		handler.removeCallbacks(runnable);
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * 初始化地图资源
	 */
	private void InitMapResource(){
		// Target folder is <data dir>/data/<package>/SmartMetro/; mkdir creates only that last
		// level.
		String FPath = Environment.getDataDirectory().getPath(); 
		FPath=FPath + "/data/" + this.getPackageName() + "/SmartMetro/";
		try {
			File f=new File(FPath);
			if(!f.exists())f.mkdir();
			
			String dfilename=FPath + "assets.zip";
			File dfile=new File(dfilename);
			
			String ver=TabTopActivity.ReadTxtFile(FPath+"assets/version.txt");
			// "0.0.0" is handled as having nothing extracted yet, so the bundled zip is unpacked
			// without comparing versions.
			if(ver.equals("0.0.0")){
				//没有assets文件,直接解压
				copyAssetsZip(dfile);
				
				ZipHelper.upZipFile(dfile,FPath);
				// The copied zip is deleted once unpacked, leaving only the extracted files.
				dfile.delete();
		        
			}else{
				//比较版本
                InputStream is = this.getAssets().open("version.txt");
            	// available() is taken as the whole file size and filled with one read; any
            	// trailing newline is trimmed later by CompareVersion.
            	int size = is.available();
            	byte[] buffer = new byte[size];
            	is.read(buffer);
            	is.close();
                String version1 = new String(buffer, "UTF-8");
                
                String path = Environment.getDataDirectory().getPath(); 
        		path=path + "/data/" + this.getPackageName() + "/SmartMetro/";
                String version2=TabTopActivity.ReadTxtFile(path+"assets/version.txt");
                
                // Files are re-extracted only when the bundled version is strictly newer; an equal
                // or older bundled version leaves them untouched.
                if(CompareVersion(version1,version2)){
                	//版本1大于版本2,需要更新
                	copyAssetsZip(dfile);
        			
        			ZipHelper.upZipFile(dfile,FPath);
        			dfile.delete();
    			}
		    }	
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Copies assets.zip out of the APK to dfile. */
	private void copyAssetsZip(File dfile) throws IOException {
		try (InputStream myInput = this.getAssets().open("assets.zip");
				FileOutputStream fileOutputStream = new FileOutputStream(dfile)) {
			byte[] buffer=new byte[1024];
			int length=myInput.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			while (length>0){
				fileOutputStream.write(buffer,0,length);
				length= myInput.read(buffer);
			}
			fileOutputStream.flush();
		}
	}
	
	/**
	 * True only if v1 is greater than v2, comparing the first three dot-separated integers from
	 * left to right. For example, "1.2.10" against "1.2.9" gives 1=1, 2=2, 10>9, so true; "1.3.0"
	 * against "2.0.0" stops at 1<2, so false. Both strings need at least three numeric parts.
	 */
	private boolean CompareVersion(String v1, String v2){
		boolean re=false;
		String[]s_v1 = v1.split("\\.");
		String[]s_v2 = v2.split("\\.");
		
		for(int i=0;i<3;i++){
			int i_v1 = Integer.valueOf(s_v1[i].toString().trim());
			int i_v2 = Integer.valueOf(s_v2[i].toString().trim());
			
			if(i_v1>i_v2){
				re=true;
				break;
			}else if(i_v1<i_v2){
				break;
			}
		}
		return re;
	}

	/**
	 * 自定义的广播接收器
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("JShop", MESSAGE_RECEIVED_ACTION);
			// Acts only on MESSAGE_RECEIVED_ACTION, reading the message and extras strings and
			// formatting the message into showMsg.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");

			}
		}
	}

}
