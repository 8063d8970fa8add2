/*
 * Hosts a tabbed log screen with a back-arrow toolbar, pages from LogPagerAdapter, and a banner ad
 * unless the account has ads turned off. onCreate sets the layout first, then sets up the toolbar,
 * pager and tabs, and loads the ad last, because each of these steps looks up views in the layout.
 * The public getters create each storage object on first call and return the same instance for the
 * rest of the activity's life. onDestroy releases the banner ad.
 */
package com.dalrotra.locationhistory.log;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.main.LocationHistoryApplication;

import app.locationhistory.AccountUtils;

import storage.LocationDeleter;
import storage.DailyLogStore;

import storage.LocationStore;
import app.detail.LogPagerAdapter;

import util.AnalyticsTracker;
import util.Logger;

public class TabLogActivity extends AppCompatActivity {

    private DailyLogStore dailyLogStore;
    private LocationDeleter locationDeleter;
    private LocationStore locationStore;
    private AnalyticsTracker tracker;
    private AdView adView;

    /**
     * Must run after setContentView, since it looks up the ad view; when ads are off, no request
     * is made and the view is hidden.
     */
    private void initAdMob() {
        Logger.debug("initAdMob " + AccountUtils.isAdsDisabled(TabLogActivity.this));
        adView = (AdView) findViewById(R.id.adView);
        if (!AccountUtils.isAdsDisabled(TabLogActivity.this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Created lazily with the base context; later calls reuse the same instance.
     */
    public LocationStore getLocationStore() {
        if (locationStore == null) {
            locationStore = new LocationStore(getBaseContext());
        }
        return locationStore;
    }

    public LocationDeleter getLocationDeleter() {
        if (locationDeleter == null) {
            locationDeleter = new LocationDeleter(getBaseContext());
        }
        return locationDeleter;
    }

    public DailyLogStore getDailyLogStore() {
        if (dailyLogStore == null) {
            dailyLogStore = new DailyLogStore(getBaseContext());
        }
        return dailyLogStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity);
        // Casts to the app's Application subclass to get the shared tracker, then records this
        // screen by its class name.
        tracker = ((LocationHistoryApplication) getApplication()).getTracker();
        tracker.trackScreen(TabLogActivity.class.getSimpleName());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow acts the same as the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LogPagerAdapter sectionsPagerAdapter = new LogPagerAdapter(getSupportFragmentManager(), getApplicationContext());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // With five or more pages, the tabs scroll instead of being squeezed to fit the width.
        if (sectionsPagerAdapter.getCount() >= 5) tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        for (int i = 0; i < sectionsPagerAdapter.getCount(); i++){
            tabLayout.addTab(tabLayout.newTab().setText(sectionsPagerAdapter.getPageTitle(i)));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
        // Linking the layout to the pager rebuilds the tabs from the adapter's page titles and
        // keeps the tabs and pages in step.
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the last page of the adapter.
        viewPager.setCurrentItem(sectionsPagerAdapter.getCount()-1);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        initAdMob();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

}
