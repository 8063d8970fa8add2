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

import account.AccountUtils;

import data.LocationDeleter;
import data.PagerHelper;

import history.LocationStore;
import app.detail.LogPagerAdapter;

import util.AnalyticsTracker;
import util.Logger;

/**
 * Hosts the log pages in a tabbed ViewPager, with a banner ad for non-premium users.
 */
public class TabLogActivity extends AppCompatActivity {

    private PagerHelper pagerHelper;
    private LocationDeleter prefsHelper;
    private LocationStore locationStore;
    private AnalyticsTracker tracker;
    private AdView adView;

    private void initAdMob() {
        Logger.debug("initAdMob " + AccountUtils.isPremium(TabLogActivity.this));
        adView = (AdView) findViewById(R.id.adView);
        // Premium users send no ad request and the banner is hidden.
        if (!AccountUtils.isPremium(TabLogActivity.this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Created on first call and reused after, so callers share one instance for the life of this
     * activity.
     */
    public LocationStore getLocationStore() {
        if (locationStore == null) {
            locationStore = new LocationStore(getBaseContext());
        }
        return locationStore;
    }

    public LocationDeleter getPrefsHelper() {
        if (prefsHelper == null) {
            prefsHelper = new LocationDeleter(getBaseContext());
        }
        return prefsHelper;
    }

    public PagerHelper getPagerHelper() {
        if (pagerHelper == null) {
            pagerHelper = new PagerHelper(getBaseContext());
        }
        return pagerHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity);
        // The screen is tracked each time onCreate runs, including when the activity is recreated.
        tracker = ((LocationHistoryApplication) getApplication()).getApiClient();
        tracker.trackScreen(TabLogActivity.class.getSimpleName());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        A().u(true);
        A().r(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LogPagerAdapter sectionsPagerAdapter = new LogPagerAdapter(r(), getApplicationContext());

        final ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        if (sectionsPagerAdapter.c() >= 5) tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        for (int i = 0; i < sectionsPagerAdapter.c(); i++){
            tabLayout.d(tabLayout.y().r(sectionsPagerAdapter.e(i)));
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void a(TabLayout.Tab tab) {
            }

            @Override
            public void b(TabLayout.Tab tab) {

            }

            @Override
            public void c(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.g());
            }
        });
        // Links tabs and pages so selecting either one moves the other.
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the last page rather than the first.
        viewPager.setCurrentItem(sectionsPagerAdapter.c()-1);
        viewPager.c(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The ad is set up last, after the layout and pager are in place.
        initAdMob();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is null if the activity is destroyed before initAdMob ran; destroy releases the
        // ad's resources.
        if (adView != null) adView.destroy();
    }

}
