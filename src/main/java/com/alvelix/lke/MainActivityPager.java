/*
 * Hosts the main tabbed screen. A ViewPager shows four BasePager pages, and a fifth bottom tab
 * leaves for GoodsActivity. Tab clicks, page events sent through trackEvent and a "Position"
 * intent extra all go through selectTab, which swaps the bottom icons, pauses the old page and
 * moves the pager. The pager's page-selected callback then hands any pending parameters to the new
 * page and resumes it. currentTab is the shared index that lifecycle calls use to pause and resume
 * only the visible page.
 */
package com.alvelix.lke;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvelix.lke.util.RequestHelper;
import com.alvelix.lke.util.StatusBarUtil;
import com.alvelix.lke.view.BasePager;
import com.alvelix.lke.view.HomePageView;
import com.alvelix.lke.view.IncreaseboyProPager;
import com.alvelix.lke.view.MyViewPager;
import com.alvelix.lke.view.PeriodOvulationPager;
import com.alvelix.lke.view.ResListPager;
import com.alvelix.lke.view.WomanCalendarPage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivityPager extends AppCompatActivity implements BasePager.OnPageEventListener
{
    private MyViewPager viewPager;
    private ViewPagerAdapter pagerAdapter;
    /**
     * List order fixes tab indices: 0 home, 1 calendar, 2 IncreaseboyProPager, 3 ResListPager; tab
     * 4 has no page.
     */
    private List<BasePager> pages = new ArrayList<BasePager>();
    
    private ImageView tabIcons[];
    private int tabIconRes[][];
    /**
     * Index of the visible page; only selectTab changes it.
     */
    private int currentTab = 0;
    /**
     * Extras from a Position jump, held until onPageSelected passes them to the new page and
     * clears them, so each set is delivered once.
     */
    private HashMap<String, String> pendingParams;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainpager);
        StatusBarUtil.setStatusBarColor(this, Color.rgb(255, 135, 154));
        
        viewPager = findViewById(R.id.viewpager);
        
        if (pages != null) pages.clear();
        
        pages.add(new HomePageView(this));
        // Index 1 is WomanCalendarPage on Honeycomb and later, PeriodOvulationPager on earlier
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            pages.add(new WomanCalendarPage(this));
        }
        else
        {
            pages.add(new PeriodOvulationPager(this));
        }
        pages.add(new IncreaseboyProPager(this));
        pages.add(new ResListPager(this));
        
        pagerAdapter = new ViewPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            
            @Override
            public void onPageScrollStateChanged(int state) {}
            
            @Override
            public void onPageSelected(int pos)
            {
                BasePager pager = pages.get(pos);
                // The page gets null when no jump is pending; params are set before the page's
                // resume.
                pager.onParams(pendingParams);
                pendingParams = null;
                pager.onResume();
            }
        });
        
        // Pages report back through trackEvent.
        for (int i = 0; i < pages.size(); i++) pages.get(i).setEventListener(this);
        
        initTabs();
    }
    
    @Override
    public void trackEvent(String action, int iData, HashMap<String, String> mapData)
    {
        switch (action)
        {
            // A page switches tabs by sending the index in iData; 4 leaves for GoodsActivity.
            case "Intent_ViewPager":
                selectTab(iData);
                break;
            case "Loading":
                ApplicationController.getInstance().showLoadingDialog(this, null);
                break;
            case "Close_Load":
                ApplicationController.getInstance().dismissProgress();
                break;
        }
    }
    
    private void selectTab(int tabIndex)
    {
        // The buy tab has no page; it opens GoodsActivity and ends this activity instead.
        if (tabIndex == 4)
        {
            startActivity(new Intent(this, GoodsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            this.finish();
            return;
        }
        
        // Reselecting the current tab skips the icon swap and the pause but still moves the pager.
        if (currentTab != tabIndex)
        {
            for (int i=0; i<tabIcons.length; i++)
            {
                if (i == tabIndex)
                    tabIcons[i].setImageResource(tabIconRes[i][1]);
                else
                    tabIcons[i].setImageResource(tabIconRes[i][0]);
            }
            pages.get(currentTab).onPause();
            currentTab = tabIndex;
        }
        // No smooth scroll; a changed item fires onPageSelected, which resumes the new page.
        viewPager.setCurrentItem(tabIndex, false);
    }
    
    private void initTabs()
    {
        // Each row of tabIconRes holds the normal icon at index 0 and the selected icon at index
        // 1, in the same order as tabIds.
        tabIcons = new ImageView[5];
        tabIconRes = new int[5][2];
        int[] tabIds = new int[]{R.id.bot_icon_home, R.id.bot_icon_day, R.id.bot_icon_up, R.id.bot_icon_wenzhang, R.id.bot_icon_buy};
        for (int i=0; i<tabIds.length; i++) tabIcons[i] = findViewById(tabIds[i]);
        tabIconRes[0] = new int[]{R.mipmap.bot_icon_home, R.mipmap.bot_icon_home_sel};
        tabIconRes[1] = new int[]{R.mipmap.bot_icon_day, R.mipmap.bot_icon_day_sel};
        tabIconRes[2] = new int[]{R.mipmap.bot_icon_up, R.mipmap.bot_icon_up_sel};
        tabIconRes[3] = new int[]{R.mipmap.bot_icon_wenzhang, R.mipmap.bot_icon_wenzhang_sel};
        tabIconRes[4] = new int[]{R.mipmap.bot_icon_buy, R.mipmap.bot_icon_buy_sel};
        // Each icon gets a TabClickListener that maps its view id back to the same index as
        // tabIds.
        for (int i=0; i<tabIcons.length; i++) tabIcons[i].setOnClickListener(new TabClickListener());
    }
    
    class TabClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bot_icon_home:
                    selectTab(0);
                    break;
                case R.id.bot_icon_day:
                    selectTab(1);
                    break;
                case R.id.bot_icon_up:
                    selectTab(2);
                    break;
                case R.id.bot_icon_wenzhang:
                    selectTab(3);
                    break;
                case R.id.bot_icon_buy:
                    selectTab(4);
                    break;
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        pages.get(currentTab).onResume();
        // Marks the current tab's icon as selected, which also covers the first resume before
        // selectTab has run.
        tabIcons[currentTab].setImageResource(tabIconRes[currentTab][1]);
        Intent intent = getIntent();
        // A "Position" extra of 0 or more jumps to that tab once, and the intent's extras are
        // passed to that page. The activity then keeps a copy of the intent without the jump, so
        // later resumes leave the pager where it is.
        int position = intent.getIntExtra("Position", -1);
        if (position >= 0 && currentTab != position)
        {
            pendingParams = RequestHelper.bundleToMap(intent.getExtras());
            selectTab(position);
        }
        setIntent(new Intent(intent).putExtra("Position", -1));
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
        pages.get(currentTab).onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        // Each page's onDestroy cancels its pending requests; the calendar page also destroys its
        // loader.
        if (pages != null)
        {
            for (BasePager pager : pages)
            {
                pager.onDestroy();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back returns to MainActivity with a "comefrom" marker, which makes it skip its update
        // check.
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("comefrom", "MainActivityPager");
        startActivity(intent);
        this.finish();
    }
    
    @Override
    public Resources getResources()
    {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
    
    public class ViewPagerAdapter extends PagerAdapter
    {
        /**
         * Same list object as the activity's pages field, so both see the same pages.
         */
        private List<BasePager> pageList = null;
        
        public ViewPagerAdapter(List<BasePager> list)
        {
            this.pageList = list;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view; the page object stays in the list and its view can be added
            // again.
            container.removeView(pageList.get(position).getRootView());
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The page's root view is added and also returned as the key, which is why
            // isViewFromObject compares by identity.
            container.addView(pageList.get(position).getRootView(), 0);
            return pageList.get(position).getRootView();
        }
        
        @Override
        public int getCount()
        {
            // Four pages, one fewer than the tab icons.
            return pageList.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
