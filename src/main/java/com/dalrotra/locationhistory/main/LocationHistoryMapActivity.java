/*
 * Shows one signed-in user's stored location history for one or more days on a Google map, with a
 * calendar and day-count spinner to pick the range, a drawer for switching, adding and removing
 * accounts, a web view for sign-in, a timeline graph with playback, and sharing as image or KML. A
 * load starts in loadDataForDate, which builds the day list from selectedDate and numberOfDays and
 * hands it to DataLoader. onDataLoaded takes the per-day lists keyed by day timestamp, stores them
 * in dataCache, updates title and calendar, and calls drawPolylines. drawPolylines thins the
 * points, draws the track and markers, fits the camera and feeds the graph layout, whose seek
 * listener redraws a partial track. map stays null until onMapReady, so the methods that can run
 * earlier check it first.
 */
package com.dalrotra.locationhistory.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.dalrotra.locationhistory.CustomWebView;
import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.log.TabLogActivity;
import com.dalrotra.locationhistory.settings.SettingsActivity;
import com.dalrotra.locationhistory.timeline.CustomGraphLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import imageloader.AvatarLoader;

import calendar.CalendarFragment;
import calendar.CalendarListener;

import app.locationhistory.Account;
import app.locationhistory.AccountUtils;
import app.locationhistory.DayEntry;
import app.locationhistory.LocationPoint;

import helper.ActivityHelper;
import helper.PlaceholderCallback;

import history.KmlWriter;

import history2.DataLoader;

import util.AnalyticsTracker;
import util.Logger;

import stats.AdAnalytics;

import storage.AccountStore;
import storage.LocationDeleter;
import storage.LocationStore;

import util.DateFormatter;
import util.MapUtils;

/**
 * Implements the map-ready callback, which supplies the map, and the drawer item listener, which
 * routes navigation picks to onNavigationItemSelected.
 */
