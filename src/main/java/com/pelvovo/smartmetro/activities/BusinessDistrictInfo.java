/*
 * Shows one business district's page: a header image, three links that open web pages, and a paged
 * news list that grows as the user scrolls. askForNews starts GetBusinessDistrictNewsTask for the
 * current page, and its result goes to onGetBusinessDistrictNews, which wires the links and hands
 * the list to drawBDNewsList. Paging is shared across page, loadingLock and requestSeq: scroll-end
 * advances the page under the lock, pull-to-refresh resets to page 1, and a failed scroll-end load
 * rolls the page back. onScroll shows a floating copy of the navigation bar once the inline bar
 * scrolls past.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.task.GetBusinessDistrictNewsTask;
import com.pelvovo.smartmetro.widget.FloatScrollView;

import java.util.HashMap;
import java.util.List;

public class BusinessDistrictInfo extends BaseActivity
  implements GetBusinessDistrictNewsTask.OnGetBusinessDistrictNewsListener, SwipeRefreshLayout.OnRefreshListener, FloatScrollView.OnScrollListener
{
  /**
   * District id sent to the news task; 0 when the intent lacks it.
   */
  private int id;
  private String name;
  private LinearLayout llList;
  private LinearLayout llIntro;
  private LinearLayout llTraffic;
  private LinearLayout lliBuy;
  private SwipeRefreshLayout swipeRefreshLayout;
  private FloatScrollView floatScrollView;
  /**
   * Set while a next-page request is outstanding so repeated scroll-end events do not skip pages;
   * cleared after drawing, on a failed load, or on refresh.
   */
  private boolean loadingLock = false;
  /**
   * 1-based page number sent to the task; count is the page size, fixed at 10.
   */
  private int page;
  private int count;
  private RelativeLayout floatBar;
  private LinearLayout stickBar;
  private TextView tvHeader;
  private List<HashMap<String, Object>> bdNewsList;
  /**
   * Incremented for each request; only the response carrying the latest value is delivered.
   */
  private int requestSeq = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_business_district_info);

    Intent intent = getIntent();
    this.id = intent.getIntExtra("id", 0);
    this.name = intent.getStringExtra("name");
    this.page = 1;
    this.count = 10;
    this.llList = ((LinearLayout)findViewById(R.id.ll_businessdistrict_list));
    this.llIntro = ((LinearLayout)findViewById(R.id.ll_businessdistrict_intro));
    this.lliBuy = ((LinearLayout)findViewById(R.id.ll_businessdistrict_ibuy));
    this.llTraffic = ((LinearLayout)findViewById(R.id.ll_businessdistrict_traffic));
    this.swipeRefreshLayout = ((SwipeRefreshLayout)findViewById(R.id.srl_community));
    this.swipeRefreshLayout.setOnRefreshListener(this);
    this.floatScrollView = ((FloatScrollView)findViewById(R.id.community_floatscrollview));

    // load the next page when scrolled to the end
    this.floatScrollView.setOnScrollEndListener(new FloatScrollView.OnScrollEndListener()
    {
      // The page is advanced before the request is made, so a failed load must undo it, which
      // onGetBusinessDistrictNews does while the lock is set.
      public void onScrollEnd() {
        if (!BusinessDistrictInfo.this.loadingLock) {
          BusinessDistrictInfo.this.page = (BusinessDistrictInfo.this.page + 1);
          BusinessDistrictInfo.this.loadingLock = true;
          BusinessDistrictInfo.this.askForNews();
        }
      }
    });
    initHeader();
    askForNews();
  }

  private void askForNews() {
    GetBusinessDistrictNewsTask task = new GetBusinessDistrictNewsTask(this.context, this.id, this.page, this.count);
    // Each request captures its own number: if a refresh starts request 4 while request 3 for a
    // later page is pending, the reply to request 3 is dropped because 3 no longer equals
    // requestSeq.
    final int seq = ++this.requestSeq;
    task.setListener(new GetBusinessDistrictNewsTask.OnGetBusinessDistrictNewsListener()
    {
      public void onGetBusinessDistrictNews(HashMap<String, Object> result) {
        if (seq == BusinessDistrictInfo.this.requestSeq)
          BusinessDistrictInfo.this.onGetBusinessDistrictNews(result);
      }
    });
    task.execute(new Void[0]);
  }

  private void initHeader()
  {
    this.floatBar = ((RelativeLayout)findViewById(R.id.rl_businessdistric_float));
    this.stickBar = ((LinearLayout)findViewById(R.id.ll_businessdistrict_navbar));
    this.floatBar.setVisibility(RelativeLayout.GONE);

    findViewById(R.id.iv_businessdistrict_back).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BusinessDistrictInfo.this.finish();
      }
    });
    findViewById(R.id.iv_businessdistrict_back_float).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BusinessDistrictInfo.this.finish();
      }
    });
  }

  @Override
  public void onGetBusinessDistrictNews(final HashMap<String, Object> result)
  {
    // A non-200 code skips all drawing and leaves the current list on screen.
    if (((Integer)result.get("code")).intValue() == 200) {
      this.bdNewsList = ((List)result.get("list"));
      ImageView ivImage = (ImageView)findViewById(R.id.iv_businessdistrict_image);
      this.imageLoader.displayImage(result.get("image").toString(), ivImage, this.displayImageOptions);
      // Each link opens WebViewUrlActivity with which set to 99, a URL taken from the result, and
      // a fixed title.
      this.lliBuy.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view) {
          Intent intent = new Intent(BusinessDistrictInfo.this.context, WebViewUrlActivity.class);
          intent.putExtra("which", 99);
          intent.putExtra("url", result.get("ibuy").toString());
          intent.putExtra("extitle", "导购图");
          BusinessDistrictInfo.this.startActivity(intent);
        }
      });
      this.llIntro.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view) {
          Intent intent = new Intent(BusinessDistrictInfo.this.context, WebViewUrlActivity.class);
          intent.putExtra("which", 99);
          intent.putExtra("url", result.get("intro").toString());
          intent.putExtra("extitle", "商圈简介");
          BusinessDistrictInfo.this.startActivity(intent);
        }
      });
      this.llTraffic.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view) {
          Intent intent = new Intent(BusinessDistrictInfo.this.context, WebViewUrlActivity.class);
          intent.putExtra("which", 99);
          intent.putExtra("url", result.get("traffic").toString());
          intent.putExtra("extitle", "交通指南");
          BusinessDistrictInfo.this.startActivity(intent);
        }
      });
      drawBDNewsList();
    } else if (this.loadingLock) {
      this.page = (this.page - 1);
      this.loadingLock = false;
    }
    // Runs after both success and failure so the refresh spinner stops either way.
    if (this.swipeRefreshLayout.isRefreshing())
      this.swipeRefreshLayout.setRefreshing(false);
  }

  private void drawBDNewsList()
  {
    // Page 1 replaces the whole list; later pages append to it.
    if (this.page == 1) this.llList.removeAllViews();
    for (int i = 0; i < this.bdNewsList.size(); i++)
    {
      LinearLayout mainll = (LinearLayout)getLayoutInflater().inflate(R.layout.lvitem_community, null);
      LinearLayout ltext = (LinearLayout)mainll.findViewById(R.id.lvc_text);
      LinearLayout l1pic = (LinearLayout)mainll.findViewById(R.id.lvc_1pic);
      LinearLayout layout = (LinearLayout)mainll.findViewById(R.id.lvc_3pic);
      final HashMap<String, Object> item = this.bdNewsList.get(i);
      TextView tvcontent;
      String[] images = (String[]) item.get("images");
      String name = (String)item.get("name");
      String sendtime = (String)item.get("time");
      TextView tvdate;
      // Items without images use the text-only row with the lvc_snaptop image hidden; otherwise
      // the one-picture row shows the name, time and first image.
      if (images.length == 0) {
        ltext.setVisibility(LinearLayout.VISIBLE);
        ((ImageView)mainll.findViewById(R.id.lvc_snaptop)).setVisibility(ImageView.GONE);
        tvcontent = (TextView)mainll.findViewById(R.id.lvc_txtcontent);
        tvcontent.setText(name);
      } else {
        l1pic.setVisibility(LinearLayout.VISIBLE);
        tvcontent = (TextView)mainll.findViewById(R.id.lvc_1piccontent);
        tvcontent.setText(name);
        tvdate = (TextView)mainll.findViewById(R.id.lvc_1picdate);
        tvdate.setText(sendtime);
        this.imageLoader.displayImage(images[0], (ImageView)mainll.findViewById(R.id.lvc_1image), this.displayImageOptions);
      }

      // item is final per iteration, so each row's click opens its own news URL.
      mainll.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view) {
          Intent intent = new Intent(BusinessDistrictInfo.this, WebViewUrlActivity.class);
          intent.putExtra("url", (String)item.get("url"));
          intent.putExtra("which", 99);
          intent.putExtra("extitle", "商圈资讯");
          BusinessDistrictInfo.this.startActivity(intent);
        }
      });
      this.llList.addView(mainll);
    }

    // Unlocked only after the rows are added, so the next scroll-end load cannot start until this
    // page is drawn.
    this.loadingLock = false;
  }

  @Override
  public void onRefresh()
  {
    // Resetting to page 1 makes drawBDNewsList clear the list, and clearing the lock lets
    // scroll-end loading resume after the refresh.
    this.page = 1;
    this.loadingLock = false;
    askForNews();
  }

  @Override
  public void onScroll(int scrollY)
  {
    // mm keeps the floating bar no higher than the inline bar's top. With the inline bar at 400
    // and scrollY 550, the bar is shown and laid out from y=550; at scrollY 300 it is hidden and
    // positioned at 400.
    int mm = Math.max(scrollY, this.stickBar.getTop());
    if (scrollY >= this.stickBar.getTop()) {
      this.floatBar.setVisibility(RelativeLayout.VISIBLE);
    } else {
      this.floatBar.setVisibility(RelativeLayout.GONE);
    }
    this.floatBar.layout(0, mm, this.floatBar.getWidth(), mm + this.floatBar.getHeight());
  }
}
