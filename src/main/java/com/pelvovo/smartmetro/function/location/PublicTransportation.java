/*
 * Shows a map page loaded from app assets in a WebView and drives it entirely through JavaScript
 * calls: when the page finishes loading it is centered on the x/y coordinates from the launching
 * intent, each category button toggles a marker layer with near('code') or removelays('code'), and
 * the page's own script can request a device location fix through the "android" bridge. A bottom
 * panel of category buttons slides in and out: a background AnimThread posts progress values to
 * the main-thread handler, which moves the panel's bottom margin. Two spinners rebuild dataList
 * from allDataList by distance and type code and switch the empty-state view. The location client
 * is created in initView, configured in initLocation, started from JavaScript and stopped after
 * each reported fix.
 */
package com.pelvovo.smartmetro.function.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.PublicTransListActivity;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.widget.WebViewWithProgressBar;
import com.pelvovo.smartmetro.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most state is kept in fields that the click handlers, the handler, the animation thread and the
 * WebView callbacks share, so the order of setup in onCreate matters.
 */
public class PublicTransportation extends BaseActivity {

	// 标题相关
	private String titlename;
	private TextView tv_title_header;

	private LinearLayout layout_right;
	private ImageView img_right;
	private TextView tv_right;
	private RelativeLayout rl_map;

	private WindowManager wm;
	private DisplayMetrics metric;
	private float density;

	private LinearLayout rl_all;

	/**
	 * Coordinates stay as the raw intent strings and are only turned into JavaScript number
	 * literals by toJsNumber when the map page finishes loading.
	 */
	private String x;
	private String y;

	private WebViewWithProgressBar web_map;

	private ImageView img_bus, img_bus_select;
	private ImageView img_bike, img_bike_select;
	private ImageView img_park, img_park_select;
	private ImageView img_gas, img_gas_select;

	private ImageView img_supermarket, img_supermarket_select;
	private ImageView img_pharmacy, img_pharmacy_select;
	private ImageView img_bank, img_bank_select;
	private ImageView img_hospital, img_hospital_select;
	private ImageView img_toilet, img_toilet_select;

	private LinearLayout rl_bus, rl_bike, rl_park, rl_gas;
	private LinearLayout rl_up5, rl_add5;
	private LinearLayout rl_more, rl_supermarket, rl_pharmacy, rl_bank,
			rl_hospital, rl_toilet;

	private TextView tv_more;

	private ImageView img_more;
	private Drawable mark1, mark2, mark3, mark4, mark5;

	/** 距离筛选 */
	private Spinner sp_distance;
	/** 类型筛选 */
	private Spinner sp_type;
	/** 公交站ids */
	private String busStationID = null;
	/** 搜索中心点id */
	private String centerID = "0";
	/** 搜索中心点类型 */
	private String centerType = "0";

	/** 类型 */
	private String type = "0";

	/** 从哪里跳转过来 */
	private int which = 0;

	/** 查询半径 */
	private String r = "1000";
	/** 返回结果条数 */
	private int count = 20;
	/** 页数 */
	private int lastId = 0;

	/** 打开五个按钮页面 */
	private boolean showFlag_more = false;

	/**
	 * Each showFlag_ field records whether its category's layer is currently shown; a click on
	 * that category flips it and either requests the layer or removes it.
	 */
	private boolean showFlag_bus = false;
	private boolean showFlag_bike = false;
	private boolean showFlag_park = false;
	private boolean showFlag_gas = false;

	private boolean showFlag_supermarket = false;
	private boolean showFlag_pharmacy = false;
	private boolean showFlag_bank = false;
	private boolean showFlag_hospital = false;
	private boolean showFlag_toilet = false;

	/** 是地图模式则true，是列表模式则false */
	private boolean isMap = true;

	/**
	 * Per-category result lists; each is cleared when its category is switched off, and eight of
	 * them are handed to the list screen.
	 */
	private List<HashMap<String, Object>> busList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> bikeList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> parkList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> gasList = new ArrayList<HashMap<String, Object>>();

	private List<HashMap<String, Object>> moreList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> supermarketList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> pharmacyList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> bankList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> hospitalList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> toiletList = new ArrayList<HashMap<String, Object>>();

