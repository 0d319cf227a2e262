/*
 * Shows a news screen: a row of category buttons and a vertical list of articles, filled from two
 * background tasks whose replies come back through listener callbacks. A category click, the
 * header image, pull-to-refresh and reaching the end of the scroll view all lead into
 * askForNewsList, which records the category and requests the current page. The fields page,
 * selIndex and loadingLock are shared by these paths: page 1 replaces the list, higher pages
 * append, and the lock stops a new page request while one is pending. A floating copy of the
 * navigation bar is repositioned on every scroll and layout so it sticks to the top once the
 * inline bar scrolls away.
 */
package com.pelvovo.smartmetro.mainactivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.activities.WebViewUrlActivity;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetNewsCategoryTask;
import com.pelvovo.smartmetro.task.GetNewsListTask;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.widget.FloatScrollView;
import com.pelvovo.smartmetro.widget.ImageView169;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabCommunityActivity extends BaseActivity implements GetNewsCategoryTask.OnNewsCategoryListener, GetNewsListTask.OnNewsListListener, FloatScrollView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, FloatScrollView.OnScrollEndListener {

	private static Context mContext;
	private TextView tv_title_header;
	private LayoutInflater layoutInflater;
	private FloatScrollView floatScrollView;
	private LinearLayout navbar;
	private LinearLayout float_navbar;
	private RadioButton lastRb;
	
	private static SharedPreferences shared;
	private String uid;
	private String token;
	private String deviceID;
	private long mExitTime;
	
	private LinearLayout ll_community_list;

	/**
	 * Holds the category entries from the last successful category reply; each map is read for
	 * "id" and "name".
	 */
	private List<HashMap<String, Object>> cList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds only the latest page of articles, not all pages shown; drawNewsList appends or
	 * replaces views from it.
	 */
	private List<HashMap<String, Object>> nList = new ArrayList<HashMap<String, Object>>();
	private int page;
	private int selIndex;
	
	/**
	 * Set while a list request is in flight and cleared when a reply arrives, so scroll-end events
	 * do not request the same next page repeatedly.
	 */
	private boolean loadingLock;
	
	private SwipeRefreshLayout swipeRefreshLayout;

	private ImageView iv_todaynews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_community);
		mContext = this;
		layoutInflater = LayoutInflater.from(this);
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getString("uid", "");
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		page = 1;
		selIndex = 0;
		loadingLock = false;
		
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_community);
		// Stays hidden until the first article page is drawn, when the progress bar is hidden in
		// its place.
		swipeRefreshLayout.setVisibility(View.GONE);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
		floatScrollView = (FloatScrollView) findViewById(R.id.community_floatscrollview);
		floatScrollView.setOnScrollEndListener(new FloatScrollView.OnScrollEndListener(){
			public void onScrollEnd(){
				if(!loadingLock){
					page++;
					askForNewsList();
					loadingLock=true;
				}
			}
			
		});
		navbar = (LinearLayout) findViewById(R.id.community_navbar);
		float_navbar = (LinearLayout) findViewById(R.id.community_float_navbar);
		floatScrollView.setOnScrollListener(this);
		floatScrollView.setOnScrollEndListener(this);
		// A layout pass places float_navbar back at its layout position, so it is re-pinned here
		// after every global layout using the current scroll offset.
		findViewById(R.id.community_main).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onScroll(floatScrollView.getScrollY());
			}
		});
		
		initView();
		askForNewsCategory();
		askForNewsList(0);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void initView() {
		
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("资讯");
		tv_title_header.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//加载页面跳到顶部
				floatScrollView.scrollTo(0, 0);
			}
			
		});
		
		ll_community_list = (LinearLayout) findViewById(R.id.ll_community_list);
		
		iv_todaynews = (ImageView) findViewById(R.id.iv_todaynews);
		// Returns to category id 0 from page 1 and greys out the last highlighted category button.
		iv_todaynews.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(lastRb != null){
					lastRb.setTextColor(Color.parseColor("#707070"));
				}
				page=1;
				askForNewsList(0);
			}
			
		});
	}
	
	private void askForNewsCategory() {
		GetNewsCategoryTask task = new GetNewsCategoryTask(this);
		task.setListener(this);
		task.execute();
	}
	/**
	 * Remembers id in selIndex so the no-argument overload (refresh, scroll-end) keeps loading the
	 * same category; requests page "page" with 20 per page.
	 */
	private void askForNewsList(int id){
		if(!loadingLock){
			loadingLock = true;
		}
		GetNewsListTask task = new GetNewsListTask(this);
		selIndex=id;
		task.setListener(this);
		task.execute(id, page, 20, 0);
	}
	private void askForNewsList(){
		askForNewsList(selIndex);
	}
	
	@Override
	public void onNewsCategory(HashMap<String, Object> result) {
		// Clears loadingLock, which list requests also use.
		loadingLock = false;
		if((Integer) result.get("code") == 200){
			cList = (List<HashMap<String, Object>>) result.get("list");
			drawNewsCategory();//api:200 画出导航
		}
	}
	@Override
	public void onNewsList(HashMap<String, Object> result) {
		swipeRefreshLayout.setRefreshing(false);
		loadingLock = false;
		// On a failed page beyond the first, page is stepped back so the next scroll-end requests
		// that same page again instead of skipping it; e.g. page 3 fails, page becomes 2, next
		// scroll-end asks for 3.
		if((Integer) result.get("code")==200){
			nList= (List<HashMap<String, Object>>) result.get("list");
			drawNewsList();//api:200 画出资讯列表
		}else if(page>1){
			page--;
		}
	}
	private void drawNewsList(){
		// Page 1 comes from a fresh category, the header image or refresh, so old articles are
		// dropped; later pages are appended below.
		if(page==1){//抹掉以前的文章列表
			ll_community_list.removeAllViews();
		}
		for(int i=0;i<nList.size();i++){
			LinearLayout mainll = (LinearLayout) getLayoutInflater().inflate(
					R.layout.lvitem_community, null);
			LinearLayout ltext=(LinearLayout) mainll.findViewById(R.id.lvc_text);
			LinearLayout l1pic=(LinearLayout) mainll.findViewById(R.id.lvc_1pic);
			LinearLayout l3pic=(LinearLayout) mainll.findViewById(R.id.lvc_3pic);
			final HashMap<String, Object> item =nList.get(i);
			
			int isTop = Integer.parseInt(item.get("istop").toString());
			String[] images=(String[]) item.get("images");
			String name = (String) item.get("name");
			String sendtime=(String) item.get("publishtime");
			// Text-only layout is used for any isTop above 1 or an article with no images;
			// otherwise exactly three images give the three-picture layout and any other count (1,
			// 2, 4 …) uses only images[0].
			if(isTop>1||images.length==0){//按标题
				ltext.setVisibility(LinearLayout.VISIBLE);
				ImageView lvc_snaptop=(ImageView)mainll.findViewById(R.id.lvc_snaptop);
				// Only isTop values 2 and 4 show a badge; 3 or higher values get the text layout
				// without one.
				switch(isTop){
				case 2:
					lvc_snaptop.setVisibility(View.VISIBLE);
					lvc_snaptop.setImageResource(R.drawable.zhiding);
					break;
				case 4:
					lvc_snaptop.setVisibility(View.VISIBLE);
					lvc_snaptop.setImageResource(R.drawable.jinji);
					break;
				default:
					lvc_snaptop.setVisibility(View.GONE);
					break;
					
				}
				TextView lvc_txtcontent=(TextView)mainll.findViewById(R.id.lvc_txtcontent);
				lvc_txtcontent.setText(name);
			}else if(images.length==3){//按3张图片+标题
				l3pic.setVisibility(LinearLayout.VISIBLE);
				TextView lvc_3piccontent=(TextView)mainll.findViewById(R.id.lvc_3piccontent);
				lvc_3piccontent.setText(name);
				ImageView lvc_3pic1=(ImageView169) mainll.findViewById(R.id.lvc_3pic1);
				imageLoader.displayImage(images[0],
						lvc_3pic1, displayImageOptions);
				ImageView lvc_3pic2=(ImageView169) mainll.findViewById(R.id.lvc_3pic2);
				imageLoader.displayImage(images[1],
						lvc_3pic2, displayImageOptions);
				ImageView lvc_3pic3=(ImageView169) mainll.findViewById(R.id.lvc_3pic3);
				imageLoader.displayImage(images[2],
						lvc_3pic3, displayImageOptions);
				TextView lvc_3pictime=(TextView)mainll.findViewById(R.id.lvc_3pictime);
				lvc_3pictime.setText(sendtime);
			}else{//按1张图片+标题
				l1pic.setVisibility(LinearLayout.VISIBLE);
				TextView lvc_1piccontent=(TextView)mainll.findViewById(R.id.lvc_1piccontent);
				lvc_1piccontent.setText(name);
				TextView lvc_1picdate=(TextView)mainll.findViewById(R.id.lvc_1picdate);
				lvc_1picdate.setText(sendtime);
				ImageView lvc_1image=(ImageView) mainll.findViewById(R.id.lvc_1image);
				imageLoader.displayImage(images[0],
						lvc_1image, displayImageOptions);
			}
			// item is final so each row's click opens its own article URL in WebViewUrlActivity.
			mainll.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					//跳到资讯活动页
					Intent intent = new Intent(TabCommunityActivity.this, WebViewUrlActivity.class);
					intent.putExtra("url", (String) item.get("url"));
					intent.putExtra("which", 7);
					startActivity(intent);
					
				}
				
			});
			ll_community_list.addView(mainll);
		}
		loadingLock = false;
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		swipeRefreshLayout.setVisibility(View.VISIBLE);
		
	}
	private void drawNewsCategory(){
		RadioGroup rg = ((RadioGroup)float_navbar.findViewById(R.id.community_navbar_hscroll_rg));
		rg.removeAllViews();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Density is truncated to an int, so 1.5 becomes 1; button widths are then 86 px on such
		// screens and 258 px at density 3.
		int scale = ((int) dm.density);
		for(int i=0;i<cList.size();i++){
			final RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.navbar_radiobutton, null);
			rb.setLayoutParams(new ViewGroup.LayoutParams(86*scale,ViewGroup.LayoutParams.MATCH_PARENT));
			HashMap<String, Object> map = cList.get(i);
			final String id = (String) map.get("id");
			String name = (String) map.get("name");
			rb.setText(name);
			// Highlights this button, restores the previous one's grey, and restarts at page 1 for
			// this category's id, which is parsed from its string form.
			rb.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					rb.setTextColor(Color.parseColor("#3B83EF"));
					if(lastRb != null){
						lastRb.setTextColor(Color.parseColor("#707070"));
					}
					lastRb = rb;
					page=1;
					askForNewsList(Integer.parseInt(id));
				}
				
			});
			rg.addView(rb);
			// A divider goes only between buttons, never after the last one.
			if(i<cList.size()-1){
				View v = new View(this);
				// Width is half a density unit but at least 1 px: scale 1 gives (int)0.5 = 0,
				// raised to 1; scale 2 gives 1. Height is 16 units.
				v.setLayoutParams(new ViewGroup.LayoutParams(Math.max(1, (int) (0.5 * scale)),16*scale));
				v.setBackgroundColor(getResources().getColor(R.color.border_color));
				rg.addView(v);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Held-key repeats are ignored; only the first press of the back key counts.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			// A second back press within 2000 ms of the toast finishes the activity; a later press
			// just shows the toast again and restarts the window.
			if(System.currentTimeMillis()-mExitTime>2000){
				ToastUtils.showToast(context,"再按一次退出程序");
				mExitTime = System.currentTimeMillis();
			}else{
				finish();
			}
			consumed=true;
		}else{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	@Override
	public void onScroll(int scrollY) {
		// The floating bar sits over the inline bar until scrolling passes it, then follows the
		// scroll offset; e.g. navbar top 300 and scrollY 100 gives 300, while scrollY 500 gives
		// 500.
		int mm = Math.max(scrollY, navbar.getTop());
		float_navbar.layout(0, mm, float_navbar.getWidth(),
				mm + float_navbar.getHeight());
	}
	@Override
	public void onRefresh() {
		// Refresh reloads page 1 of the category last requested.
		page = 1;
		askForNewsList();
	}
	@Override
	public void onScrollEnd() {
		// Advances the page before requesting it; the lock blocks further increments until
		// onNewsList clears it, and a failed reply steps page back.
		if(!loadingLock){
			page++;
			loadingLock=true;
			askForNewsList();
		}
	}
}
