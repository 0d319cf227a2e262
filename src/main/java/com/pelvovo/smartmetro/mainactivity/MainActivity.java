/*
 * Hosts five child activities in a TabHost whose content comes from a LocalActivityManager, with a
 * RadioGroup of five buttons acting as the visible bottom bar. Checking a button calls selectTab
 * to restyle the bar and then switches the TabHost by tag; around, bike, bus, outSelectTab and
 * onActivityResult make the same switch from code. The static iTabHost and context fields let
 * other classes reach the latest instance, and onDestroy clears them only while this instance
 * still owns them. onResume and onPause forward to the "main" child activity, and onActivityResult
 * routes results from started activities into static handlers of the member and map tabs, or opens
 * scanned QR content.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.baseactivity.BaseFragmentActivity;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.Utils;

//主页面 管理5个tab
@SuppressLint("NewApi")
public class MainActivity extends BaseFragmentActivity {
	/**
	 * Shared across instances: each onCreate replaces it with its own layout's host, and onDestroy
	 * nulls it only when the destroyed activity is the one context points to.
	 */
	public static TabHost iTabHost = null;
	//TabHost下LocalActivityManager的manage活动的生命周期
	protected LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);
	private RadioGroup rg_main;
	/**
	 * Bound in onCreate to tab_main, tab_location, tab_shopping, tab_community and tab_member in
	 * that order, so selectTab numbers them 1 to 5.
	 */
	private RadioButton tab1,tab2,tab3,tab4,tab5;
	/**
	 * Last value given to selectTab; starts at 1, matching the tab checked at the end of onCreate.
	 */
	private int state = 1;
	/**
	 * Set in onCreate, so getContext returns the most recently created instance, or null before
	 * the first onCreate and once that instance is destroyed.
	 */
	private static MainActivity context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
		Bundle bundle = null;
		// On a fresh launch savedInstanceState is null, so dispatchCreate receives null and the
		// child activities start without saved state.
		if(savedInstanceState != null){
			bundle = savedInstanceState.getBundle("android:states");
		}
		mLocalActivityManager .dispatchCreate(bundle);
		// The manager is moved to resumed before any tab exists, so the children it creates later
		// during addTab start in that state.
		mLocalActivityManager .dispatchResume();
		setContentView(R.layout.activity_main);
		// A host left behind by an earlier instance has its tabs cleared before the static is
		// pointed at this layout's host.
		if(iTabHost != null){
			iTabHost.clearAllTabs();
			iTabHost = null;
		}
		iTabHost = (TabHost)findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need the host set up with an activity manager first;
		// addTab would fail otherwise.
		iTabHost.setup(mLocalActivityManager);
		// The tags given here are the ones setCurrentTabByTag uses throughout the class;
		// indicators stay empty because the radio buttons are what the user sees and taps.
		TabHost.TabSpec spec1 = iTabHost.newTabSpec("main").setIndicator("")
				.setContent(new Intent(this, TabTopActivity.class));
		TabHost.TabSpec spec2 = iTabHost.newTabSpec("location").setIndicator("")
				.setContent(new Intent(this, TabMapHtmlActivity.class));
		TabHost.TabSpec spec3 = iTabHost.newTabSpec("shopping").setIndicator("")
				.setContent(new Intent(this, TabDiscoveryActivity.class));
		TabHost.TabSpec spec4 = iTabHost.newTabSpec("community").setIndicator("")
				.setContent(new Intent(this, TabCommunityActivity.class));
		TabHost.TabSpec spec5 = iTabHost.newTabSpec("member").setIndicator("")
				.setContent(new Intent(this, TabMemberActivity.class));
		iTabHost.addTab(spec1);
		iTabHost.addTab(spec2);
		iTabHost.addTab(spec3);
		iTabHost.addTab(spec4);
		iTabHost.addTab(spec5);
		rg_main = (RadioGroup)findViewById(R.id.rg_main);
		// Maps each radio id to its tab number and tag, restyling the bar before switching the
		// content; unknown ids change nothing.
		rg_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.tab_main:
							selectTab(1);
							iTabHost.setCurrentTabByTag("main");
						break;
					case R.id.tab_location:
						selectTab(2);
						iTabHost.setCurrentTabByTag("location");
						break;
					case R.id.tab_shopping:
						selectTab(3);
						iTabHost.setCurrentTabByTag("shopping");
						break;
					case R.id.tab_community:
						selectTab(4);
						iTabHost.setCurrentTabByTag("community");
						break;
					case R.id.tab_member:
							selectTab(5);
							iTabHost.setCurrentTabByTag("member");
						break;
					default:
						break;
				}
			}
		});
		// These lookups must come before setChecked below, because checking tab1 fires the
		// listener, whose selectTab(1) dereferences all five fields.
		tab1 = (RadioButton)findViewById(R.id.tab_main);
		tab2 = (RadioButton)findViewById(R.id.tab_location);
		tab3 = (RadioButton)findViewById(R.id.tab_shopping);
		tab4 = (RadioButton)findViewById(R.id.tab_community);
		tab5 = (RadioButton)findViewById(R.id.tab_member);
		// Runs the listener once, so the bar styling and the "main" tab are set without a separate
		// call.
		tab1.setChecked(true);
    }
    public static MainActivity getContext() {
    	return context;
    }
    //切换到周边的shopping
    public void around() {
		// The explicit calls make the switch happen even when tab3 is already checked, since
		// RadioGroup fires no change callback then; when it was not checked, the listener repeats
		// the same two steps.
		selectTab(3);
	 	iTabHost.setCurrentTabByTag("shopping");
	 	tab3.setChecked(true);
	}
	/**
	 * Switches to the location tab the same way as around does for the shopping tab.
	 */
	public void bus() {
		selectTab(2);
		iTabHost.setCurrentTabByTag("location");
		tab2.setChecked(true);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = "1";
	}
	public void bike() {
		selectTab(2);
		iTabHost.setCurrentTabByTag("location");
		tab2.setChecked(true);
		Message msg = new Message();
		msg.what = 1;
		msg.obj = "2";
	}

    /**
     * Only the value 1 is handled: it makes the bottom bar visible again and returns to the "main"
     * tab; any other value does nothing.
     */
    public void outSelectTab(int which){
    	switch (which) {
    	case 1:
    		rg_main.setVisibility(View.VISIBLE);
    		selectTab(1);
    		iTabHost.setCurrentTabByTag("main");
    		tab1.setChecked(true);
    		break;
    	}
    }
   //更新底部tab的图标和文字颜色
    public void selectTab(int which){
		// Stored before the switch, so values outside 1 to 5 still update state while leaving the
		// bar unchanged.
		state = which;
    	switch (which) {
		// Every case follows one pattern: the chosen tab gets its drawable with the "s" suffix and
		// text #0054b5, and the other four get their plain drawable and #7e7e7e. For example,
		// selectTab(3) gives tab3 bottom3s in #0054b5 and tab1, tab2, tab4 and tab5 bottom1,
		// bottom2, bottom4 and bottom5 in #7e7e7e.
		case 1:
			Drawable drawable1s = getResources().getDrawable(R.drawable.bottom1s);
			tab1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable1s, null, null);
			tab1.setTextColor(Color.parseColor("#0054b5"));
			
			Drawable drawable2 = getResources().getDrawable(R.drawable.bottom2);
			tab2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable2, null, null);	
			tab2.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable3 = getResources().getDrawable(R.drawable.bottom3);
			tab3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable3, null, null);	
			tab3.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable4 = getResources().getDrawable(R.drawable.bottom4);
			tab4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable4, null, null);	
			tab4.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable5 = getResources().getDrawable(R.drawable.bottom5);
			tab5.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable5, null, null);	
			tab5.setTextColor(Color.parseColor("#7e7e7e"));
			break;
		case 2:
			Drawable drawable1 = getResources().getDrawable(R.drawable.bottom1);
			tab1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable1, null, null);
			tab1.setTextColor(Color.parseColor("#7e7e7e"));
			
			Drawable drawable2s = getResources().getDrawable(R.drawable.bottom2s);
			tab2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable2s, null, null);	
			tab2.setTextColor(Color.parseColor("#0054b5"));
			Drawable drawable3W = getResources().getDrawable(R.drawable.bottom3);
			tab3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable3W, null, null);	
			tab3.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable4W = getResources().getDrawable(R.drawable.bottom4);
			tab4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable4W, null, null);	
			tab4.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable5W = getResources().getDrawable(R.drawable.bottom5);
			tab5.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable5W, null, null);	
			tab5.setTextColor(Color.parseColor("#7e7e7e"));
			break;
		case 3:
			Drawable drawable1W = getResources().getDrawable(R.drawable.bottom1);
			tab1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable1W, null, null);
			tab1.setTextColor(Color.parseColor("#7e7e7e"));
			
			Drawable drawable2W = getResources().getDrawable(R.drawable.bottom2);
			tab2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable2W, null, null);	
			tab2.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable3s = getResources().getDrawable(R.drawable.bottom3s);
			tab3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable3s, null, null);	
			tab3.setTextColor(Color.parseColor("#0054b5"));
			Drawable drawable4W2 = getResources().getDrawable(R.drawable.bottom4);
			tab4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable4W2, null, null);	
			tab4.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable5W2 = getResources().getDrawable(R.drawable.bottom5);
			tab5.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable5W2, null, null);	
			tab5.setTextColor(Color.parseColor("#7e7e7e"));
			break;
		case 4:
			Drawable drawable1W2 = getResources().getDrawable(R.drawable.bottom1);
			tab1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable1W2, null, null);
			tab1.setTextColor(Color.parseColor("#7e7e7e"));
			
			Drawable drawable2W2 = getResources().getDrawable(R.drawable.bottom2);
			tab2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable2W2, null, null);	
			tab2.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable3W2 = getResources().getDrawable(R.drawable.bottom3);
			tab3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable3W2, null, null);	
			tab3.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable4s = getResources().getDrawable(R.drawable.bottom4s);
			tab4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable4s, null, null);	
			tab4.setTextColor(Color.parseColor("#0054b5"));
			Drawable drawable5W3 = getResources().getDrawable(R.drawable.bottom5);
			tab5.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable5W3, null, null);	
			tab5.setTextColor(Color.parseColor("#7e7e7e"));
			break;
		case 5:
			Drawable drawable1W3 = getResources().getDrawable(R.drawable.bottom1);
			tab1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable1W3, null, null);
			tab1.setTextColor(Color.parseColor("#7e7e7e"));
			
			Drawable drawable2W3 = getResources().getDrawable(R.drawable.bottom2);
			tab2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable2W3, null, null);
			tab2.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable3W4 = getResources().getDrawable(R.drawable.bottom3);
			tab3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable3W4, null, null);
			tab3.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable4W3 = getResources().getDrawable(R.drawable.bottom4);
			tab4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable4W3, null, null);	
			tab4.setTextColor(Color.parseColor("#7e7e7e"));
			Drawable drawable5D = getResources().getDrawable(R.drawable.bottom5s);
			tab5.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable5D, null, null);	
			tab5.setTextColor(Color.parseColor("#0054b5"));
			break;
		default:
			break;
		}
    }
	@Override
	protected void onResume() {
		int id = rg_main.getCheckedRadioButtonId();
		if(id == tab1.getId()) {
		}else if(id == tab2.getId()) {
			
		}else if (id == tab3.getId()) {
			
		}else if (id == tab4.getId()) {
			
		}else if (id == tab5.getId()) {
			
		}

		//MainActivity下LocalActivityManager的manage活动的生命周期
		try {
			if(mLocalActivityManager != null){
				// The child is found by the "main" tag given in onCreate; any exception here, a
				// failed cast included, is swallowed so that super.onResume still runs.
				TabTopActivity tabTopActivity = (TabTopActivity)mLocalActivityManager.getActivity("main");
				// Null while the manager has not created the "main" child.
				if(tabTopActivity != null){
					tabTopActivity.onResume();
				}
			}

		}catch (Exception e) {
		}

		super.onResume();
	}

    @Override
    protected void onPause() {
    	//MainActivity下LocalActivityManager的manage活动的生命周期
		try {
			if(mLocalActivityManager != null){
				// The "main" child is paused before super.onPause, mirroring the order used in
				// onResume.
				TabTopActivity tabTopActivity = (TabTopActivity)mLocalActivityManager.getActivity("main");
				if(tabTopActivity != null){
					tabTopActivity.onPause();
				}
			}

		}catch (Exception e) {

		}
		super.onPause();
    }
    @Override
    protected void onDestroy() {
    	// The tab activities end with this one, and the statics let go of it unless a newer
    	// instance has taken them already.
    	mLocalActivityManager.dispatchDestroy(isFinishing());
    	if (context == this) {
    		context = null;
    		iTabHost = null;
    	}
    	super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Results are told apart by the request code the starting activity used; request codes not
        // listed here are ignored.
        switch(requestCode){
        case 118:
        	if(resultCode == 20){
              String type = data.getStringExtra("type");
              data.getStringExtra("name");
              Message msg = new Message();
              if(type.equals("center")){
            	  msg.what = 2;

              }else{
            	  msg.what = 1;
            	  msg.obj = type;

              }

          }
          break;
        // Any result code leads to a what=0 message for the member tab;
        // TabMemberActivity.staticHandler has to be set by then, or sendMessage is called on null.
        case 128:
           Message msg = new Message();
           msg.what = 0;
           TabMemberActivity.staticHandler.sendMessage(msg);
        	break;
        case 129:
        	if(10 == resultCode){//切换到地图tab
        		Message msg0 = new Message();
        		// Copies six extras into the bundle; an extra the result lacks is stored as a null
        		// string, and data must be non-null for these calls to work.
        		Bundle bundle = new Bundle();
				bundle.putString("stationName", data.getStringExtra("stationName"));
				bundle.putString("stationId", data.getStringExtra("stationId"));
				bundle.putString("landmarkName", data.getStringExtra("landmarkName"));
				bundle.putString("suggestExit", data.getStringExtra("suggestExit"));
				bundle.putString("type", data.getStringExtra("type"));
				bundle.putString("lineNo", data.getStringExtra("lineNo"));
				// Shows the location tab before handing the station data to the map handler as
				// what=1.
				selectTab(2);
			   	iTabHost.setCurrentTabByTag("location");
			   	tab2.setChecked(true);
				msg0.what = 1;
	      		msg0.setData(bundle);
	      		TabMapHtmlActivity.staticHandler.sendMessage(msg0);
        	}else if(20 == resultCode){
        		Message msg1 = new Message();

        		Bundle bundle = new Bundle();
				bundle.putString("stationName", data.getStringExtra("stationName"));
				bundle.putString("stationId", data.getStringExtra("stationId"));
				bundle.putString("landmarkName", data.getStringExtra("landmarkName"));
				bundle.putString("suggestExit", data.getStringExtra("suggestExit"));
				bundle.putString("type", data.getStringExtra("type"));
				bundle.putString("lineNo", data.getStringExtra("lineNo"));
	      		 msg1.what = 2;
	      		msg1.setData(bundle);
	      		TabMapHtmlActivity.staticHandler.sendMessage(msg1);
        	}


        	break;
        // 扫描二维码：内容为http(s)地址，或带JumpType和JumpJson的json
         case 49374:
         // Cancelled scans are skipped; parseActivityResult turns the returned Intent into an
         // IntentResult whose getContents holds the scanned text.
         if (resultCode == RESULT_OK) {
              IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
              Log.e("result", result.getContents());
              try {
                  if(!result.getContents().toLowerCase().startsWith("http:") && !result.getContents().toLowerCase().startsWith("https:")){
                	  JSONObject json = new JSONObject(result.getContents());
                      // optString gives an empty string for a missing key, so Utils.addJump is
                      // still called when JumpType or JumpJson is absent.
                      String jumpType = json.optString("JumpType");
                      String JumpJson = json.optString("JumpJson");
                      Utils.addJump(this, jumpType, JumpJson);
                  }else{//直接显示
                	  // The scanned address is handed to WebViewUrlActivity unchanged as "url",
                	  // together with "which" set to 1.
                	  Intent intent = new Intent(context, WebViewUrlActivity.class);
            		  intent.putExtra("url", result.getContents());
            		  intent.putExtra("which", 1);
            		  startActivity(intent);
                  }
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
          break;

        default:
        	break;
        }
    }
}
