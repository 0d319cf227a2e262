/*
 * Shows the signed-in user's points screen: profile, level, point totals and a progress bar toward
 * the next level, all taken from the launching Intent, plus a leaderboard fetched by
 * GetScoreTopTen. onCreate reads the extras, initView binds them to views and wires navigation,
 * then askForScoreTopTen starts the request and shows the spinner. The task calls back
 * onGetScoreTopTenList, which hides the spinner and inflates one row per ranked user. onResume
 * sizes the progress bar from the track's measured width once layout has run.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.circleimageview.CircleImageView;
import com.pelvovo.smartmetro.task.GetScoreTopTen;

import java.util.HashMap;
import java.util.List;

public class IntegralActivity extends BaseActivity implements GetScoreTopTen.OnGetScoreTopTenListener {

    /**
     * Container the leaderboard rows are appended to; it is looked up only when a successful
     * response arrives.
     */
    LinearLayout llList;
    private View backBar, processBar;
    private String userheader, username;
    private boolean hasMeasured;
    private int usertotalintegral, userlevel, userintegral;
    private LinearLayout llHeaderBack;
    private ProgressBar pb;
    /**
     * Fraction of the way to the next level. onResume multiplies it by the track width, so 0, the
     * default when the extra is absent, leaves the bar at zero width.
     */
    private double usernextlevelrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral);

        // Missing numeric extras fall back to 0 and missing strings stay null, so without extras
        // the header shows level 0 and next level 1.
        Intent thisIntent = getIntent();
        username = thisIntent.getStringExtra("username");
        userheader = thisIntent.getStringExtra("userheader");
        userlevel = thisIntent.getIntExtra("userlevel", 0);
        usernextlevelrate = thisIntent.getDoubleExtra("usernextlevelrate", 0d);
        userintegral = thisIntent.getIntExtra("userintegral", 0);
        usertotalintegral = thisIntent.getIntExtra("usertotalintegral", 0);

        // initView must run before askForScoreTopTen, because the request turns on pb, which
        // initView looks up.
        initView();
        askForScoreTopTen();
    }

    /**
     * Starts the leaderboard request with the inherited token; the spinner stays visible until
     * onGetScoreTopTenList runs.
     */
    private void askForScoreTopTen() {
        GetScoreTopTen taskGetScore = new GetScoreTopTen(this);
        taskGetScore.setListener(this);
        taskGetScore.execute(token);
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The track's measured width is only known after layout, so the bar is sized from a global
        // layout callback. The listener is not removed, so it runs again after every later layout
        // pass.
        backBar.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        backBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams params = processBar.getLayoutParams();
                                // Example: a 600 px track and rate 0.35 give 210 px. The int cast
                                // truncates, so 0.999 of 600 (599.4) gives 599.
                                params.width = (int) (backBar.getMeasuredWidth() * usernextlevelrate);
                                processBar.setLayoutParams(params);
                            }
                        }, 300);
                    }
                });
    }

    /**
     * Binds the header controls and the profile values from the Intent. It also caches backBar and
     * processBar, which onResume reads, so it must run in onCreate before the first resume.
     */
    private void initView() {
        ((TextView) findViewById(R.id.tv_title_header)).setText("\u6211\u7684\u79ef\u5206");
        View imgleft = findViewById(R.id.img_left);
        imgleft.setVisibility(View.VISIBLE);
        imgleft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        llHeaderBack = (LinearLayout) findViewById(R.id.ll_integral_headerback);
        pb = (ProgressBar) this.findViewById(R.id.pb);


        findViewById(R.id.tv_integral_guid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(IntegralActivity.this, WebViewUrlActivity.class);
                i.putExtra("which", 99);
                i.putExtra("extitle", "积分宝典");
                i.putExtra("url", "http://webview.example/IntegralUserGuide/index");
                startActivity(i);
            }
        });

        ImageView civ_integral_userheader = (ImageView) findViewById(R.id.civ_integral_userheader);
        imageLoader.displayImage(userheader, civ_integral_userheader, displayImageOptions);

        TextView tv_integral_usernickname = (TextView) findViewById(R.id.tv_integral_usernickname);
        tv_integral_usernickname.setText(username);

        TextView tv_integral_curlevel = (TextView) findViewById(R.id.tv_integral_curlevel);
        tv_integral_curlevel.setText(userlevel + "");

        TextView tv_integral_nextlevel = (TextView) findViewById(R.id.tv_integral_nextlevel);
        // The next level is one above the current level, so level 3 shows 4.
        tv_integral_nextlevel.setText((userlevel + 1) + "");

        TextView tv_integral_historynum = (TextView) findViewById(R.id.tv_integral_historynum);
        tv_integral_historynum.setText(usertotalintegral + "");

        TextView tv_integral_curnum = (TextView) findViewById(R.id.tv_integral_curnum);
        tv_integral_curnum.setText(userintegral + "");

        LinearLayout ll_integral_history = (LinearLayout) findViewById(R.id.ll_integral_history);
        ll_integral_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, IntegralHistoryActivity.class);
                // SINGLE_TOP stops a second tap from stacking another history screen when that
                // screen is already on top.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });

        backBar = findViewById(R.id.iv_integral_backbar);
        processBar = findViewById(R.id.iv_integral_curbar);


    }

    /**
     * Handles the leaderboard reply. The spinner is hidden first, so it goes away on every
     * outcome, including an empty map. On code 200 it appends rows for list, then a 'more' divider
     * and the list1 rows if list1 has entries. Any other code shows the server message in a Toast.
     */
    @Override
    public void onGetScoreTopTenList(HashMap<String, Object> info) {
        pb.setVisibility(View.GONE);
        if (info.size() == 0) return;
        if (info.get("code").toString().equals("200")) {
            // cindex counts every appended row across both lists, including the divider, so
            // even-numbered rows get the gray background and the stripes continue unbroken.
            // Example: 10 rows in list end at 10, the divider is 11 (plain) and the first list1
            // row is 12 (gray).
            int cindex = 0;
            llList = (LinearLayout) findViewById(R.id.ll_integral_list);
            List<HashMap<String, Object>> lists = (List<HashMap<String, Object>>) info.get("list");
            for (HashMap<String, Object> item : lists) {
                cindex++;
                // Inflated with a null parent, so the row joins the screen only through the
                // addView call below.
                LinearLayout llItem = (LinearLayout) getLayoutInflater().inflate(R.layout.lvi_integral_rank, null);
                ImageView ivRank = (ImageView) llItem.findViewById(R.id.iv_integral_rank_id);
                TextView tvRank = (TextView) llItem.findViewById(R.id.tv_integral_rank_id);
                // rank must be stored as an Integer. Ranks 1 to 3 get medal icons; any other value
                // is shown as text.
                int rank = (Integer) item.get("rank");
                switch (rank) {
                    case 1:
                        ivRank.setVisibility(View.VISIBLE);
                        ivRank.setImageResource(R.drawable.ranking_ico_no1);
                        tvRank.setVisibility(View.GONE);
                        break;
                    case 2:
                        ivRank.setVisibility(View.VISIBLE);
                        ivRank.setImageResource(R.drawable.ranking_ico_no2);
                        tvRank.setVisibility(View.GONE);
                        break;
                    case 3:
                        ivRank.setVisibility(View.VISIBLE);
                        ivRank.setImageResource(R.drawable.ranking_ico_no3);
                        tvRank.setVisibility(View.GONE);
                        break;
                    default:
                        ivRank.setVisibility(View.GONE);
                        tvRank.setVisibility(View.VISIBLE);
                        tvRank.setText(rank + "");
                }
                if (cindex % 2 == 0) {
                    llItem.setBackgroundResource(R.color.background_color_gray);
                }

                CircleImageView civHead = (CircleImageView) llItem.findViewById(R.id.iv_integral_rank_userheader);
                imageLoader.displayImage(item.get("headimage").toString(), civHead, displayImageOptions);

                TextView tvNickName = (TextView) llItem.findViewById(R.id.tv_integral_rank_usernick);
                tvNickName.setText(item.get("nickname").toString());

                TextView tvScore = (TextView) llItem.findViewById(R.id.tv_integral_rank_total);
                tvScore.setText(item.get("score").toString());
                llList.addView(llItem);
            }
            List<HashMap<String, Object>> lists1 = (List<HashMap<String, Object>>) info.get("list1");
            // The divider reuses the rank row layout, hiding its normal content and showing its
            // 'more' part. Its stripe color goes on that inner part rather than on the row itself.
            if (lists1.size() > 0) {
                cindex++;
                LinearLayout llItemMore = (LinearLayout) getLayoutInflater().inflate(R.layout.lvi_integral_rank, null);
                llItemMore.findViewById(R.id.ll_integral_rank).setVisibility(View.GONE);
                llItemMore.findViewById(R.id.ll_integral_rank_more).setVisibility(View.VISIBLE);
                if (cindex % 2 == 0) {
                    llItemMore.findViewById(R.id.ll_integral_rank_more).setBackgroundResource(R.color.background_color_gray);
                }
                llList.addView(llItemMore);
                for (HashMap<String, Object> item : lists1) {
                    cindex++;
                    LinearLayout llItem = (LinearLayout) getLayoutInflater().inflate(R.layout.lvi_integral_rank, null);

                    ImageView ivRank = (ImageView) llItem.findViewById(R.id.iv_integral_rank_id);
                    TextView tvRank = (TextView) llItem.findViewById(R.id.tv_integral_rank_id);
                    int rank = (Integer) item.get("rank");
                    // Rows from list1 always show the rank as text, even for ranks 1 to 3.
                    ivRank.setVisibility(View.GONE);
                    tvRank.setVisibility(View.VISIBLE);
                    tvRank.setText(rank + "");

                    CircleImageView civHead = (CircleImageView) llItem.findViewById(R.id.iv_integral_rank_userheader);
                    imageLoader.displayImage(item.get("headimage").toString(), civHead, displayImageOptions);

                    TextView tvNickName = (TextView) llItem.findViewById(R.id.tv_integral_rank_usernick);
                    tvNickName.setText(item.get("nickname").toString());

                    TextView tvScore = (TextView) llItem.findViewById(R.id.tv_integral_rank_total);
                    tvScore.setText(item.get("score").toString());

                    if (cindex % 2 == 0) {
                        llItem.setBackgroundResource(R.color.background_color_gray);
                    }

                    llList.addView(llItem);
                }
            }
        } else {
            // A non-200 reply must carry a message entry, which is shown as a short Toast.
            Toast.makeText(context, info.get("message").toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
