/*
 * Shows the metro map as an HTML page in a WebView, where the user picks start and end stations
 * and then opens a route search for the pair. Stations can be picked by tapping markers on the
 * page or through a station picker. Java drives the page through javascript: URLs, and page
 * scripts call back through the object registered as "control". Route state lives in static fields
 * so that staticHandler can fill it from outside any instance, after which the label watchers
 * recentre the map. Station points are requested only after the page finishes loading, then handed
 * to the page as one string.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.GetPathLineInfoActivity;
import com.pelvovo.smartmetro.activities.StationListActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.function.location.StationDetailActivity;
import com.pelvovo.smartmetro.function.location.StationSelectActivity;
import com.pelvovo.smartmetro.task.GetStationSketchPointToJSTask;
import com.pelvovo.smartmetro.util.Utils;

import java.util.HashMap;
import java.util.List;

public class TabMapHtmlActivity extends BaseActivity implements GetStationSketchPointToJSTask.OnStationsSketchPointListener{
	private TextView tv_title_header;
	private LinearLayout layout_right;
	private ImageView img_right;
	private ImageView img_left;
	private WebView webView;
	private Handler mhandle = new Handler();
	private RelativeLayout rl_refresh;
	private RelativeLayout rl_search;
	/**
	 * The route endpoints are static so they outlive a single instance and can be written by
	 * staticHandler. Ids are kept as strings and default to empty, which rl_search treats as not
	 * chosen.
	 */
	private static String startStationName;
	private static String startStationId = "";
	private static String endStationName;
	private static String endStationId = "";
	private static String startLandmarkName;
	private static String endLandmarkName;
	private static String suggestExit;
	/**
	 * Line number of the last picked station. staticHandler writes it for either endpoint, and
	 * both label watchers copy it into nowLineNo.
	 */
	private static String lineNo;
	private RelativeLayout rl_set_start;
	private RelativeLayout rl_set_end;
	/**
	 * These are static so staticHandler can set their text. onDestroy clears them only when they
	 * belong to the instance being destroyed.
	 */
	private static TextView tv_start;
	private static TextView tv_end;
	private boolean isClicked = false;
	/**
	 * The station currently shown in the info panel. Marker taps, the label watchers and the
	 * page-load handler set it, and the set-start and set-end buttons copy from it.
	 */
	private String nowStationId;
	private String nowStationName;
	private String nowLineNo;
	private ImageView ivSwap;
	private LinearLayout ll_total_html;
	private ImageView img_trans_html;
	private TextView tv_stationname_html;
	private TextView tv_go_detail_html;
	private String uid;
	private String token;
	private SharedPreferences shared;
	/**
	 * Tells the label watchers why the text changed. 1 means a picked start and 2 a picked end. 0
	 * means any other change, such as a swap or reset, and leaves the map alone.
	 */
	private static int handleFlag = 0;

	private GoogleApiClient client;

	private TextView tx;

	private String deviceID;

	private List<HashMap<String, Object>> metroStationList;

	private ImageView img_back;
	private ImageView img_home;
	
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_map_html);
		deviceID = MyApplication.getInstance().getUniqueID();
		// uid and token default to "" when absent.
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");

		initHead();

		initView();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Sets up the header: the right icon opens StationListActivity, and the back and home icons
	 * are hidden.
	 */
	private void initHead() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("出行");
		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setImageResource(R.drawable.gotopright);
		img_right.setVisibility(View.VISIBLE);
		img_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabMapHtmlActivity.this, StationListActivity.class);
				startActivity(intent);
			}
		});
		layout_right = (LinearLayout) findViewById(R.id.layout_right);
        img_back = (ImageView) findViewById(R.id.img_left);
        img_back.setVisibility(View.GONE);
        img_home = (ImageView) findViewById(R.id.img_home);
        img_home.setVisibility(View.GONE);
	}

	/**
	 * Builds a javascript: URL, so the page must already define doAndroidCommand. The value of sw
	 * is placed inside double quotes as is. Commands sent through here are setStart, setEnd and
	 * switchSE.
	 */
	private void setStationDirection(WebView webView, String sw) {
		String call = "javascript:doAndroidCommand(\"" + sw + "\")";
		webView.loadUrl(call);
	}
	/**
	 * Asks the page to focus the station with the given id, which is placed inside double quotes.
	 */
	private void setCurrent(WebView webView, String sw) {
		String call = "javascript:setCurrent(\"" + sw + "\")";
		webView.loadUrl(call);
	}
	private void resetMarkers(WebView webView) {
		String call = "javascript:resetMarkers()";
		webView.loadUrl(call);
	}


	@Override
	public void onStationsSketchPointToJS(String array) {
		webView.loadUrl("javascript:initMarkers('"+array+"')");
	}

	private void initView() {
		tx=(TextView) findViewById(R.id.tv_stationname_html);
		webView = (WebView) findViewById(R.id.wv_map);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JsInteration as the global object named control.
		webView.addJavascriptInterface(new JsInteration(), "control");
		webView.setWebChromeClient(new WebChromeClient() {
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(startStationId!=null&&!"".equals(startStationId)){
					setCurrent(webView, startStationId);
					setStationDirection(webView, "setStart");
					nowStationId=startStationId;
					nowStationName=startStationName;
					nowLineNo=lineNo;
					Log.e("onMarkerClicked", nowStationId+" "+nowStationName+" "+nowLineNo);
					isClicked = false;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							img_trans_html.setImageResource(Utils.getMapStationImageByLineNos(nowLineNo));
							ll_total_html.setVisibility(View.VISIBLE);
							tx.setText(nowStationName);
						}
					});
				}
				// Markers are requested only after load, so initMarkers exists when the task
				// result arrives.
				askForStation();
			}
		});
		
        // On a typical device the data directory is /data, which gives
        // /data/data/<package>/SmartMetro/assets/htmlMap/mapjs.html. The page is read from app
        // storage, so the file must exist there for the map to load.
        String Path = Environment.getDataDirectory().getPath();
        Path += "/data/" + getPackageName() + "/SmartMetro/assets/";
		String path = Path + "htmlMap/mapjs.html";
		webView.loadUrl("file://"+path);

		rl_refresh = (RelativeLayout) findViewById(R.id.rl_refresh);
		rl_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_start.setText("起点");
				tv_end.setText("终点");
				startStationId="";
				endStationId="";
				ll_total_html.setVisibility(View.GONE);
				resetMarkers(webView);
			}
		});

		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		rl_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(startStationId.equals("")||endStationId.equals("")){
					Toast.makeText(TabMapHtmlActivity.this, "请选择起始站点", Toast.LENGTH_SHORT).show();
				}else{
					if(startStationId.equals(endStationId)){
						Toast.makeText(TabMapHtmlActivity.this, "请选择不同的起始点", Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(TabMapHtmlActivity.this, GetPathLineInfoActivity.class);
						intent.putExtra("startstationid", Integer.valueOf(startStationId));
						intent.putExtra("endstationid", Integer.valueOf(endStationId));
						intent.putExtra("startstation", startStationName);
						intent.putExtra("endstation", endStationName);
						intent.putExtra("startlandmark", startLandmarkName);
						intent.putExtra("endlandmark", endLandmarkName);
						// suggestExit is set only by an end pick through staticHandler. After an
						// end chosen on the map it may be null or left from an earlier pick.
						intent.putExtra("suguestexit", suggestExit);
						startActivity(intent);
					}
				}
			}
		});

		rl_set_start = (RelativeLayout) findViewById(R.id.rl_set_start);
		rl_set_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startStationId=nowStationId;
				startStationName=nowStationName;
				startLandmarkName=nowStationName;
				tv_start.setText(startStationName);

			}
		});

		rl_set_end = (RelativeLayout) findViewById(R.id.rl_set_end);
		rl_set_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endStationName=nowStationName;
				endStationId=nowStationId;
				endLandmarkName=nowStationName;
				tv_end.setText(endStationName);
			}
		});


		ivSwap = (ImageView) findViewById(R.id.ivSwap);
		ivSwap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page swaps its own start and end markers. The labels, ids and names are then
				// swapped to match while handleFlag is 0, so the watchers do not move the map
				// again.
				setStationDirection(webView, "switchSE");
				String x = tv_start.getText().toString();
				tv_start.setText(tv_end.getText().toString());
				tv_end.setText(x);
				String y = startStationId;
				startStationId = endStationId;
				endStationId = y;
				y = startStationName;
				startStationName = endStationName;
				endStationName = y;
				y = startLandmarkName;
				startLandmarkName = endLandmarkName;
				endLandmarkName = y;
			}
		});

		ll_total_html = (LinearLayout) findViewById(R.id.ll_total_html);

		img_trans_html = (ImageView) findViewById(R.id.img_trans_html);
		img_trans_html.setVisibility(View.VISIBLE);
		tv_stationname_html = (TextView) findViewById(R.id.tv_stationname_html);
		tv_go_detail_html = (TextView) findViewById(R.id.tv_go_detail_html);
		tv_go_detail_html.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				uid = shared.getString("uid", "");
				Intent intent = new Intent(TabMapHtmlActivity.this, StationDetailActivity.class);
				intent.putExtra("id",nowStationId);
				System.out.println("myid"+nowStationId);
				System.out.println("myname"+nowStationName);
				intent.putExtra("name", nowStationName);
				startActivity(intent);
			}
		});

		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabMapHtmlActivity.this,
						StationSelectActivity.class);
				intent.putExtra("type", "start");
				getParent().startActivityForResult(intent, 129);
			}
		});
		tv_start.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (handleFlag == 1) {
					setCurrent(webView, startStationId);
					setStationDirection(webView, "setStart");
					handleFlag = 0;
					nowStationId=startStationId;
					nowStationName=startStationName;
					nowLineNo=lineNo;
					Log.e("onMarkerClicked", nowStationId+" "+nowStationName+" "+nowLineNo);
					isClicked = false;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							img_trans_html.setImageResource(Utils.getMapStationImageByLineNos(nowLineNo));
							ll_total_html.setVisibility(View.VISIBLE);
							tx.setText(nowStationName);
						}
					});
				}

			}
		});

		tv_end = (TextView) findViewById(R.id.tv_end);
		tv_end.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabMapHtmlActivity.this,
						StationSelectActivity.class);
				intent.putExtra("type", "end");
				getParent().startActivityForResult(intent, 129);
			}
		});
		tv_end.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				System.out.println("tv_end_add_after");
				if (handleFlag == 2) {
					setCurrent(webView,endStationId);
					System.out.println(endStationId);
					setStationDirection(webView,"setEnd");
					handleFlag = 0;
					nowStationId=endStationId;
					nowStationName=endStationName;
					nowLineNo=lineNo;
					Log.e("onMarkerClicked", nowStationId+" "+nowStationName+" "+nowLineNo);
					isClicked = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							img_trans_html.setImageResource(Utils.getMapStationImageByLineNos(nowLineNo));
							ll_total_html.setVisibility(View.VISIBLE);
							tx.setText(nowStationName);
						}
					});
				}
			}
		});
		findViewById(R.id.rl_set_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startStationName = nowStationName;
				startStationId = nowStationId;
				startLandmarkName = nowStationName;
				setStationDirection(webView, "setStart");
				TextView tvStart = (TextView) findViewById(R.id.tv_start);
				tvStart.setText(startStationName);
			}
		});

		findViewById(R.id.rl_set_end).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endStationName = nowStationName;
				endStationId = nowStationId;
				endLandmarkName = nowStationName;
				setStationDirection(webView, "setEnd");
				TextView tvEnd = (TextView) findViewById(R.id.tv_end);
				tvEnd.setText(endStationName);
			}
		});
	}
	/**
	 * This activity is registered as the task's listener, and the result comes back through
	 * onStationsSketchPointToJS.
	 */
	private void askForStation() {
		GetStationSketchPointToJSTask task = new GetStationSketchPointToJSTask(this);
		task.setListener(this);
		task.execute();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Receives a chosen start station (what 1) or end station (what 2).
	 */
	public static Handler staticHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 0 is only logged.
			if (msg.what == 0) {
				Log.e("TAG", "10");
			} else if (msg.what == 1) {
				Bundle b = msg.getData();
				startStationName = b.getString("stationName");
				startStationId = b.getString("stationId");
				lineNo = b.getString("lineNo");
				startLandmarkName = b.getString("landmarkName");
				// tv_start is static and assigned in initView. Without a live instance only the
				// fields are stored.
				if (tv_start != null) {
					// The flag must be set before setText. The text watcher runs inside setText,
					// and it only recentres the map when the flag is 1.
					handleFlag = 1;
					tv_start.setText(startLandmarkName);
				}
				Log.e("TAG", startStationName + " " + startStationId + " "
						+ startLandmarkName);
			} else if (msg.what == 2) {
				Log.e("TAG", "12");
				Bundle b = msg.getData();
				endStationName = b.getString("stationName");
				endStationId = b.getString("stationId");
				endLandmarkName = b.getString("landmarkName");
				suggestExit = b.getString("suguestexit");
				lineNo = b.getString("lineNo");
				if (tv_end != null) {
					handleFlag = 2;
					tv_end.setText(endLandmarkName);
				}
			}
		}
	};
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	final String TAG = "TabMapHtmlActivity";

	String call = null;


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static views are cleared only if this instance created them, so views already set by
		// a newer instance are kept. Clearing them also keeps staticHandler from writing to views
		// of a destroyed activity.
		if (tv_start != null && tv_start.getContext() == this) {
			tv_start = null;
		}
		if (tv_end != null && tv_end.getContext() == this) {
			tv_end = null;
		}
	}

	/**
	 * Capture the key event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A second back press within 2000 ms finishes the activity. Example: a press at 10000 ms
		// shows the toast and stores 10000; a press at 11500 (gap 1500) finishes, while one at
		// 13000 (gap 3000) shows the toast again. Only the first event of a held key counts, and
		// every back press is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class JsInteration {

		@JavascriptInterface
		public void onMarkerClicked(String id, String name,String lineNo) {
			Log.e("onMarkerClicked", id+"     "+nowStationId);
			if(id!=nowStationId||ll_total_html.getVisibility()!=View.VISIBLE){
				nowStationId=id;
				nowStationName=name;
				System.out.print(id);
				System.out.print(name);
				System.out.print(lineNo);
				nowLineNo=lineNo;
				Log.e("onMarkerClicked", id+" "+name+" "+lineNo);
				isClicked = false;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						img_trans_html.setImageResource(Utils.getMapStationImageByLineNos(nowLineNo));
						ll_total_html.setVisibility(View.VISIBLE);
						tx.setText(nowStationName);
					}
				});
			}
		}

		@JavascriptInterface
		public void onMapClicked() {
			if (ll_total_html.getVisibility() == View.VISIBLE) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ll_total_html.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	

}
