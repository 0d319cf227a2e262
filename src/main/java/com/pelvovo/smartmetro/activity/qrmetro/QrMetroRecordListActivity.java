/*
 * Shows the user's QR metro records as swipeable pages, one RecordStatusFragment per status
 * string, after sending users with no token to login. The channel and electronic flag from the
 * launching Intent decide how many pages exist, and both are passed into every fragment the
 * adapter builds. The Intent's type extra sets the static bindMode flag, and its index extra picks
 * the page shown first. Activity results with known request codes either close this screen or are
 * forwarded to the fragment on the current page.
 */
package com.pelvovo.smartmetro.activity.qrmetro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.model.QrRecordItem;
import com.pelvovo.smartmetro.customview.MyViewPager;
import com.pelvovo.smartmetro.common.ChannelType;
import com.pelvovo.smartmetro.fragment.RecordStatusFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QrMetroRecordListActivity extends BaseActivity {
    private List<QrRecordItem> records = new ArrayList<>();
    private RecordStatusAdapter pagerAdapter;
    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private TextView titleView;
    private int pageIndex = 1;
    private int pageSize = 10;
    private boolean loaded = false;
    /**
     * Default channel only; initViews replaces it with the channel extra before the adapter is
     * built, and every fragment is created with this value.
     */
    private int channel = ChannelType.宁波地铁.code();
    private boolean isElectronic = false;
    /**
     * Static, so it is shared by every instance and can be read without a reference to this
     * activity; each initViews call sets it again from the type extra.
     */
    public static boolean bindMode = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Without a token the login screen is started and no layout is set, so initViews never
        // runs and the view fields stay null.
        if (TextUtils.isEmpty(MyApplication.token)) {
            MyApplication.startLogin(activityContext);
            return;
        }
        setContentView(R.layout.activity_qrmetro_record);
        setPaddingBar(findViewById(R.id.layout_all));
        initViews();
    }

    private void initViews() {
        Intent intent = getIntent();
        channel = intent.getIntExtra("channel", ChannelType.宁波地铁.code());
        isElectronic = intent.getBooleanExtra("isElectronic", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_grey);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.argb(255, 255, 255, 255));
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                }
                return false;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tabLayout = findViewById(R.id.record_tabs);
        titleView = findViewById(R.id.tv_title);
        setTabSpacing(tabLayout, 15, 15);

        ArrayList<String> titles;
        // ChannelType.合肥地铁 gets one page, with the tab strip hidden and the plain title shown;
        // every other channel gets three pages with tabs.
        switch (ChannelType.fromChannel(channel)) {
            case 合肥地铁:
                titles = new ArrayList<String>(Collections.singletonList("0"));
                tabLayout.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                break;
            default:
                titles = new ArrayList<String>(Arrays.asList("0","290","280"));
                tabLayout.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                break;
        }
        pagerAdapter = new RecordStatusAdapter(getSupportFragmentManager(), titles);
        viewPager = findViewById(R.id.record_container);
        viewPager.setAdapter(pagerAdapter);
        // With at most three pages this keeps every page's fragment alive, so onActivityResult
        // reaches the existing fragment of the current page.
        viewPager.setOffscreenPageLimit(3);
        int type = intent.getIntExtra("type", 0);
        // Only type 2 turns bindMode on; any other value, including the default 0, turns it off.
        if(type == 2){
            bindMode = true;
        }else{
            bindMode = false;
        }


        // ViewPager clamps an out-of-range item, so type 2 on the single-page channel selects page
        // 0. This selection happens before the tab listeners are attached.
        viewPager.setCurrentItem(type);

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The index extra decides the page finally shown and replaces the type-based selection:
        // type 2 with index 0 leaves bindMode on but shows page 0. Because the listeners are now
        // attached, this call also moves the tab indicator.
        viewPager.setCurrentItem(intent.getIntExtra("index", 0));
    }

    public void setTabsVisible(boolean visible) {
        // Passing true hides the tab strip and false shows it; for ChannelType.合肥地铁 the strip
        // stays hidden either way.
        if (ChannelType.fromChannel(channel)!=ChannelType.合肥地铁){
            tabLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 426 with RESULT_OK closes the screen, but the code below still runs for it.
        if (requestCode == 426) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }

        // instantiateItem returns the fragment the FragmentManager already holds for this
        // position, or else builds one through getItem. The cast holds because createFragment only
        // makes RecordStatusFragment.
        RecordStatusFragment curFragment = (RecordStatusFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        if (requestCode == 425) {
            if (resultCode == RESULT_OK) {
                curFragment.loadUserProfile();
            }
        } else if (requestCode == 12308) {
            curFragment.refresh();
        }
    }

    /**
     * Maps each title string to one page, so the list passed in fixes the page count.
     */
    public class RecordStatusAdapter extends FragmentPagerAdapter {
        ArrayList<String> titles;

        public RecordStatusAdapter(FragmentManager fm, ArrayList<String> titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        /**
         * Reads channel and isElectronic from the enclosing activity at the moment a page is first
         * built, and passes that page's title string as the first argument.
         */
        public RecordStatusFragment createFragment(int position) {
            return RecordStatusFragment.newInstance(titles.get(position), channel, isElectronic);
        }

        @Override
        public int getCount() {
            return titles.size();
        }
    }
}
