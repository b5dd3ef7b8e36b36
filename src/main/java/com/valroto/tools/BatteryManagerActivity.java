/*
 * Shows three battery tools as tabbed fragment pages. onCreate sets the window style and layout
 * and finds the tab strip and pager. setupTabs then fills parallel lists of fragments and titles,
 * attaches the adapter and links the tabs to the pager. onSetupDone runs last as an empty hook.
 */
package com.valroto.tools;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BatteryManagerActivity extends FragmentActivity {

    /**
     * getItem and getPageTitle index fragments and pageTitles by the same position, so the two
     * lists must stay the same length and order.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

    }

    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> pageTitles = new ArrayList<>();
    TabLayout tabLayout;
    ViewPager viewPager;

    private void setupTabs(){

        fragments.add(new BatteryChargeFragment());
        fragments.add(new BatteryChangeFragment());
        fragments.add(new UiChargeFragment());

        pageTitles.add("充电监测");
        pageTitles.add("电量修改");
        pageTitles.add("UI快充");


        // Fixed mode gives each of the three tabs an equal share of the width instead of
        // scrolling.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // A limit of 3 exceeds the two other pages, so all three fragments stay alive when
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);

        // Must follow setAdapter, because the tabs are built from the adapter's page count and
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    public void back(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_manger);
        tabLayout=findViewById(R.id.tl_conversation_title);
        viewPager=findViewById(R.id.vp_content);
        setupTabs();
        onSetupDone();
    }

    public void onSetupDone(){
    }
}