	/**
	 * dataList is the filtered subset that filterDataList rebuilds from allDataList each time a
	 * spinner selection changes.
	 */
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> allDataList = new ArrayList<HashMap<String, Object>>();

	private List<HashMap<String, Object>> midList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Compared with each item's "distance" entry using strict less-than, so with 1000 an item at
	 * exactly 1000 is dropped; the default matches spinner position 0.
	 */
	private int filterDistance = 1000;// 过滤距离
	/**
	 * "0" disables the type filter; any other value must equal an item's "type" entry.
	 */
	private String filterType = "0";

	/**
	 * Distance in pixels the panel travels, recomputed on every "more" click from the laid-out
	 * heights.
	 */
	private int heightAnim;
	/**
	 * Sleep step of AnimThread in milliseconds and the amount its elapsed counter grows per step;
	 * with 300 ms in total this gives frames at 0, 15, …, 300 ms.
	 */
	private final int INTEVAL = 15;
	private final int TIME_IN_TOATAL = 300;

	private LinearLayout ll_list;
	private XListView xlv_public_transportation;
	private LinearLayout layout_empty;
	private Toast mToast;

	/**
	 * Reuses one Toast instance, so repeated calls replace the visible text instead of queueing
	 * several toasts.
	 */
	protected void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initLocation, because initView creates mLocationClient, which
		// initLocation then configures.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_public_transportation);
		metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;
		Intent intent = getIntent();
		titlename = intent.getStringExtra("name");
		initView();
		which = intent.getIntExtra("which", 0);
		// "which" selects which extras are read; in cases 1 and 2 a missing extra replaces the
		// default "0" of centerID or centerType with null.
		if (which == 0) {
			x = intent.getStringExtra("x");
			y = intent.getStringExtra("y");
		} else if (which == 1) {
			x = intent.getStringExtra("x");
			y = intent.getStringExtra("y");
			centerID = intent.getStringExtra("id");
			centerType = intent.getStringExtra("type");
		} else if (which == 2) {
			x = intent.getStringExtra("x");
			y = intent.getStringExtra("y");
			centerType = intent.getStringExtra("type");
			busStationID = intent.getStringExtra("busStationIDs");
		}
		// initMap starts loading the page after x and y are set, since onPageFinished reads them.
		initMap();
		initLocation();
	}

	/**
	 * Created on the main thread, so messages from AnimThread are handled there and the layout can
	 * be changed safely from handleMessage.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries an animation fraction t; for example heightAnim 400 and t 0.25 give a
			// bottom margin of -100, pushing the panel 100 px below its resting place.
			if (msg.what == 0) {
				double t = (double) msg.obj;
				// The cast requires rl_all to sit inside a RelativeLayout.
				RelativeLayout.LayoutParams l = (android.widget.RelativeLayout.LayoutParams) rl_all
						.getLayoutParams();
				l.bottomMargin = (int) (-heightAnim * t);
				rl_all.setLayoutParams(l);
			} else if (msg.what == 1) {
				if (showFlag_more) {
					tv_more.setText("缩进");
					img_more.setBackgroundResource(R.drawable.btn_more_in);
				} else {
					tv_more.setText("更多");
					img_more.setBackgroundResource(R.drawable.btn_more_s);
				}
			}
		}
	};

	/**
	 * 主要做一些初始化的事情
	 */
	private void initView() {
		// Binds every view and installs all listeners; the location client is also created here,
		// at the end.
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText(titlename);

		ImageView leftBtn = (ImageView) findViewById(R.id.img_left);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layout_right = (LinearLayout) findViewById(R.id.layout_right);
		// The right-hand button and its container start hidden, so the list screen can only open
		// once they are made visible.
		layout_right.setVisibility(View.GONE);
		img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setImageResource(R.drawable.gotopright);
		img_right.setVisibility(View.GONE);
		img_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toListIntent = new Intent(PublicTransportation.this,
						PublicTransListActivity.class);
				Bundle b = new Bundle();
				// A raw list of eight category lists in a fixed order (bus, bike, park, gas,
				// pharmacy, bank, hospital, toilet); supermarketList is not included, and the
				// receiving screen has to read them in this order.
				ArrayList list = new ArrayList();
				list.add(busList);
				list.add(bikeList);
				list.add(parkList);
				list.add(gasList);
				list.add(pharmacyList);
				list.add(bankList);
				list.add(hospitalList);
				list.add(toiletList);
				b.putParcelableArrayList("list", list);
				toListIntent.putExtras(b);
				startActivity(toListIntent);
			}
		});

		ll_list = (LinearLayout) findViewById(R.id.ll_list);
		rl_map = (RelativeLayout) findViewById(R.id.rl_map);

		rl_all = (LinearLayout) findViewById(R.id.rl_all);

		rl_bus = (LinearLayout) findViewById(R.id.rl_bus);
		rl_bike = (LinearLayout) findViewById(R.id.rl_bike);
		rl_park = (LinearLayout) findViewById(R.id.rl_park);
		rl_gas = (LinearLayout) findViewById(R.id.rl_gas);
		rl_more = (LinearLayout) findViewById(R.id.rl_more);
		rl_add5 = (LinearLayout) findViewById(R.id.rl_add5);
		rl_up5 = (LinearLayout) findViewById(R.id.rl_up5);

		rl_supermarket = (LinearLayout) findViewById(R.id.rl_supermarket);
		rl_pharmacy = (LinearLayout) findViewById(R.id.rl_pharmacy);
		rl_bank = (LinearLayout) findViewById(R.id.rl_bank);
		rl_hospital = (LinearLayout) findViewById(R.id.rl_hospital);
		rl_toilet = (LinearLayout) findViewById(R.id.rl_toilet);

		showFlag_more = false;
		img_more = (ImageView) findViewById(R.id.img_more);
		// The panel has not been laid out yet in onCreate, so it is measured with UNSPECIFIED
		// specs to get its natural height.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		rl_all.measure(w, h);
		int height = rl_all.getMeasuredHeight();
		RelativeLayout.LayoutParams l = (android.widget.RelativeLayout.LayoutParams) rl_all
				.getLayoutParams();
		// Starts with half of the panel below the screen edge; a measured height of 300 gives a
		// bottom margin of -150.
		l.bottomMargin = -height / 2;
		rl_all.setLayoutParams(l);
		// Collapsing runs AnimThread type 0, moving the margin from 0 to -heightAnim; expanding
		// runs type 1, moving it from -heightAnim back to 0. The page is told which state it is in
		// through setselfweizhi(1) or setselfweizhi(2).
		rl_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_more) {// 缩回去
					web_map.loadUrl("javascript:setselfweizhi(1)");
					showFlag_more = false;
					// Read at click time, when real heights exist; subtracting rl_up5 leaves that
					// strip on screen when collapsed.
					heightAnim = rl_all.getHeight() - rl_up5.getHeight();
					AnimThread t = new AnimThread(0, TIME_IN_TOATAL);
					t.start();
				} else {
					web_map.loadUrl("javascript:setselfweizhi(2)");
					showFlag_more = true;
					heightAnim = rl_all.getHeight() - rl_up5.getHeight();
					AnimThread t = new AnimThread(1, TIME_IN_TOATAL);
					t.start();
				}
			}
		});

		tv_more = (TextView) findViewById(R.id.tv_more);

		// 公交
		img_bus_select = (ImageView) findViewById(R.id.img_bus_select);
		img_bus = (ImageView) findViewById(R.id.img_bus);
		// Selecting sets the shared type field before askForData, which reads it; deselecting
		// clears the list and removes the layer with the same code "1" that near used.
		rl_bus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_bus) {// 先不显示公交
					showFlag_bus = false;
					busList.clear();
					img_bus_select.setVisibility(View.INVISIBLE);
					removeBusMarkers();
				} else {
					showFlag_bus = true;
					img_bus_select.setVisibility(View.VISIBLE);
					type = "1";
					askForData();
				}
			}
		});

		// 自行车
		img_bike_select = (ImageView) findViewById(R.id.img_bike_select);
		img_bike = (ImageView) findViewById(R.id.img_bike);
		// Same toggle pattern as the bus button, with code "2" for both near and removelays.
		rl_bike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_bike) {
					showFlag_bike = false;
					bikeList.clear();
					img_bike_select.setVisibility(View.INVISIBLE);
					removeBikeMarkers();
				} else {
					showFlag_bike = true;
					img_bike_select.setVisibility(View.VISIBLE);
					type = "2";
					askForData();
				}
			}
		});

		// 停车场
		img_park_select = (ImageView) findViewById(R.id.img_park_select);
		img_park = (ImageView) findViewById(R.id.img_park);
		rl_park.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_park) {
					showFlag_park = false;
					parkList.clear();
					img_park_select.setVisibility(View.INVISIBLE);
					removeParkMarkers();
				} else {
					showFlag_park = true;
					img_park_select.setVisibility(View.VISIBLE);
					type = "3";
					askForData();
				}
			}
		});

		// 加油站
		img_gas_select = (ImageView) findViewById(R.id.img_gas_select);
		img_gas = (ImageView) findViewById(R.id.img_gas);
		// Uses code "13", which is also what sp_type position 4 filters on and what
		// removeGasMarkers removes.
		rl_gas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_gas) {
					showFlag_gas = false;
					gasList.clear();
					img_gas_select.setVisibility(View.INVISIBLE);
					removeGasMarkers();
				} else {
					showFlag_gas = true;
					img_gas_select.setVisibility(View.VISIBLE);
					type = "13";
					askForData();
				}
			}
		});

		img_supermarket_select = (ImageView) findViewById(R.id.img_supermarket_select);
		img_supermarket = (ImageView) findViewById(R.id.img_supermarket);
		// Supermarket, pharmacy, bank, hospital and toilet follow the same pattern with codes "8"
		// to "12", each matched by its remove method.
		rl_supermarket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_supermarket) {
					showFlag_supermarket = false;
					supermarketList.clear();
					img_supermarket_select.setVisibility(View.INVISIBLE);
					removeSupemarketrMarkers();
				} else {
					showFlag_supermarket = true;
					img_supermarket_select.setVisibility(View.VISIBLE);
					type = "8";
					askForData();
				}
			}
		});

		img_pharmacy_select = (ImageView) findViewById(R.id.img_pharmacy_select);
		img_pharmacy = (ImageView) findViewById(R.id.img_pharmacy);
		rl_pharmacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_pharmacy) {
					showFlag_pharmacy = false;
					pharmacyList.clear();
					img_pharmacy_select.setVisibility(View.INVISIBLE);
					removePharmacyMarkers();
				} else {
					showFlag_pharmacy = true;
					img_pharmacy_select.setVisibility(View.VISIBLE);
					type = "9";
					askForData();
				}
			}
		});

		img_bank_select = (ImageView) findViewById(R.id.img_bank_select);
		img_bank = (ImageView) findViewById(R.id.img_bank);
		rl_bank.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_bank) {
					showFlag_bank = false;
					bankList.clear();
					img_bank_select.setVisibility(View.INVISIBLE);
					removeBankMarkers();
				} else {
					showFlag_bank = true;
					img_bank_select.setVisibility(View.VISIBLE);
					type = "10";
					askForData();
				}
			}
		});

		img_hospital_select = (ImageView) findViewById(R.id.img_hospital_select);
		img_hospital = (ImageView) findViewById(R.id.img_hospital);
		rl_hospital.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_hospital) {
					showFlag_hospital = false;
					hospitalList.clear();
					img_hospital_select.setVisibility(View.INVISIBLE);
					removeHospitalMarkers();
				} else {
					showFlag_hospital = true;
					img_hospital_select.setVisibility(View.VISIBLE);
					type = "11";
					askForData();
				}
			}
		});

		img_toilet_select = (ImageView) findViewById(R.id.img_toilet_select);
		img_toilet = (ImageView) findViewById(R.id.img_toilet);
		rl_toilet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showFlag_toilet) {
					showFlag_toilet = false;
					toiletList.clear();
					img_toilet_select.setVisibility(View.INVISIBLE);
					removeToiletMarkers();
				} else {
					showFlag_toilet = true;
					img_toilet_select.setVisibility(View.VISIBLE);
					type = "12";
					askForData();
				}
			}
		});

		// 距离筛选
		sp_distance = (Spinner) findViewById(R.id.sp_distance);
		sp_distance
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Positions 0 and 3 both give 1000; an unknown position keeps the previous
						// value. Choosing position 1 gives 150, so only items closer than 150
						// remain.
						switch (position) {
						case 0:
							filterDistance = 1000;
							break;
						case 1:
							filterDistance = 150;
							break;
						case 2:
							filterDistance = 500;
							break;
						case 3:
							filterDistance = 1000;
							break;
						default:
							break;
						}
						// The list is rebuilt at once from the new filter, without asking the page
						// for data again.
						filterDataList();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		sp_type = (Spinner) findViewById(R.id.sp_type);
		sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps spinner positions to type codes; position 0 ("0") keeps all types, and
				// position 5 selects "100".
				switch (position) {
				case 0:
					filterType = "0";
					break;
				case 1:
					filterType = "1";
					break;
				case 2:
					filterType = "2";
					break;
				case 3:
					filterType = "3";
					break;
				case 4:
					filterType = "13";
					break;
				case 5:
					filterType = "100";
					break;
				default:
					break;
				}
				filterDataList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		xlv_public_transportation = (XListView) findViewById(R.id.xlv_public_transportation);
		// Pulling to load more and pulling to refresh are both off, so the list only changes
		// through filterDataList.
		xlv_public_transportation.setPullLoadEnable(false);
		xlv_public_transportation.setPullRefreshEnable(false);
		layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
		// No data exists yet, so the empty view is shown from the start.
		layout_empty.setVisibility(View.VISIBLE);

		// Must exist before initLocation configures it and before the page can call getLocation.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);

	}

	/**
	 * javaScript交互
	 * 
	 * */
	private class Jsinteraction {
		/**
		 * Exposed to the page's script as android.getLocation(); it only starts the client, and
		 * the result arrives later in MyLocationListener.
		 */
		@JavascriptInterface
		public void getLocation() {
			mLocationClient.start();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initMap() {
		web_map = (WebViewWithProgressBar) findViewById(R.id.wv_map);
		WebSettings webSettings = web_map.getSettings();
		// The map page needs JavaScript for every exchange with this activity, and DOM storage,
		// database, cache and geolocation support are switched on for it.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true); // 设置可以访问文件
		webSettings.setDomStorageEnabled(true); // 设置可以使用localStorage
		webSettings.setDatabaseEnabled(true); // 应用可以有数据库
		webSettings.setAppCacheEnabled(true); // 应用可以有缓存
		webSettings.setUseWideViewPort(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
		webSettings.setDomStorageEnabled(true);
		// Registered before the page is loaded, so the page's script can see the "android" object.
		web_map.addJavascriptInterface(new Jsinteraction(), "android");
		web_map.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Sends the intent coordinates to the page's setweizhi; a missing or non-numeric
				// value arrives as null instead of breaking the script.
				web_map.loadUrl("javascript:setweizhi(" + toJsNumber(x) + ","
						+ toJsNumber(y) + ")");
				super.onPageFinished(view, url);
			}
		});

		web_map.setWebChromeClient(new WebViewWithProgressBar.WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {

				// Grants geolocation to whatever origin asks, without remembering the grant (third
				// argument false).
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		// Loading the asset page is what later triggers onPageFinished and the first setweizhi
		// call.
		web_map.loadUrl("file:///android_asset/publictransportation.html");

	}

	private void askForData() {
		// The code comes from the shared type field, which each category button sets just before
		// calling this.
		web_map.loadUrl("javascript:near('" + type + "')");

	}

	/** 将坐标字符串转换为JavaScript数字字面量 */
	private static String toJsNumber(String value) {
		// Turns a coordinate string into text that can go straight into a script call: "116.40 "
		// becomes "116.4", while null or "abc" becomes the literal null.
		if (value == null) {
			return "null";
		}
		try {
			return String.valueOf(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return "null";
		}
	}

	/** 根据筛选出的条件重新生成dataList */
	private void filterDataList() {
		// Rebuilds dataList on every call; the empty-state check before the loop is overridden by
		// the check after it, so the filtered result decides what is shown.
		dataList.clear();
		if (allDataList.size() == 0) {
			layout_empty.setVisibility(View.VISIBLE);
			xlv_public_transportation.setBackgroundColor(Color.TRANSPARENT);
		} else {
			layout_empty.setVisibility(View.INVISIBLE);
			xlv_public_transportation.setBackgroundColor(Color.WHITE);
		}
		for (int i = 0; i < allDataList.size(); i++) {
			HashMap<String, Object> map = allDataList.get(i);
			// Distance is stored as a String; a missing entry counts as 0 and always passes, while
			// non-numeric text makes Integer.parseInt throw.
			String disStr = (String) map.get("distance");
			int distance = 0;
			if (disStr != null) {
				distance = Integer.parseInt(disStr);
			}

			if (distance < filterDistance) {
				// With filterType "0" every item within range is kept; otherwise only items whose
				// "type" equals it.
				if (filterType.equals("0")) {
					dataList.add(map);
				} else {
					String type = (String) map.get("type");
					if (filterType.equals(type)) {
						dataList.add(map);
					}
				}
			}
		}

		// Shows the empty view when nothing passes the filters, even if allDataList has items.
		if (dataList.size() == 0) {
			layout_empty.setVisibility(View.VISIBLE);
			xlv_public_transportation.setBackgroundColor(Color.TRANSPARENT);
		} else {
			layout_empty.setVisibility(View.INVISIBLE);
			xlv_public_transportation.setBackgroundColor(Color.WHITE);
		}
	}

	private void removeBusMarkers() {
		// Each remove method sends removelays with the same code its category used in near, so the
		// page drops exactly that layer.
		web_map.loadUrl("javascript:removelays('1')");
	}

	private void removeBikeMarkers() {
		web_map.loadUrl("javascript:removelays('2')");
	}

	private void removeParkMarkers() {
		web_map.loadUrl("javascript:removelays('3')");
	}

	private void removeGasMarkers() {
		web_map.loadUrl("javascript:removelays('13')");
	}

	private void removeSupemarketrMarkers() {
		web_map.loadUrl("javascript:removelays('8')");
	}

	private void removePharmacyMarkers() {
		web_map.loadUrl("javascript:removelays('9')");
	}

	private void removeBankMarkers() {
		web_map.loadUrl("javascript:removelays('10')");
	}

	private void removeHospitalMarkers() {
		web_map.loadUrl("javascript:removelays('11')");
	}

	private void removeToiletMarkers() {
		web_map.loadUrl("javascript:removelays('12')");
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
	protected void onDestroy() {
		// Detaches the listener and stops the client that getLocation may have started.
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
		super.onDestroy();
	}

	/**
	 * 面板收缩动画线程 type=0是收起 1是展开
	 * */
	class AnimThread extends Thread {
		/**
		 * count is the elapsed time in milliseconds and time the total; type 0 collapses and type
		 * 1 expands.
		 */
		private double time, count = 0;
		private int type = 0;

		public AnimThread(int type, double time) {
			this.type = type;
			this.time = time;
		}

		@Override
		public void run() {
			// With time 300, frames are sent at count 0, 15, …, 300 (21 frames), so the last
			// fraction is exactly 1 for collapse and 0 for expand, after which what 1 is sent.
			Boolean isRun = true;
			while (isRun) {
				try {
					sleep(INTEVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message m = new Message();
				m.what = 0;
				double t = count / time;
				if (type == 0) {// 0是收起 1是展开
					m.obj = t;
				} else {
					m.obj = 1 - t;
				}
				// Layout changes are posted to the handler instead of being made here, because
				// this thread must not touch views.
				handler.sendMessage(m);
				count += INTEVAL;
				// The check comes after the increment, so the frame at count equal to time is
				// still sent before the loop ends.
				if (count > time) {
					isRun = false;
					handler.sendEmptyMessage(1);// 告诉窗口该换图片了
				}
			}
		}
	}

	/* 定位相关BEGIN */
	public LocationClient mLocationClient = null;
	/**
	 * Registered with the client in initView and removed in onDestroy.
	 */
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Requests high-accuracy fixes in bd09ll coordinates with GPS on, plus address, description
	 * and nearby POI data; the 1000 ms scan span would repeat fixes, but the listener stops the
	 * client after the first one.
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		int span = 1000;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);
		mLocationClient.setLocOption(option);
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Longitude goes first and latitude second into the page's showPosition; stopping
			// right after means each getLocation call from the page yields one reported position.
			web_map.loadUrl("javascript:showPosition(" + location.getLongitude()
					+ "," + location.getLatitude() + ")");
			mLocationClient.stop();
		}
	}
	/* 定位相关END */
}
