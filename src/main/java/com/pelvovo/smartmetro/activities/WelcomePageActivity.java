/*
 * Shows a four-page swipeable introduction, each page a vertical pair of images built in code from
 * the two parallel drawable arrays, with a row of dot indicators kept in step with the pager.
 * onCreate builds the pages and hands them to WelcomePageAdapter, and then initDots binds the
 * dots, so the dots exist before any page change arrives. The disabled dot marks the current page,
 * and currentIndex records which one it is. Swiping (onPageSelected) and tapping a dot (onClick)
 * both go through setCurDot to move that mark. Only the second image on the last page is
 * clickable, and tapping it leaves the screen.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.adapter.WelcomePageAdapter;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.mainactivity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * App 欢迎页面
 * */
public class WelcomePageActivity extends BaseActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{


    private ViewPager vp;
    private WelcomePageAdapter vpAdapter;
    private List<View> views;
    /**
     * pics and pics1 are indexed together, so they must keep the same length; the page loop and
     * the dots both use pics.length as the page count.
     */
    private static final int[] pics = {R.drawable.img_p1,R.drawable.img_p2,
        R.drawable.img_p3,R.drawable.lead_p4_text};

    private static final int[] pics1 = {R.drawable.text_p1,R.drawable.text_p2,
            R.drawable.text_p3,R.drawable.lead_p4_btn};

    private ImageView[] dots ;
    private int currentIndex;
    private int type;
    
    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_welcome_page);
            
            views = new ArrayList<View>();
            // Defaults to 0 when the starter passed no "type" extra; 0 makes the last page open
            // MainActivity, and any other value just closes this screen.
            type = this.getIntent().getIntExtra("type", 0);
            
            int Tiv_left = this.getWindowManager().getDefaultDisplay().getWidth()*3/6;
            int Tiv_top = Tiv_left*795/401;

            int Tiv_left1 = this.getWindowManager().getDefaultDisplay().getWidth()*3/6;
            int Tiv_top1 = Tiv_left1*44/400;

            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
            
            // This one LayoutParams object is shared by every page's second image and by the last
            // page's first image.
            mParams.setMargins(0, 50, 0, 50);
            
            for (int i = 0; i < pics.length; i++) {
                LinearLayout ll = new LinearLayout(this);
                
                LinearLayout.LayoutParams mParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  
                
                
                mParams1.setMargins(0, 50, 0, 50);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(mParams1);
                ll.setGravity(Gravity.CENTER); 
                
                ImageView iv = new ImageView(this);
                
                // Only the last page's top image gets wrap-content params and extra padding; on
                // the other pages addView gives the image the layout's default params.
                if (i == pics.length-1) {
                    iv.setPadding(0, 150, 0, 50);
                    iv.setLayoutParams(mParams);  
                }
                iv.setImageResource(pics[i]);  
                ll.addView(iv);
                ImageView iv1 = new ImageView(this);
                iv1.setLayoutParams(mParams);  
                iv1.setImageResource(pics1[i]);
                if (i == pics.length-1) {
                    iv1.setPadding(0, 50, 0, 200);
                    iv1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // finish runs in both branches, so this screen is removed from the
                            // back stack either way; with type 0 the main screen is started first.
                            if (type == 0) {
                                Intent mainIntent = new Intent(WelcomePageActivity.this, MainActivity.class);  
                                WelcomePageActivity.this.startActivity(mainIntent);
                                WelcomePageActivity.this.finish();
                            }else {
                                WelcomePageActivity.this.finish();
                            }
                            
                        }
                    });
                }
                ll.addView(iv1);
                views.add(ll);
            }
            
            vp = (ViewPager) findViewById(R.id.viewpager);
            vpAdapter = new WelcomePageAdapter(views);
            vp.setAdapter(vpAdapter);
            vp.setOnPageChangeListener(this);

            initDots();
        }

        /**
         * Takes the first pics.length children of the R.id.ll layout as dots, so that layout must
         * hold at least that many ImageViews in page order. Each dot's tag is its page index,
         * which onClick reads back.
         */
        private void initDots() {
            LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

            dots = new ImageView[pics.length];

            for (int i = 0; i < pics.length; i++) {
                dots[i] = (ImageView) ll.getChildAt(i);
                dots[i].setEnabled(true);
                dots[i].setOnClickListener(this);
                dots[i].setTag(i);
            }

            currentIndex = 0;
            // Page 0 starts as the current page, shown by its disabled dot.
            dots[currentIndex].setEnabled(false);
        }

        private void setCurView(int position) {
            if (position < 0 || position >= pics.length) {
                return;
            }

            vp.setCurrentItem(position);
        }

        private void setCurDot(int positon) {
            // Returns without change for an out-of-range index or for the page already marked, for
            // example when dot 2 is tapped while page 2 is showing.
            if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
                return;
            }

            // The new dot is disabled and the old one re-enabled before currentIndex moves,
            // because the line below still needs the old index.
            dots[positon].setEnabled(false);
            dots[currentIndex].setEnabled(true);

            currentIndex = positon;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            setCurDot(arg0);
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in initDots, and unboxing it gives the target page.
            int position = (Integer)v.getTag();
            // Moving the pager also fires onPageSelected, which calls setCurDot; whichever
            // setCurDot call comes second returns early because currentIndex already matches.
            setCurView(position);
            setCurDot(position);
        }
}
