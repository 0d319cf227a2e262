/*
 * Shows news as tabs over a ViewPager with one NewsItemFragment for each category. initViews
 * builds the category list from fixed entries, adds a tab for each, and gives the same list to
 * NewsItemAdapter. Two listeners keep the selected tab and the visible page in step. The activity
 * also serves as the listener interface that NewsItemFragment declares.
 */
package com.pelvovo.smartmetro.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelvovo.smartmetro.BaseActivity.BaseActivity;
import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.fragment.NewsItemFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class LifeNewsActivity extends BaseActivity implements NewsItemFragment.OnFragmentInteractionListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_news);
        initViews();
    }

    public void initViews(){
        Toolbar toolbar =(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_grey);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ArrayList<HashMap<String,Object>> categories = getNewsCategories();
        TabLayout tabLayout = (TabLayout)findViewById(R.id.news_item_tabs);
        // One tab is added per category, in list order, so tab i matches page i of the adapter
        // built from the same list.
        for (int i=0;i<categories.size();i++){
            tabLayout.addTab(tabLayout.newTab().setText(categories.get(i).get("title").toString()));
        }
        final NewsItemAdapter adapter = new NewsItemAdapter(getSupportFragmentManager(), categories);
        ViewPager pager = (ViewPager)findViewById(R.id.news_container);
        pager.setAdapter(adapter);
        //预加载三个fragment
        pager.setOffscreenPageLimit(3);
        pager.setCurrentItem(0);
        // The tab listener moves the pager when a tab is tapped, and the page listener moves the
        // tab indicator when the user swipes; both are needed for the two views to stay in sync.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    /**
     * Pager adapter that maps each position to a fragment built from the category map at the same
     * index; its page count is the size of the list.
     */
    public class NewsItemAdapter extends FragmentPagerAdapter{
        ArrayList<HashMap<String,Object>>items ;
        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        public NewsItemAdapter(FragmentManager fm,ArrayList<HashMap<String,Object>> items) {
            super(fm);
            this.items = items ;
        }

        /**
         * The whole category map is passed to NewsItemFragment.newInstance, and the fragment reads
         * its content from that map.
         */
        public NewsItemFragment createFragment(int position){
            return NewsItemFragment.newInstance(items.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    /**
     * Returns eight categories with only a title each; the four titles appear twice, so the same
     * titles show up again as separate tabs and pages.
     */
    private ArrayList<HashMap<String,Object>> getNewsCategories(){
        ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>(){
            {
                add(new HashMap<String,Object>(){{put("title","福利");}});
                add(new HashMap<String,Object>(){{put("title","娱乐");}});
                add(new HashMap<String,Object>(){{put("title","政策");}});
                add(new HashMap<String,Object>(){{put("title","看房");}});
                add(new HashMap<String,Object>(){{put("title","福利");}});
                add(new HashMap<String,Object>(){{put("title","娱乐");}});
                add(new HashMap<String,Object>(){{put("title","政策");}});
                add(new HashMap<String,Object>(){{put("title","看房");}});
            }
        };
        return items ;
    }
}