public class LocationHistoryMapActivity extends AppCompatActivity implements
        OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {
    Toolbar toolbar;
    Date lastDate;
    Date selectedDate;
    private FloatingActionButton graphButton;
    /**
     * Runs for a non-negative slide in positionGraphButton, as removeSelectedMarker requests. At
     * the start of the slide the floating button turns back into the zoom-to-fit control and any
     * timeline playback stops.
     */
    Animator.AnimatorListener showGraphButtonListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            graphButton.setIcon(R.drawable.ic_equalizer_white_18dp);
            graphButton.setOnClickListener(new ZoomToFitClickListener());
            graphLayout.stopPlayback();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * Runs for a negative slide in positionGraphButton, as zoom-to-fit requests. Once the slide
     * ends, the floating button becomes the play and stop control for the timeline.
     */
    Animator.AnimatorListener hideGraphButtonListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            graphButton.setIcon(R.drawable.ic_play_arrow_white_48dp);
            graphButton.setOnClickListener(new PlayPauseClickListener());
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    private ProgressDialog progressDialog;
    private DataLoader dataLoader;
    private GoogleMap map;
    private ImageView progressView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private CalendarFragment calendarFragment;
    private Snackbar snackbar;
    private CustomWebView loginWebView;
    private Marker selectedMarker;
    /**
     * Counts retry taps on the retry snackbar. showRetrySnackbar offers a new sign-in instead of
     * another retry once this is at least 1, then resets it to 0.
     */
    private int retryCount;
    private NavigationView navigationView;
    private View headerView;
    /**
     * Number of account switches in this activity instance. Together with interstitialShown it
     * limits the switch interstitial to one showing, and only from the second switch on.
     */
    private int switchCount;
    private AddressLookupTask addressLookupTask;
    private InterstitialAd interstitialAd;
    private Spinner calendarSpinner;
    /**
     * How many consecutive days, ending at selectedDate, one load covers. The spinner sets it,
     * resetMap and initDaySpinner put it back to 1, and onPause saves it as the range id.
     */
    private int numberOfDays = 1;
    private boolean interstitialShown;
    private AlertDialog signInDialog;
    private AdView adView;
    private ColorStateList itemIconTint;
    /**
     * Makes the interstitial after returning from the log list show at most once per activity
     * instance.
     */
    private boolean resultAdShown;
    private CustomGraphLayout graphLayout;
    /**
     * The last loaded data, one list per day keyed by the day's timestamp. onResume redraws from
     * it instead of reloading when it is not empty, and KML export and zoom-to-fit read it.
     * drawPolylines swaps each list for its thinned copy, so after drawing it holds thinned
     * points.
     */
    private LongSparseArray<List<LocationPoint>> dataCache = new LongSparseArray<>();
    private AnalyticsTracker tracker;
    PlaceholderCallback placeholderCallback = new PlaceholderCallback() {
    };
    private boolean hasAccounts() {
        return !new AccountStore(getBaseContext()).getAccounts().isEmpty();
    }

    private boolean isDataLoading() {
        return dataLoader.getState() == DataLoader.LoadState.LOADING;
    }

    /**
     * On KitKat and later the LOCATION_MODE setting decides. If that setting is missing, the error
     * is logged and the mode stays 0, which equals LOCATION_MODE_OFF, so location reads as
     * disabled. Earlier versions count location as on when the allowed-providers string is not
     * empty.
     */
    private boolean isLocationEnabled() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int gpsLocationMode = 0;
            try {
                gpsLocationMode = Settings.Secure.getInt(this.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Logger.error("", e);
            }
            enabled = gpsLocationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }
        return enabled;
    }

    /**
     * Both parts must be non-empty: the saved user id and the string stored under that id.
     * startLogin stores the sign-in cookie there and clearAccountCookies blanks it, so an account
     * whose cookies were cleared counts as not selected.
     */
    private boolean hasSelectedAccount() {
        String selectedAccount = AccountUtils.getUserId(getBaseContext());
        return !selectedAccount.isEmpty()
                && !AccountUtils.loadString(getBaseContext(), selectedAccount).isEmpty();
    }

    private boolean isOptimizePointsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(
                "pref_key_showing_optimize_points", false);
    }

    /**
     * The date argument only goes to the load callback. The days requested are always built from
     * selectedDate.
     */
    private void loadDataForDate(Date date) {
        if (!hasSelectedAccount()) {
            showSignInDialog();
            return;
        }
        // The spinner and dialog start only if no load is already running, so repeated taps do not
        // stack animations. The dialog closes on an outside touch and does not take the back key.
        if (!isDataLoading()) {
            startLoadingAnimation();
            showProgress(
                    getResources().getString(R.string.loading_dialog_loading_data), true, false
            );
        }
        hideCalendar();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        Logger.debug("fromDate = " + new SimpleDateFormat("dd:MM: yyyy HH:mm").format(calendar.getTime()));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(calendar.getTime());
        // dates[i] is selectedDate minus i days, newest first, keeping selectedDate's time of day.
        // With numberOfDays 3 and a selected 2nd of the month, the day values are 2, 1 and 0. The
        // lenient default Calendar rolls 0 to the last day of the previous month.
        final Date[] dates = new Date[numberOfDays];
        for (int i = 0; i < dates.length; i++) {
            // Year and month are copied again on every pass because the previous getTime
            // normalized toCalendar, possibly into another month after a roll-under.
            toCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            toCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            toCalendar.set(Calendar.DAY_OF_MONTH, day - i);
            dates[i] = toCalendar.getTime();
        }
        Logger.debug("toDate = "
                + new SimpleDateFormat("dd:MM: yyyy HH:mm").format(toCalendar
                .getTime()));
        Logger.debug("date size = " + dates.length);
        // The drawer closes before the request so the map area is visible when results arrive.
        drawerLayout.closeDrawer(Gravity.START);
        dataLoader.loadLocations(
                AccountUtils.getUserId(getBaseContext()),
                new LoadCallback(LocationHistoryMapActivity.this, date),
                dates
        );
    }

    /**
     * Needs a selected account and at least one stored day. With no days it shows a toast and
     * opens the drawer. A home and a work latitude of exactly 0.0 are both read as not set, and in
     * that case the places dialog appears before the log list.
     */
    private void handleMenuLogList() {
        trackEvent("Menu", "clicked", "LogList");
        if (hasSelectedAccount()) {
            LocationStore local = new LocationStore(getBaseContext());
            String selectedAccountId = AccountUtils.getUserId(getBaseContext());
            List<DayEntry> dayEntries = local.getDayEntries(selectedAccountId);
            if (dayEntries.isEmpty()) {
                Toast.makeText(getBaseContext(), R.string.load_data_more, Toast.LENGTH_LONG)
                        .show();
                drawerLayout.openDrawer(Gravity.LEFT);
                return;
            }
            // The check uses latitude only. Any non-zero saved latitude for home or work skips the
            // places prompt.
            if (AccountUtils.getSavedLatitude(getBaseContext(), selectedAccountId, "pref_key_places_home") == 0.0f
                    && AccountUtils.getSavedLatitude(getBaseContext(), selectedAccountId,
                    "pref_key_places_work") == 0.0f) {
                showPlacesDialog();
            } else {
                openLogList();
            }
            dayEntries.clear();
        } else {
            showSignInDialog();
        }
    }

    /**
     * Used by logout, relogin, account removal and add-account. markCalendarDates runs while the
     * old user id is still saved, so that account's stored days are found and repainted with the
     * plain white colour before saveUserId blanks the id. The web view gets a plain WebViewClient
     * in place of the one it had.
     */
    private void resetAccountState() {
        retryCount = 0;
        markCalendarDates(new Date(), R.color.caldroid_white);
        clearCookies();
        AccountUtils.saveUserId(getBaseContext(), "");
        drawerLayout.closeDrawers();
        setMenuVisibility(true);
        dataLoader.reset();
        if (map != null) {
            map.clear();
        }
        dataCache.clear();
        removeSelectedMarker();
        graphButton.setVisibility(View.INVISIBLE);
        loginWebView.setWebViewClient(new WebViewClient());
        updateAccountHeader(null, null, null);
        stopLoadingAnimation();
    }

    /**
     * Both share options need a selected account and write into getFilesDir()/tmp under a name of
     * the current time in milliseconds. They then share through FileProvider. The tmp folder is
     * emptied again in onCreate by deleteTempFiles. Every path returns false.
     */
    private boolean handleToolbarItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.as_image: {
                if (hasSelectedAccount()) {
                    // The snapshot arrives asynchronously, so the file is written and shared
                    // inside the callback, as JPEG at quality 90. This needs map to be set
                    // already.
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            Logger.debug("onSnapshotReady");
                            String fileName = System.currentTimeMillis() + ".jpeg";
                            String mimeType = "image/jpeg";
                            File dir = new File(getFilesDir(), "tmp");
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                            File file = null;
                            try {
                                file = new File(dir.getAbsolutePath() + "/" + fileName);
                                FileOutputStream fos = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.flush();
                                fos.close();
                                shareFile(mimeType, file);
                                logEvent("ShareVia", "screenshot");
                            } catch (FileNotFoundException e) {
                                Logger.error(e.getMessage(), e);
                            } catch (IOException e) {
                                Logger.error(e.getMessage(), e);
                            }
                        }
                    });
                } else {
                    showSignInDialog();
                }
            }
            break;
            case R.id.as_kml_file: {
                if (hasSelectedAccount()) {
                    Logger.debug("onKMLFileReady");
                    String fileName = System.currentTimeMillis() + ".kml";
                    String mimeType = "application/vnd.google-earth.kml+xml";
                    File dir = new File(getFilesDir(), "tmp");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File file = null;
                    try {
                        file = new File(dir.getAbsolutePath() + "/" + fileName);
                        FileOutputStream fos = new FileOutputStream(file);
                        // Exports whatever dataCache holds at this moment. After a draw, those are
                        // the thinned lists rather than every stored point.
                        fos.write(KmlWriter.toKml(dataCache).getBytes());
                        fos.flush();
                        fos.close();
                        shareFile(mimeType, file);
                        logEvent("ShareVia", "kml_file");
                    } catch (FileNotFoundException e) {
                        Logger.error(e.getMessage(), e);
                    } catch (IOException e) {
                        Logger.error(e.getMessage(), e);
                    }
                } else {
                    showSignInDialog();
                }
            }
            break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Works in two stages. Stage one runs only with the optimize-points preference on; it removes
     * points from the caller's list in place, so the input list changes, and it needs a non-empty
     * list. Stage two always builds a new list that keeps a point only if it lies at least
     * accuracyStep metres from the last kept point.
     */
    private List<LocationPoint> optimizePoints(List<LocationPoint> list, int accuracyStep) {
        List<LocationPoint> optimizedList = new ArrayList<>();
        float[] distanceResults = new float[1];
        float previousSpeed = 0;
        if (isOptimizePointsEnabled()) {
            long previousTime = 0;
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            Iterator<LocationPoint> iterator = list.iterator();
            // The scale factor converts each metre distance from distanceBetween before the speed
            // test, so the 500 threshold below applies to the converted value.
            double scaleFactor = MapUtils.getScaleFactor(getBaseContext());
            // the first point is the starting reference
            LocationPoint firstPoint = iterator.next();
            long startTime = firstPoint.getTimestamp();
            double currentLatitude = firstPoint.getLatitude();
            double currentLongitude = firstPoint.getLongitude();
            // Each point is measured against a reference: the first point at the start, and later
            // the last point kept. Right after a point is kept, the time gap runs from that point;
            // while points are being dropped, it runs from the last dropped point.
            while (iterator.hasNext()) {
                LocationPoint locationPoint = iterator.next();
                Location.distanceBetween(currentLatitude, currentLongitude,
                        locationPoint.getLatitude(), locationPoint.getLongitude(),
                        distanceResults);
                distanceResults[0] = MapUtils.convertDistance(distanceResults[0], scaleFactor);
                long currentTime = locationPoint.getTimestamp();
                long timeDiff = 0;
                if (previousTime == startTime) {
                    // first record
                    timeDiff = currentTime - startTime;
                } else {
                    timeDiff = currentTime - previousTime;
                }
                // Converted distance divided by the gap in hours. For example, 100 over 600000 ms
                // is 100 / 0.1667 h = 600, which is above 500, so the point is removed. The same
                // 100 over 30 minutes gives 200, and the point is kept.
                float speedInMeters = distanceResults[0] / (timeDiff / 1000.0f / 60.0f / 60.0f);

                // A point is removed if its distance equals the stored previousSpeed value or if
                // its rate is above 500. Otherwise it is kept, becomes the new reference, and
                // previousSpeed goes to -1, a value no distance can equal.
                if (previousSpeed == distanceResults[0]) {
                    previousSpeed = distanceResults[0];
                } else if (speedInMeters > 500) {
                    previousSpeed = distanceResults[0];
                } else {
                    previousSpeed = -1;
                    previousTime = locationPoint.getTimestamp();
                    startTime = previousTime;
                    currentLatitude = locationPoint.getLatitude();
                    currentLongitude = locationPoint.getLongitude();
                    continue;
                }
                previousTime = locationPoint.getTimestamp();
                iterator.remove();
            }
        }

        Logger.info(getClass(), " optimizeList step = " + accuracyStep);

        // The reference starts at latitude 0, longitude 0, so the first point is kept unless it
        // lies within accuracyStep of that spot.
        double currentLatitude = 0;
        double currentLongitude = 0;
        for (LocationPoint locationPoint : list) {
            Location.distanceBetween(currentLatitude, currentLongitude,
                    locationPoint.getLatitude(), locationPoint.getLongitude(),
                    distanceResults);
            // Example with a step of 100: points at 0, 50, 120 and 130 metres along a line. The
            // first is kept, 50 is skipped, 120 is kept and becomes the reference, and 130 is
            // skipped because it is only 10 from 120.
            if (distanceResults[0] >= accuracyStep) {

                optimizedList.add(locationPoint);

                currentLatitude = locationPoint.getLatitude();
                currentLongitude = locationPoint.getLongitude();
            }
        }
        return optimizedList;
    }

    /**
     * Paints today as a blue oval with black text and currentDate with a grey border, then paints
     * every stored day of the selected account with markedEntryColor. That last pass wins where
     * dates overlap. Callers pass the white colour to clear the marks or the grey border drawable
     * to set them.
     */
    private void markCalendarDates(Date currentDate, int markedEntryColor) {
        calendarFragment.setDateBackground(R.drawable.blue_oval_bg, new Date());
        calendarFragment.setDateTextColor(R.color.caldroid_black, new Date());
        calendarFragment.setDateBackground(R.drawable.grey_border_bg, currentDate);

        if (hasSelectedAccount()) {
            LocationStore local = new LocationStore(getBaseContext());
            List<DayEntry> dayEntries = local
                    .getDayEntries(AccountUtils.getUserId(getBaseContext()));
            for (DayEntry dayEntry : dayEntries) {
                calendarFragment.setDateBackground(markedEntryColor, new Date(dayEntry
                        .getDate()));
            }
        }
        calendarFragment.refresh();
    }

    /**
     * Always slides the graph by its own height plus the ad height, which through
     * showGraphButtonListener restores the zoom-to-fit button and stops playback. Marker taps, map
     * taps, dialogs and onStop all go through here, so each of them also resets the graph and
     * button.
     */
    private void removeSelectedMarker() {
        positionGraphButton(graphLayout.getHeight() + getAdHeight());
        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    private void clearAccountCookies(String accountId) {
        AccountUtils.saveString(getBaseContext(), accountId, "");
    }

    final void logEvent(String category, String action) {
        trackEvent(category, action, "");
    }

    final void trackEvent(String category, String action, String label) {
        tracker.trackEvent(category, action, label);
    }

    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
        startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Asks for the map only while none has arrived. onResume calls this again, so the map is
     * requested again until onMapReady has run.
     */
    private void initMapFragment() {
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Builds a new CalendarFragment on every show, falling back to the saved date when
     * selectedDate is null. The tag is the class simple name, which isCalendarShown looks up.
     * initDaySpinner resets numberOfDays to 1, while the range already on screen stays until the
     * next load.
     */
    private void showCalendar() {
        if (isFinishing()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        initCalendar(selectedDate == null ? new Date(AccountUtils.getSavedDate(getBaseContext())) : selectedDate);
        ft.replace(R.id.calendar, calendarFragment, CalendarFragment.class
                .getSimpleName());
        ft.commit();
        calendarSpinner.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        initDaySpinner();
    }

    /**
     * dataCache is set to the same array object, so the thinning that drawPolylines does on
     * dataList also lands in the cache. The title shows the requested date for empty or one-day
     * results, and oldest~newest for ranges, because LongSparseArray keeps its keys in ascending
     * order.
     */
    final void onDataLoaded(Date date, LongSparseArray<List<LocationPoint>> dataList) {
        dataCache = dataList;
        Logger.info(getClass(), " onDataLoad() " + dataList.size());
        String dateText = null;
        long fromDate = 0;
        long toDate = 0;

        // While the loader still reports LOADING, the progress dialog stays up.
        if (!isDataLoading()) {
            hideProgress();
        }
        DateFormat dateTimeFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());
        if (dataList.size() == 0) {
            dateText = dateTimeFormat.format(date);
            calendarFragment.clearDates();
            calendarFragment.refresh();
        } else if (dataList.size() > 1) {
            fromDate = dataList.keyAt(0);
            toDate = dataList.keyAt(dataList.size() - 1);
            progressView.setVisibility(View.GONE);
            progressView.setEnabled(false);
            progressView.setAlpha(0f);
            dateText = DateFormatter.formatDate(getBaseContext(),
                    fromDate) + "~" + DateFormatter.formatDate(getBaseContext(), toDate);
        } else if (dataList.size() != 0) {
            fromDate = dataList.keyAt(0);
            toDate = dataList.keyAt(0);
            progressView.setVisibility(View.VISIBLE);
            progressView.setEnabled(true);
            progressView.setAlpha(1f);
            dateText = dateTimeFormat.format(date);
        }
        getSupportActionBar().setTitle(dateText);
        // Without a map the title is updated but nothing is drawn. The data stays in dataCache,
        // which onResume passes back here when it is not empty.
        if (map == null) {
            return;
        }
        if (dataList.size() == 0) {
            // The no-data toast is skipped while a snackbar is visible, so it does not pile onto a
            // retry or relogin message.
            if (snackbar == null || !snackbar.isShown()) {
                Toast.makeText(this, R.string.no_data_for_this_date,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            map.clear();
            // The calendar range is limited to the loaded days, and each loaded day gets a grey
            // border.
            calendarFragment.setDateRange(new Date(fromDate), new Date(toDate));
            for (int i = 0; i < dataList.size(); i++) {
                calendarFragment.setDateBackground(R.drawable.grey_border_bg, new Date(dataList.keyAt(i)));
            }

            long timeMillis = System.currentTimeMillis();
            Logger.debug("drawPolylines start");
            drawPolylines(dataList);
            timeMillis = System.currentTimeMillis() - timeMillis;
            Logger.debug("drawPolylines finish " + timeMillis);

            setMarkerClickListener();
            findViewById(R.id.graph_btn).setVisibility(View.VISIBLE);

            // The previously shown date gets its grey border back, today's styling is reapplied
            // over it, and lastDate moves to the date just shown.
            calendarFragment.setDateBackground(R.drawable.grey_border_bg, lastDate);
            calendarFragment.setDateBackground(R.drawable.blue_oval_bg, new Date());
            calendarFragment.setDateTextColor(R.color.caldroid_white, new Date());
            calendarFragment.refresh();
            lastDate = date;
        }
    }

    /**
     * Returns without showing anything while the progress dialog or an earlier sign-in dialog is
     * still showing, so onResume and repeated actions cannot stack dialogs. Choosing login hides
     * the toolbar before the sign-in web view opens.
     */
    final void showSignInDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        if (signInDialog != null && signInDialog.isShowing()) {
            return;
        }
        logEvent("Dialog", "sign_in");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sign_in_required).setMessage(R.string.sign_in_detailed_info)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        toolbar.setVisibility(View.INVISIBLE);
                        LocationHistoryMapActivity.this.startLogin();
                        trackEvent("Dialog", "sign_in", "login_clicked");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                trackEvent("Dialog", "sign_in", "cancel_clicked");
            }
        });
        signInDialog = builder.create();
        signInDialog.show();
    }

    /**
     * Items go into the users group, which is visible only after setMenuVisibility(false).
     */
    private MenuItem addDrawerMenuItem(String menuTitle, int menuIcon,
                                       MenuItem.OnMenuItemClickListener clickListener) {
        MenuItem addAccountMenuItem = navigationView.getMenu()
                .add(R.id.users, Menu.NONE, Menu.NONE, menuTitle);
        addAccountMenuItem.setIcon(ContextCompat.getDrawable(this, menuIcon));
        addAccountMenuItem.setOnMenuItemClickListener(clickListener);
        return addAccountMenuItem;
    }

    /**
     * Saving builds a new Account with the edited name and the old id, photo path and cover path,
     * stores it, then reruns initDrawer to rebuild the header and the account menu.
     */
    final void showEditAccountDialog(AccountStore store, String id) {
        View view = getLayoutInflater().inflate(R.layout.edit_account_layout, null);
        final Account account = store.getAccount(id);
        final EditText editText = (EditText) view
                .findViewById(R.id.edit_name_edit_text);
        editText.setText(account.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.edit_name).setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Account acc =
                                new Account(account.getId(),
                                        editText.getText().toString(), account.getPhotoPath(),
                                        account.getCoverPath());
                        store.updateAccount(acc);
                        initDrawer();
                        dialog.dismiss();
                        trackEvent("MultiUser", "edit_name", "saved");
                        showInterstitialAd();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                trackEvent("MultiUser", "edit_name", "cancel");
            }
        });
        Dialog d = builder.create();
        d.show();
    }

    /**
     * For a range of zero or more, the button returns to translationY 0 while the graph layout
     * moves by range. For a negative range, the button moves to range plus its bottom margin plus
     * half its height. Example: graph height 300 and ad 50 give -350; with a 16 margin and a 112
     * high button, the button goes to -350 + 16 + 56 = -278. Both animations play together.
     */
    private void positionGraphButton(int range) {
        Logger.debug("position graph layout Y" + graphLayout.getY() + " " + range);

        // This local view is the same graph_btn view as the field, fetched here as an ImageView.
        ImageView graphButton = (ImageView) findViewById(R.id.graph_btn);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) graphButton
                .getLayoutParams();
        float pos = 0;
        Animator.AnimatorListener listener = showGraphButtonListener;

        if (range < 0) {
            int zoomElementsHeight = layoutParams.bottomMargin;
            pos = range + zoomElementsHeight + (graphButton.getHeight() / 2);
            listener = hideGraphButtonListener;
        }

        ObjectAnimator imageViewAnimation = ObjectAnimator.ofFloat(graphButton, "translationY",
                pos);
        AnimatorSet zoomButtonsSet = new AnimatorSet();
        zoomButtonsSet.play(imageViewAnimation);
        // The listener is attached to the button's animator, so the icon and click handler change
        // with the button's slide.
        imageViewAnimation.addListener(listener);

        ObjectAnimator animation = ObjectAnimator.ofFloat(graphLayout, "translationY",
                range);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(zoomButtonsSet, animation);
        animatorSet.start();
    }

    /**
     * Does nothing until an interstitial has loaded. A shown ad is used up, so the next one loads.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            AdAnalytics.INSTANCE.onInterstitialShow();
            interstitialAd.show(this);
            interstitialAd = null;
            loadInterstitialAd();
        }
    }

    /**
     * On Lollipop and later, cookie removal runs asynchronously and its result callback is
     * ignored. Older versions use the synchronous call.
     */
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {

                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Settings opens the Places section through its intent action. Not now opens the log list
     * anyway, so this dialog never blocks the list.
     */
    private void showPlacesDialog() {
        logEvent("LocationSettingDialog", "show ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.places)
                .setMessage(R.string.places_summ_description)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                        intent.setAction("com.dalrotra.locationhistory.settings.Places");
                        startActivity(intent);
                        removeSelectedMarker();
                        dialog.dismiss();
                        trackEvent("LocationSettingDialog", "clicked", "settings");
                    }
                }).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openLogList();
                removeSelectedMarker();
                dialog.dismiss();
                trackEvent("LocationSettingDialog", "clicked", "not_now");
            }
        });
        AlertDialog locationEnableDialog = builder.create();
        locationEnableDialog.show();
    }

    /**
     * Removes the account record and its stored locations, then resets the loader so nothing
     * cached for the account remains.
     */
    private void removeAccountData(String accountId) {
        AccountStore local = new AccountStore(getBaseContext());
        local.removeAccount(accountId);
        new LocationDeleter(getBaseContext()).deleteLocations(0, accountId);
        dataLoader.reset();
    }

    /**
     * On logout the id is read before resetAccountState blanks it, so the cookie stored under it
     * can still be cleared. Unlike removal, the account entry and its stored locations remain.
     */
    final void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout_dialog)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        trackEvent("Dialog", "logout", "ok_clicked");
                        String selectedAccount = AccountUtils.getUserId(getBaseContext());
                        LocationHistoryMapActivity.this.resetAccountState();
                        LocationHistoryMapActivity.this.clearAccountCookies(selectedAccount);
                        LocationHistoryMapActivity.this.setupAccountSwitcher();
                        LocationHistoryMapActivity.this.showInterstitialAd();
                        LocationHistoryMapActivity.this.showChooseUserText();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                trackEvent("Dialog", "logout", "cancel_clicked");
                dialog.dismiss();
            }
        });
        Dialog d = builder.create();
        d.show();
    }

    /**
     * Used on account switch, before the new user id is saved. markCalendarDates therefore still
     * sees the old account and paints its days white, and the day count goes back to 1.
     */
    private void resetMap() {
        if (map != null) {
            map.clear();
        }
        dataCache.clear();
        numberOfDays = 1;
        removeSelectedMarker();
        hideCalendar();
        graphButton.setVisibility(View.INVISIBLE);
        markCalendarDates(selectedDate, R.color.caldroid_white);
    }

    private void showLocationSettingsDialog() {
        logEvent("LocationDialog", "show_dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.check_location_settings)
                .setMessage(R.string.check_location_settings_info)
                .setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        trackEvent("Dialog", "location_settings_dialog", "open");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                trackEvent("Dialog", "location_settings_dialog", "cancel");
            }
        });
        AlertDialog locationEnableDialog = builder.create();
        locationEnableDialog.show();
    }

    /**
     * Deletes each file directly inside getFilesDir()/tmp, then the folder itself.
     */
    private void deleteTempFiles() {
        File tmp = new File(getFilesDir() + "/tmp");
        if (tmp.exists() && tmp.isDirectory()) {
            String[] children = tmp.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(tmp, children[i]).delete();
                }
            }
            tmp.delete();
        }

    }

    /**
     * A blurred avatar becomes the header background; otherwise the default cover is used. With no
     * account, the image is a placeholder profile icon when signed in and empty when not. The last
     * check puts the profile icon back whenever someone is signed in and no avatar came, even if
     * an account was given.
     */
    private void updateAccountHeader(Account account, Bitmap avatar, Bitmap bluredAvatar) {
        RelativeLayout relativeLayout = (RelativeLayout) headerView
                .findViewById(R.id.user_content);

        if (bluredAvatar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                relativeLayout.setBackground(new BitmapDrawable(bluredAvatar));
            } else {
                relativeLayout.setBackgroundDrawable(new BitmapDrawable(bluredAvatar));
            }
        } else {
            relativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_info_cover_6));
        }
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.user_img);
        TextView textView = (TextView) relativeLayout.findViewById(R.id.user_name);
        String name = "";
        if (account != null) {
            imageView.setImageBitmap(avatar);
            name = account.getName();
        } else {
            if (hasSelectedAccount()) {
                imageView.setImageResource(R.drawable.profile);
            } else {
                imageView.setImageBitmap(null);
            }
        }
        textView.setText(name);
        if (hasSelectedAccount() && avatar == null) {
            // show default profile icon
            imageView.setImageBitmap(BitmapFactory
                    .decodeResource(getResources(), R.drawable.profile));
        }
    }

    /**
     * Before Jelly Bean MR2 the old clearView is used. Later versions load a blank page instead.
     */
    private void clearWebView(CustomWebView view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //noinspection deprecation
            view.clearView();
        } else {
            view.loadUrl("about:blank");
        }
    }

    /**
     * Stays until acted on. The action clears state and the account's cookie, then saves the same
     * id back, so getCurrentAccountId reuses it during sign-in instead of creating a new UUID.
     */
    private void showReloginSnackbar() {
        snackbar = Snackbar
                .make(findViewById(R.id.content_frame), R.string.expired_session_msg,
                        Snackbar.LENGTH_INDEFINITE);
        trackEvent("Snackbar", "relogin", "show");
        snackbar.setAction(R.string.login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedAccountId = AccountUtils.getUserId(getBaseContext());
                resetAccountState();
                clearAccountCookies(selectedAccountId);
                AccountUtils.saveUserId(getBaseContext(), selectedAccountId);
                LocationHistoryMapActivity.this.setupAccountSwitcher();
                LocationHistoryMapActivity.this.startLogin();
                trackEvent("Snackbar", "relogin", "clicked");
            }
        });
        snackbar.show();
    }

    private void openSettings() {
        Intent intent = new Intent(LocationHistoryMapActivity.this, SettingsActivity.class);
        intent.setAction("com.dalrotra.locationhistory.settings.General");
        startActivity(intent);
        drawerLayout.closeDrawer(Gravity.LEFT);
        trackEvent("Menu", "clicked", "Settings");
        removeSelectedMarker();
    }

    /**
     * Same order as logout: read the id, reset, clear the stored cookie. Here removeAccountData
     * then deletes the account and its locations before the switcher is rebuilt.
     */
    final void showRemoveAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.remove_account_dialog)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        trackEvent("Dialog", "remove_account", "ok_clicked");
                        String selectedAccount = AccountUtils.getUserId(getBaseContext());
                        LocationHistoryMapActivity.this.resetAccountState();
                        LocationHistoryMapActivity.this.clearAccountCookies(selectedAccount);
                        LocationHistoryMapActivity.this.removeAccountData(selectedAccount);
                        LocationHistoryMapActivity.this.setupAccountSwitcher();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                trackEvent("Dialog", "remove_account", "cancel_clicked");
                dialog.dismiss();
            }
        });
        Dialog d = builder.create();
        d.show();
    }

    final void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * The first failure offers Retry, and a tap reloads and raises retryCount to 1. If that retry
     * fails too, the relogin snackbar appears instead and the count goes back to 0.
     */
    final void showRetrySnackbar(String message) {
        Logger.trace("showSnackBarRetry() ");
        if (retryCount >= 1) {
            showReloginSnackbar();
            retryCount = 0;
        } else {
            trackEvent("Snackbar", "retry", "show");
            snackbar = Snackbar
                    .make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadDataForDate(selectedDate);
                    retryCount++;
                    trackEvent("Snackbar", "retry", "clicked");
                }
            });
            snackbar.show();
        }
    }

    /**
     * Needs progressDialog to exist; showProgress creates it the first time it runs.
     */
    final void hideProgress() {
        if (isFinishing()) {
            return;
        }
        progressDialog.dismiss();
        stopLoadingAnimation();
    }

    /**
     * The drawer is locked closed while the sign-in page is up. On success, getCurrentAccountId
     * reuses the saved id or makes a new UUID. The avatar loader then loads or creates the
     * account, and its callback saves the sign-in cookie and id, rebuilds drawer and header, and
     * marks the calendar. It then loads data, or asks for location settings if location is off.
     */
    private void startLogin() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final CustomWebView webView = loginWebView;
        webView.setVisibility(View.VISIBLE);
        webView.startLogin();
        webView.setOnAuthCodeLoadListener(new CustomWebView.AuthCodeListener() {
            @Override
            public void onAuthCodeLoaded() {
                AdAnalytics.INSTANCE.onLoginLoaded();
                trackEvent("Login", "show_webview", "load_successful");
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                toolbar.setVisibility(View.VISIBLE);
                String accountId = getCurrentAccountId();
                dataLoader.getAvatarLoader().loadOrCreateUser(accountId, new AvatarLoader.AvatarCallback() {
                    @Override
                    public void onImageLoaded(Account account, Bitmap avatar, Bitmap bluredAvatar) {
                        AccountUtils.saveString(getBaseContext(), account.getId(),
                                CookieManager.getInstance().getCookie("https://accounts.google.com/"));
                        AccountUtils.saveUserId(getBaseContext(), account.getId());
                        setupAccountSwitcher();
                        updateAccountHeader(account, avatar, bluredAvatar);
                        markCalendarDates(selectedDate, R.drawable.grey_border_bg);
                        if (isLocationEnabled()) {
                            loadDataForDate(selectedDate);
                        } else {
                            showLocationSettingsDialog();
                        }
                    }
                });
                // The listener is removed after the first success, so later page loads in the web
                // view do not sign in again.
                webView.setOnAuthCodeLoadListener(null);
            }

            @Override
            public void onAuthCodeError(int code) {
                AdAnalytics.INSTANCE.onLoginFailed();
                // Only host-lookup and timeout errors blank the page and bring the toolbar back.
                // Other codes just unlock the drawer and leave the web view on screen.
                if (code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_TIMEOUT) {
                    Toast.makeText(getBaseContext(), getString(R.string.network_error),
                            Toast.LENGTH_SHORT)
                            .show();
                    clearWebView(webView);
                    toolbar.setVisibility(View.VISIBLE);
                }
                trackEvent("Login", "show_webview", "load_error");
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * The polyline style is set before the empty check, but an empty set returns before anything
     * is drawn or the graph layout changes.
     */
    private void drawPolylines(LongSparseArray<List<LocationPoint>> dataSet) {
        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.color(getResources().getColor(R.color.polylines_color));
        final int polyLineWidth = getResources().getInteger(R.integer.polylines_width);
        polyOptions.width(polyLineWidth);
        polyOptions.geodesic(true);

        if (dataSet.size() == 0) {
            return;
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // One MarkerOptions is reused. Each addMarker call takes the position and title set just
        // before it.
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.point));

        long timeMillis = System.currentTimeMillis();
        Logger.debug("drawPolylines :: draw lines and marker start");
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // points and allPoints are parallel: index i in both is the same point, ordered by day key
        // and then by each list's order. The seek callbacks rely on this.
        final List<LatLng> points = new ArrayList<>();
        int optimizeValue;
        // Multi-day loads thin with a fixed step: 300 metres for 14 or more days, otherwise 100.
        // The spinner offers 1 to 7 and 14, so only the 14-day choice gets 300. A single day uses
        // the accuracy-step preference, default 5.
        if (dataSet.size() > 1) {
            optimizeValue = dataSet.size() >= 14 ? 300 : 100;
        } else {
            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            optimizeValue = defaultSharedPreferences.getInt("pref_key_accuracy_step", 5);
        }

        final List<LocationPoint> allPoints = new ArrayList<>();
        for (int dateIndex = 0; dateIndex < dataSet.size(); dateIndex++) {
            List<LocationPoint> currentDateEntryList = dataSet.get(dataSet.keyAt(dateIndex));
            Logger.info(getClass(), " before opt size = " + currentDateEntryList.size());
            currentDateEntryList = optimizePoints(currentDateEntryList, optimizeValue);
            Logger.info(getClass(), " after opt size = " + currentDateEntryList.size());
            // The thinned list replaces the day's list in dataSet, which is the same array as
            // dataCache when called from onDataLoaded.
            dataSet.put(dataSet.keyAt(dateIndex), currentDateEntryList);
            allPoints.addAll(currentDateEntryList);

            for (LocationPoint locationPoint : currentDateEntryList) {
                LatLng latLng = new LatLng(locationPoint.getLatitude(),
                        locationPoint.getLongitude());
                points.add(latLng);
                polyOptions.add(latLng);

                markerOptions.position(latLng);
                boundsBuilder.include(latLng);

                markerOptions.title(dateFormat.format(locationPoint.getTimestamp()));
                map.addMarker(markerOptions);
            }
        }
        map.addPolyline(polyOptions);
        timeMillis = System.currentTimeMillis() - timeMillis;
        Logger.debug("drawPolylines :: draw lines and marker finish " + timeMillis);
        try {
            LatLngBounds bounds = boundsBuilder.build();
            Point size = MapUtils.getScreenSize(getBaseContext());
            // Fits the bounds into the full screen width and half its height with 80 pixels of
            // padding.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x,
                    size.y / 2, 80));
        } catch (IllegalStateException ex) {
            // if addMarker(options) is not called (no locations)
            Logger.error("ERROR", ex);
        }

        timeMillis = System.currentTimeMillis();
        Logger.debug("drawPolylines :: init timeline start");
        // The graph gets the same thinned lists that filled points and allPoints. The seek
        // callbacks use the index they receive as a position in those two lists.
        graphLayout.setDataList(dataSet);
        timeMillis = System.currentTimeMillis() - timeMillis;
        Logger.debug("drawPolylines :: init timeline finish " + timeMillis);
        graphLayout.setOnSeekChangeListener(new CustomGraphLayout.SeekListener() {
            // Starts at the point count, an index no seek within the list produces, so the first
            // move always redraws.
            int lastIndex = allPoints.size();

            @Override
            public void onSeekMove(int index) {
                if (index == -1) {
                    return;
                }
                PolylineOptions options = new PolylineOptions();
                options.color(getResources().getColor(R.color.polylines_color));
                options.width(polyLineWidth);
                options.geodesic(true);

                // Repeated reports of the same index are skipped, avoiding a full clear and
                // redraw.
                if (lastIndex == index) {
                    return;
                }
                lastIndex = index;
                // Clearing removes every marker and line, then the track is redrawn through index.
                // At index 4 that is the first five points, ending in a default marker whose info
                // window shows that point's time.
                map.clear();
                for (int i = 0; i < index + 1; i++) {
                    options.add(points.get(i));
                }
                map.addPolyline(options);

                Logger.debug("onSeekChange() position = " + index);
                selectedMarker = map.addMarker(new MarkerOptions().position(new LatLng(
                        allPoints.get(index).getLatitude(), allPoints.get(index)
                        .getLongitude())));
                selectedMarker.setTitle(dateFormat.format(allPoints.get(index).getTimestamp()));
                selectedMarker.showInfoWindow();
            }

            // Adds point markers for positions 0 through index back onto the map, which onSeekMove
            // had cleared. The seek marker stays until removeSelectedMarker.
            @Override
            public void onSeekEnd(int index) {

                MarkerOptions options = new MarkerOptions();
                options.anchor(0.5f, 0.5f);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.point));
                for (int i = 0; i < index + 1; i++) {
                    options.position(points.get(i));
                    options.title(dateFormat.format(allPoints.get(i).getTimestamp()));
                    map.addMarker(options);
                }
            }
        });
    }

    private void shareFile(String mimeType, File file) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(mimeType);
        // The authority string has to match a FileProvider declared for the app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(this, "com.dalrotra.locationhistory", file);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(i, getString(R.string.share_via)));
    }

    /**
     * Reuses the saved user id. A random UUID is made only when none is saved, as for a new
     * account.
     */
    private String getCurrentAccountId() {
        String accountId = AccountUtils.getUserId(this);
        if (accountId.isEmpty()) {
            accountId = UUID.randomUUID().toString();
        }
        return accountId;
    }

    /**
     * Needs selectedDate to be set. Request code 9999 is what onActivityResult checks before
     * showing its one-time interstitial.
     */
    private void openLogList() {
        Intent i = new Intent(getBaseContext(), TabLogActivity.class);
        Logger.debug("logListBtn was clicked() " + selectedDate);
        i.putExtra("CURRENT_DATE_KEY", selectedDate.getTime());
        startActivityForResult(i, 9999);
    }

    /**
     * Counts the banner height only while the ad view exists and is not GONE. Ads turned off
     * therefore add nothing to the graph slide.
     */
    private int getAdHeight() {
        return adView != null && adView.getVisibility() != View.GONE ? adView.getHeight() : 0;
    }

    private void startLoadingAnimation() {
        Logger.debug("startAnimation() ");
        // Goes from 360 to 0 degrees around the icon centre, so it turns counter-clockwise, once
        // every 2 seconds, without end, until stopLoadingAnimation.
        RotateAnimation anim = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(2 * 1000);
        progressView.startAnimation(anim);
    }

    private void toggleCalendar() {
        if (isCalendarShown()) {
            hideCalendar();
        } else {
            showCalendar();
        }
    }

    /**
     * Cancel, reset and clear together stop the spin and return the icon to its resting angle.
     */
    private void stopLoadingAnimation() {
        if (progressView != null && progressView.getAnimation() != null) {
            progressView.getAnimation().cancel();
            progressView.getAnimation().reset();
            progressView.clearAnimation();
        }
    }

    /**
     * Skips when the activity is finishing or destroyed. commitAllowingStateLoss lets the removal
     * go through even after state was saved, where commit would throw. It also restores the
     * selected date as the title and dismisses any snackbar, so starting a load clears retry
     * messages.
     */
    private void hideCalendar() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(calendarFragment);
        ft.commitAllowingStateLoss();
        calendarSpinner.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        if (selectedDate != null) {
            getSupportActionBar().setTitle(
                    DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(
                            selectedDate.getTime()));
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * All cookies are cleared first, then each ";"-separated part of the stored string is set for
     * the account sign-in address. For "A=1; B=2" that sets "A=1" and " B=2".
     */
    private void restoreCookies(String accountId) {
        String cookie = AccountUtils.loadString(getBaseContext(), accountId);
        CookieManager cookieManager = CookieManager.getInstance();
        clearCookies();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(loginWebView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        String[] cookies = cookie.split(";");
        for (String cookieInfo : cookies) {
            cookieManager.setCookie("https://accounts.google.com/", cookieInfo);
        }
    }

    /**
     * Loads a banner only when ads are not turned off for the account. Otherwise the view is GONE,
     * which also takes it out of getAdHeight.
     */
    private void initAdMob() {
        Logger.debug("initAdMob " + AccountUtils.isAdsDisabled(getBaseContext()));
        adView = (AdView) findViewById(R.id.adView);
        if (!AccountUtils.isAdsDisabled(getBaseContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the main groups, hides the account list and restores the saved icon tint. false
     * shows only the account list, with no tint.
     */
    final void setMenuVisibility(boolean isVisible) {
        navigationView.getMenu().setGroupVisible(R.id.common, isVisible);
        navigationView.getMenu().setGroupVisible(R.id.map, isVisible);
        navigationView.getMenu().setGroupVisible(R.id.support, isVisible);
        navigationView.getMenu().setGroupVisible(R.id.users, !isVisible);
        navigationView.setItemIconTintList(isVisible ? itemIconTint : null);
    }

    /**
     * Each call makes a new fragment opened on the current month. Calendar.MONTH is zero-based, so
     * 1 is added. The week start preference holds an ordinal as text: the SUNDAY ordinal selects
     * Sunday, and any other number selects Monday.
     */
    private void initCalendar(Date date) {
        Logger.info(getClass(), "initCalendar() ");
        calendarFragment = new CalendarFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getBaseContext());
        SettingsActivity.FirstDayOfWeek sunday = SettingsActivity.FirstDayOfWeek.SUNDAY;
        int ordinal = Integer.parseInt(sharedPreferences.getString("calendar_start_day_of_week",
                String.valueOf(sunday.ordinal())));
        args.putInt("startDayOfWeek", ordinal == sunday.ordinal()
                ? CalendarFragment.START_SUNDAY : CalendarFragment.START_MONDAY);
        calendarFragment.setArguments(args);

        // date becomes the repaint target for onDataLoaded and gets the disabled-cell background
        // here.
        lastDate = date;
        calendarFragment.setDateBackground(R.drawable.disable_cell, date);

        if (hasSelectedAccount()) {
            LocationStore local = new LocationStore(getBaseContext());
            List<DayEntry> dayEntries = local
                    .getDayEntries(AccountUtils.getUserId(getBaseContext()));
            for (DayEntry dayEntry : dayEntries) {
                calendarFragment.setDateBackground(R.drawable.grey_border_bg, new Date(dayEntry
                        .getDate()));
            }
        }

        CalendarListener listener = new CalendarListener() {
            @Override
            public void onViewChanged() {
                // When the calendar view changes, the selection moves back to selectedDate.
                if (selectedDate != null) {
                    calendarFragment.selectDate(selectedDate);
                }
            }

            @Override
            public void onSelectDate(Date date, View view) {
                Logger.info(getClass(), "onSelectedDate() ");
                drawerLayout.closeDrawers();
                if (map != null) {
                    map.clear();
                }
                selectedDate = date;
                findViewById(R.id.graph_btn).setVisibility(View.INVISIBLE);
                removeSelectedMarker();
                if (map != null) {
                    map.clear();
                }
                loadDataForDate(selectedDate);
                logEvent("Calendar", "setect_date");
            }

            @Override
            public void onMonthYearChanged(int month, int year) {
                getSupportActionBar().setTitle(
                        DateFormatter.getMonthName(getBaseContext(), month) + " "
                                + year);
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }
        };
        calendarFragment.setDateBackground(R.drawable.blue_oval_bg, new Date());
        calendarFragment.setDateTextColor(R.color.caldroid_white, new Date());
        calendarFragment.setToday(new Date());
        calendarFragment.setCalendarListener(listener);
        // The range comes from selectedDate as it is now, which is still null when initViews runs
        // in onCreate, before onResume assigns it.
        calendarFragment.setDateRange(selectedDate, selectedDate);
    }

    /**
     * One dialog is created and reused. Cancelling it by an outside touch restarts the spin, so
     * the icon still shows that work is going on. With canceledOnBackPressed the back key's
     * release is swallowed. The message is set after show, so a dialog already showing just
     * changes its text.
     */
    private void showProgress(String text, boolean canceledOnTouchOutside, boolean canceledOnBackPressed) {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(LocationHistoryMapActivity.this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    startLoadingAnimation();
                }
            });
        }

        if (canceledOnBackPressed) {
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent
                            .ACTION_UP) {
                        Logger.debug("dialog onBackpressed() ");
                        return true;
                    }
                    return false;
                }
            });
        }

        progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(text);
    }

    /**
     * Needs dataLoader already set, because the avatar of the selected account is loaded from
     * here. onCreate calls it only after dataLoader is assigned.
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(
                R.color.indigo_700));
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                Gravity.START);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, (Toolbar) findViewById(R.id.toolbar),
                R.string.app_name, R.string.app_name);
        // initDrawer can run again after an account edit, so the toggle and listener are rebuilt
        // each time.
        drawerLayout.setDrawerListener(drawerToggle);

        /**
         * Navigation drawer menu item selected listener
         */
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        headerView = navigationView.getHeaderView(0);
        itemIconTint = navigationView.getItemIconTintList();

        // The header avatar and account switcher are set up only when at least one account is
        // stored. If accounts exist but none is selected, the header asks the user to choose.
        if (hasAccounts()) {
            if (hasSelectedAccount()) {
                String accountId = AccountUtils.getUserId(getBaseContext());
                dataLoader.getAvatarLoader().loadImageByEmail(accountId, new AvatarLoader.AvatarCallback() {
                    @Override
                    public void onImageLoaded(Account account, Bitmap avatar, Bitmap bluredAvatar) {
                        updateAccountHeader(account, avatar, bluredAvatar);
                    }
                }, new Handler());
            } else {
                showChooseUserText();
            }
            setupAccountSwitcher();
        }
    }

    private void initAnalytics() {
        LocationHistoryApplication application = (LocationHistoryApplication) getApplication();
        tracker = application.getTracker();
        tracker.trackScreen(LocationHistoryMapActivity.class.getSimpleName());
    }

    /**
     * The button starts invisible as zoom-to-fit. When playback completes, it goes back to a fresh
     * play control.
     */
    private void initGraphLayout() {
        graphLayout = (CustomGraphLayout) findViewById(R.id.customGraphLayout);

        graphButton = ((FloatingActionButton) findViewById(R.id.graph_btn));
        graphButton.setVisibility(View.INVISIBLE);
        graphButton.setOnClickListener(new ZoomToFitClickListener());

        graphLayout.setOnCompleteListener(new CustomGraphLayout.PlaybackCompleteListener() {
            @Override
            public void onComplete() {
                graphButton.setIcon(R.drawable.ic_play_arrow_white_48dp);
                graphButton.setOnClickListener(new PlayPauseClickListener());
            }
        });
    }

    /**
     * A loaded ad is held until showInterstitialAd uses it. A failed load leaves nothing to show,
     * and showInterstitialAd does nothing in that case.
     */
    private void loadInterstitialAd() {
        if (!AccountUtils.isAdsDisabled(getBaseContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.admob_interstitial_unit_id), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    Logger.debug("onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Logger.debug(adError.getMessage());
                    interstitialAd = null;
                }
            });
        }
    }

    /**
     * Each tap cancels any lookup still running, so only the latest marker gets an address.
     * Returning false lets the map do its default handling of the tap, which opens the info window
     * before the address arrives.
     */
    private void setMarkerClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                removeSelectedMarker();
                if (addressLookupTask != null) {
                    addressLookupTask.cancel(true);
                }
                addressLookupTask = new AddressLookupTask(
                        LocationHistoryMapActivity.this.getBaseContext(),
                        marker);
                addressLookupTask.execute(marker.getPosition());
                return false;
            }
        });
    }

    private void initToolbarMenu() {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleToolbarItem(item);
            }
        });
        toolbar.inflateMenu(R.menu.toolbar_menu);
    }

    private void showChooseUserText() {
        RelativeLayout relativeLayout = (RelativeLayout) headerView
                .findViewById(R.id.user_content);
        TextView textView = (TextView) relativeLayout.findViewById(R.id.user_name);
        textView.setText(getString(R.string.choose_user));
    }

    /**
     * Offers 1 to 7 days and 14 days. Setting the adapter puts numberOfDays back to 1.
     */
    private void initDaySpinner() {
        List<String> categories = new ArrayList<>();
        Resources res = super.getBaseContext().getResources();
        for (int i = 1; i <= 7; i++) {
            categories.add(res.getQuantityString(R.plurals.number_of_day_for_select, i, i));
        }
        categories.add(res.getQuantityString(R.plurals.number_of_day_for_select, 14, 14));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_list_item_1, categories);
        calendarSpinner.setAdapter(dataAdapter);
        numberOfDays = 1;
        calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean firstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the callback that the spinner sends for its initial selection, which would
                // otherwise start a load as soon as the calendar opens.
                if (firstSelection) {
                    firstSelection = false;
                    return;
                }
                // The day count is read from the first characters of the label: one digit for
                // positions 0 to 6 and two for position 7. Position 7 gives "14", so this needs
                // each label to start with its number.
                int subStringLength = 1;
                if (i > 6) {
                    subStringLength = 2;
                }
                numberOfDays = Integer.parseInt(adapterView.getItemAtPosition(i).toString().substring(0, subStringLength));
                if (map != null) {
                    map.clear();
                }
                findViewById(R.id.graph_btn).setVisibility(View.INVISIBLE);
                removeSelectedMarker();
                loadDataForDate(selectedDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        calendarSpinner = (Spinner) findViewById(R.id.calendar_spinner);
        setSupportActionBar(toolbar);

        progressView = (ImageView) findViewById(R.id.toolbar_progress_view);
        // When signed in, idle and online, a tap deletes the stored locations for the selected
        // day's key and loads that day again. Without a selected account it asks for sign-in.
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("ProgressView", "clicked");
                if (hasSelectedAccount()) {
                    if (!isDataLoading()) {
                        if (isNetworkAvailable()) {
                            removeSelectedMarker();

                            LocationDeleter deleter = new LocationDeleter(getApplicationContext());
                            deleter.deleteLocations(DateFormatter.formatDateKey(selectedDate),
                                    AccountUtils.getUserId(getBaseContext()));

                            if (map != null) {
                                map.clear();
                            }
                            loadDataForDate(selectedDate);

                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.network_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    showSignInDialog();
                }
            }
        });
        FrameLayout rootView = (FrameLayout) findViewById(R.id.calendar_root_view);
        // Any touch on the calendar's root view hides the calendar. Returning false lets the touch
        // continue to the views below.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideCalendar();
                return false;
            }
        });
        ImageView calendarButton = (ImageView) findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCalendar();
            }
        });

        initCalendar(new Date(AccountUtils.getSavedDate(getBaseContext())));
        initToolbarMenu();
    }

    /**
     * The header tap flips between the main menu and the account list. An odd mode shows the
     * accounts and an even one the main menu. Each call installs a new listener starting at 1, so
     * the first tap after a rebuild shows the accounts. The menu ends on the main groups.
     */
    private void setupAccountSwitcher() {
        RelativeLayout relativeLayout = (RelativeLayout) headerView.findViewById(R.id.user_content);
        final ImageView modeButton = (ImageView) relativeLayout.findViewById(R.id.user_change_mode_btn);
        modeButton.setVisibility(View.VISIBLE);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            int mode = 1;

            @Override
            public void onClick(View view) {
                if (mode % 2 == 0) {
                    setMenuVisibility(true);
                    modeButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                    --mode;
                } else {
                    setMenuVisibility(false);
                    modeButton.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_arrow_drop_up_white_24dp));
                    ++mode;
                }
            }
        });
        populateAccountMenu();
        setMenuVisibility(true);
    }

    /**
     * The whole drawer menu is cleared and inflated again, then one item per stored account is
     * added, with the selected one checked. selectedAccountId is captured when the menu is built,
     * so a later tap compares against the account selected at that moment.
     */
    private void populateAccountMenu() {
        final String selectedAccountId = AccountUtils.getUserId(getBaseContext());
        AccountStore accountStore = new AccountStore(getBaseContext());
        List<Account> accountList = accountStore.getAccounts();
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        for (int accountNumber = 0; accountNumber < accountList.size(); accountNumber++) {
            final Account account = accountList.get(accountNumber);
            MenuItem menuItem = addDrawerMenuItem(account.getName(),
                    R.drawable.profile, new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            final String accountId = account.getId();
                            closeDrawer();
                            if (accountId.equals(selectedAccountId)) {
                                // do nothing
                                return true;
                            }
                            retryCount = 0;
                            logEvent("MultiUser", "switch");
                            // The switch interstitial is shown at most once per activity instance,
                            // and only from the second switch on.
                            if (!interstitialShown && switchCount > 0) {
                                interstitialShown = true;
                                showInterstitialAd();
                            }
                            ++switchCount;
                            // resetMap runs before the new id is saved, so it unmarks the old
                            // account's days. The cookies of the new account are then restored
                            // before its avatar loads, and its data loads in the avatar callback.
                            resetMap();
                            AccountUtils
                                    .saveUserId(getBaseContext(), accountId);
                            LocationHistoryMapActivity.this.restoreCookies(accountId);

                            dataLoader.getAvatarLoader().loadImageByEmail(accountId, new AvatarLoader.AvatarCallback() {
                                @Override
                                public void onImageLoaded(Account account, Bitmap avatar,
                                                           Bitmap bluredAvatar) {
                                    setupAccountSwitcher();
                                    updateAccountHeader(account, avatar, bluredAvatar);
                                    markCalendarDates(selectedDate, R.drawable.grey_border_bg);
                                    if (isLocationEnabled()) {
                                        loadDataForDate(selectedDate);
                                    } else {
                                        showLocationSettingsDialog();
                                    }
                                }
                            }, new Handler());
                            return true;
                        }
                    });
            if (account.getId().equals(selectedAccountId)) {
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
            }
        }
        addDrawerMenuItem(getString(R.string.add_account), R.drawable.ic_add_grey600_24dp,
                new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        logEvent("MultiUser", "add_account");
                        toolbar.setVisibility(View.INVISIBLE);
                        setMenuVisibility(true);
                        resetAccountState();
                        startLogin();
                        return true;
                    }
                });

        // Manage account appears only while an account is selected.
        if (hasSelectedAccount()) {
            addDrawerMenuItem(getString(R.string.manage_account),
                    R.drawable.ic_settings_grey600_24dp, new ManageAccountMenuListener(this,
                            accountStore, selectedAccountId));
        }

        // Child list views that use a header adapter get a data-changed notice, so the rebuilt
        // items appear.
        int count = navigationView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = navigationView.getChildAt(i);
            if (child != null && child instanceof ListView) {
                final ListView menuView = ((ListView) child);
                final HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView
                        .getAdapter();
                final BaseAdapter wrapped = ((BaseAdapter) adapter
                        .getWrappedAdapter());
                wrapped.notifyDataSetChanged();
            }
        }
    }

    private void initWebView() {
        loginWebView = (CustomWebView) findViewById(R.id.webview_login);
    }

    private boolean isCalendarShown() {
        return getSupportFragmentManager().findFragmentByTag(CalendarFragment.class
                .getSimpleName()) != null;
    }

    /**
     * Counts a network that is connected or still connecting as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting();

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_settings:
                openSettings();
                break;
            case R.id.nav_rate: {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                drawerLayout.closeDrawer(Gravity.START);
                trackEvent("Menu", "clicked", "Rate");
            }
            break;
            case R.id.nav_feedback:
                sendFeedbackEmail();
                break;
            // Both map-type items save their setting, then flip their checked state. Terrain
            // switches between terrain and normal; satellite switches between hybrid and normal.
            // Both need map to be set.
            case R.id.nav_terrain: {
                AccountUtils.saveMapSettings(getBaseContext(), GoogleMap.MAP_TYPE_TERRAIN, R.id.terrain);
                item.setChecked(!item.isChecked());
                map.setMapType(item.isChecked() ? GoogleMap.MAP_TYPE_TERRAIN
                        : GoogleMap.MAP_TYPE_NORMAL);
            }
            break;
            case R.id.nav_satellite: {
                AccountUtils.saveMapSettings(getBaseContext(), GoogleMap.MAP_TYPE_SATELLITE, R.id.satellite);
                item.setChecked(!item.isChecked());
                map.setMapType(item.isChecked() ? GoogleMap.MAP_TYPE_HYBRID
                        : GoogleMap.MAP_TYPE_NORMAL);
            }
            break;
            case R.id.nav_loglist:
                handleMenuLogList();
                break;
            case R.id.nav_calendar:
                showCalendar();
                break;
        }

        // Every choice closes the drawer and counts as handled.
        closeDrawer();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(getClass(), "onActivityResult() ");
        // Only the first return from the log list in this activity instance shows an interstitial.
        if (requestCode == 9999 && !resultAdShown) {
            resultAdShown = true;
            showInterstitialAd();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then the calendar, then cancels a sign-in in progress.
        // Only after those does it leave the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
            return;
        }
        if (isCalendarShown()) {
            hideCalendar();
            return;
        }
        if (loginWebView.getVisibility() == View.VISIBLE) {
            CustomWebView webView = (CustomWebView) findViewById(R.id.webview_login);
            webView.setVisibility(View.GONE);
            clearWebView(webView);
            // Cancelling sign-in removes every cookie and unlocks the drawer. The switcher is
            // rebuilt only if accounts exist.
            CookieManager.getInstance().removeAllCookie();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toolbar.setVisibility(View.VISIBLE);
            if (hasAccounts()) {
                setupAccountSwitcher();
            }
            return;
        }

        if (addressLookupTask != null) {
            addressLookupTask.cancel(true);
        }

        // On leaving, the loader is reset, today's date key is saved and the range id is set to 0,
        // so the next launch starts on today.
        dataLoader.reset();
        AccountUtils.saveDate(this, DateFormatter.formatDateKey(new Date(System.currentTimeMillis())));
        AccountUtils.saveRangeId(getBaseContext(), 0);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAnalytics();
        // The analytics tracker is set before the layout. The drawer is set after dataLoader,
        // because initDrawer loads avatars through it.
        setContentView(R.layout.activity_location_history_map);
        initMapFragment();
        initViews();

        // The activity uses the loader held by the application object, so a load already running
        // keeps going across activity instances.
        LocationHistoryApplication app = (LocationHistoryApplication) getApplication();
        dataLoader = app.getDataLoader();
        initDrawer();
        new ActivityHelper(this).init();
        initAdMob();
        Logger.debug("onCreate() " + AccountUtils.isAdsDisabled(getBaseContext()));
        initGraphLayout();
        // Share files from the last session are deleted on creation.
        deleteTempFiles();
        initWebView();
        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // The submenu item whose id matches the saved selection is shown as checked.
        int checkedItem = AccountUtils.getMenuItemClicked(getBaseContext());
        for (int i = 0; i < menu.size(); i++) {
            SubMenu subMenu = menu.getItem(i).getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    if (subMenuItem.getItemId() == checkedItem) {
                        subMenuItem.setChecked(true);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (graphLayout != null) {
            graphLayout.setOnCompleteListener(null);
        }
        dataCache.clear();
        super.onDestroy();
        Logger.debug(" onDestroy() ");
    }

    /**
     * Consumes the hardware menu key so it opens nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_MENU) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Tapping the map removes the seek marker, which also slides the graph, and closes the
        // calendar.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                removeSelectedMarker();
                hideCalendar();
            }
        });
        // Installs the adapter that shows each marker's time, address and coordinates.
        map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleToolbarItem(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        // With a map and a finishing activity, this returns before saving anything, so the date
        // and range that onBackPressed stored stay in place. Otherwise the shown date and the day
        // count are saved for onResume.
        if (map != null) {
            if (isFinishing()) {
                return;
            }
            Date date = selectedDate == null ? new Date(AccountUtils.getSavedDate(this)) : selectedDate;
            AccountUtils.saveDate(this, date.getTime());
        }
        AccountUtils.saveRangeId(getBaseContext(), numberOfDays);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        Logger.info(getClass(), "onResume() ");
        super.onResume();
        if (adView != null) {
            if (AccountUtils.isAdsDisabled(this)) {
                adView.setVisibility(View.GONE);
            } else {
                adView.resume();
            }
        }

        initMapFragment();

        // selectedDate is always reloaded from the saved date, which onPause wrote.
        selectedDate = new Date(AccountUtils.getSavedDate(this));
        getSupportActionBar().setTitle(
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(
                        selectedDate.getTime()));
        // When signed in, cached data is redrawn without a network load; that run through
        // drawPolylines thins the cached lists again. Otherwise a sign-in dialog appears unless
        // the sign-in page or the drawer is already open.
        if (hasSelectedAccount()) {
            if (isDataLoading()) {
                startLoadingAnimation();
            }
            if (dataCache.size() == 0) {
                loadDataForDate(selectedDate);
            } else {
                onDataLoaded(selectedDate, dataCache);
            }
        } else {
            if (loginWebView.getVisibility() == View.VISIBLE || drawerLayout.isDrawerOpen
                    (Gravity.START)) {
                // skip showSignInDialog()
            } else {
                showSignInDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Stopping removes the seek marker, which also slides the graph back.
        removeSelectedMarker();
        super.onStop();
    }

    /**
     * clickCount switches between 0 and 1 on each tap, starting and stopping playback. Every
     * install creates a new instance, so it always starts on play.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        int clickCount;

        @Override
        public void onClick(View view) {
            if (clickCount == 0) {
                ((FloatingActionButton) view).setIcon(R.drawable.ic_stop_white_48dp);
                graphLayout.startPlayback();
                ++clickCount;
            } else {
                ((FloatingActionButton) view).setIcon(R.drawable.ic_play_arrow_white_48dp);
                graphLayout.stopPlayback();
                --clickCount;
            }
        }
    }

    /**
     * Fits the camera to every cached point, and does so only when there is at least one, since
     * building empty bounds throws. The graph then always slides by a negative range, so
     * hideGraphButtonListener turns the button into the play control.
     */
    class ZoomToFitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            hideCalendar();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boolean points = false;
            for (int dateIndex = 0; dateIndex < dataCache.size(); dateIndex++) {
                List<LocationPoint> currentDateEntryList = dataCache
                        .get(dataCache.keyAt(dateIndex));
                for (LocationPoint locationPoint : currentDateEntryList) {
                    LatLng latLng = new LatLng(locationPoint.getLatitude(),
                            locationPoint.getLongitude());
                    boundsBuilder.include(latLng);
                    points = true;
                }
            }
            if (points) {
                LatLngBounds bounds = boundsBuilder.build();
                Point size = MapUtils.getScreenSize(getBaseContext());
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y / 2, 80));
            }
            positionGraphButton(-graphLayout.getHeight() - getAdHeight());
        }
    }

    class AddressLookupTask extends AsyncTask<LatLng, Void, String> {
        private final Marker lookupMarker;
        private final Context lookupContext;

        AddressLookupTask(Context ctx, Marker marker) {
            this.lookupMarker = marker;
            this.lookupContext = ctx;
        }

        @Override
        protected String doInBackground(LatLng... latLng) {
            LatLng target = latLng[0];
            String address = null;
            Geocoder geocoder = new Geocoder(lookupContext);
            List<Address> foundAddresses = null;
            if (isCancelled()) {
                return "";
            }
            try {
                foundAddresses = geocoder.getFromLocation(target.latitude, target.longitude, 1);
            } catch (IOException e) {
                Logger.error("", e);
            }
            if (isCancelled()) {
                return "";
            }
            if (foundAddresses != null && foundAddresses.size() > 0) {
                Address addr = foundAddresses.get(0);
                StringBuilder sb = new StringBuilder();
                // Uses the first address line when there is one. Otherwise it joins locality and
                // country name, either of which may be null.
                if (addr.getMaxAddressLineIndex() >= 0) {
                    sb.append(addr.getAddressLine(0));
                } else {
                    sb.append(addr.getLocality()).append(", ").append(addr.getCountryName());
                }
                address = sb.toString();
            }
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            lookupMarker.setSnippet(address);
            lookupMarker.showInfoWindow();
        }
    }

    /**
     * One inflated view is reused for every marker. getInfoWindow returns null, so the map draws
     * its default frame around getInfoContents.
     */
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        public MarkerInfoWindowAdapter() {
            this.infoView = LocationHistoryMapActivity.this.getLayoutInflater().inflate(R
                    .layout.custom_window_info_layout, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView timeText = (TextView) infoView
                    .findViewById(R.id.info_window_time);
            timeText.setText(marker.getTitle());

            TextView addressText = (TextView) infoView
                    .findViewById(R.id.info_window_address);
            // The address row shows only when a lookup has stored a non-empty snippet.
            if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                addressText.setText(marker.getSnippet());
                addressText.setVisibility(View.VISIBLE);
            } else {
                addressText.setVisibility(View.GONE);
            }


            TextView latLngText = (TextView) infoView
                    .findViewById(R.id.info_window_latlang);
            LatLng latLng = marker.getPosition();
            if (latLng != null) {
                latLngText.setText(latLng.latitude + " : " + latLng.longitude);
            }
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
