/*
 * Shows a month of location data for the date in the "date_key" argument: distance against the
 * previous month, a pie chart of hours at work, at home and elsewhere, home and work addresses,
 * and a per-day list. DetailLoader reads cached MonthlyLog records on a background thread,
 * rebuilds a missing or not-valid month from LocationPoint data via computeStats and saves it,
 * then fills the views in onPostExecute. Tapping an address opens a map picker whose result
 * reaches onActivityResult, where RefreshLoader recomputes the current month for the chosen place,
 * updates the stored log and redraws the pie chart. The host activity must be a TabLogActivity
 * supplying the stores.
 */
package app.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.dalrotra.locationhistory.R;
import util.AnalyticsTracker;
import util.Logger;
import com.dalrotra.locationhistory.log.PieChartView;
import com.dalrotra.locationhistory.log.TabLogActivity;
import com.dalrotra.locationhistory.main.LocationHistoryApplication;
import app.locationhistory.AccountUtils;
import app.locationhistory.DayEntry;
import app.locationhistory.LocationPoint;
import app.locationhistory.MonthlyLog;
import com.dalrotra.locationhistory.settings.MapsActivity;
import com.dalrotra.locationhistory.settings.SettingsActivity;
import storage.DailyLogStore;
import storage.LocationDeleter;
import storage.LocationStore;
import util.DateFormatter;
import util.MapUtils;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Owns the inflated view and the running DetailLoader; a load starts from setUserVisibleHint or,
 * when deferred, from onCreateView.
 */
public class DetailFragment extends Fragment {
    /**
     * Inflated in onCreateView; the loaders draw into it, and setUserVisibleHint reads it to tell
     * whether the view exists yet.
     */
    private View rootView;
    /**
     * Set when a load is asked for before it can run: no context, no view yet, or a loader already
     * present. It is never cleared here, so every later onCreateView also calls loadData.
     */
    private boolean pendingLoad;
    /**
     * The running DetailLoader; null before the first load and after onDestroy. RefreshLoader
     * tasks are started without being stored here.
     */
    private AsyncTask<String, Void, LoadResult> loader;

    /**
     * Starts a DetailLoader for the argument date and the current account, handing it the host's
     * stores; without a context it only marks the load as pending.
     */
    private void loadData() {
        if (getContext() != null) {
            String accountId = AccountUtils.getUserId(getContext());
            // getArguments must hold "date_key"; any instant inside the wanted month works, since
            // the loader derives the month bounds from it.
            long dateMillis = getArguments().getLong("date_key");
            // getActivity is cast to TabLogActivity, so the fragment only works inside that host.
            // The account id becomes the task's single parameter, read as accountIds[0].
            loader = new DetailLoader(rootView,
                    ((TabLogActivity)getActivity()).getLocationDeleter(),
                    ((TabLogActivity)getActivity()).getDailyLogStore(),
                    ((TabLogActivity)getActivity()).getLocationStore(), this,
                    dateMillis).execute(accountId);
        } else {
            // onCreateView checks this flag and calls loadData again once the view is inflated.
            pendingLoad = true;
        }
    }

    /**
     * Handles the map picker launched from the address views in DetailLoader.onPostExecute:
     * request 1010 comes from the home view and 1011 from the work view. Only RESULT_OK is acted
     * on, and the result intent must carry "address_key" and a LatLng under "latlang_key".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String accountId = AccountUtils.getUserId(this.getActivity());
        if (resultCode == Activity.RESULT_OK) {
            String address = data.getStringExtra("address_key");
            LatLng latlang = data.getParcelableExtra("latlang_key");
            long dateMillis = getArguments().getLong("date_key");
            PlacePair location;
            switch (requestCode) {
                case 1010:
                    // home point location
                    ((TextView) rootView.findViewById(R.id.at_home_view)).setText(address);
                    // The picked place fills home and leaves work at 0,0; RefreshLoader replaces
                    // zero coordinates with those of the stored month log, so only home changes.
                    location = new PlacePair(
                            latlang.latitude, latlang.longitude, 0d, 0d);
                    // The address goes in as the second task parameter, which RefreshLoader writes
                    // as the new home address. The label above is set at once, before the
                    // background work finishes.
                    new RefreshLoader(
                            rootView,
                            ((TabLogActivity) getActivity()).getLocationDeleter(),
                            ((TabLogActivity) getActivity()).getDailyLogStore(),
                            ((TabLogActivity) getActivity()).getLocationStore(),
                            this, dateMillis, location).execute(accountId, address);
                    break;

                case 1011:
                    // work point location
                    ((TextView) rootView.findViewById(R.id.at_work_view)).setText(address);
                    // Mirror of the home case: work is filled and home left at zero, so the stored
                    // home place is kept.
                    location = new PlacePair(
                            0d, 0d, latlang.latitude, latlang.longitude);
                    new RefreshLoader(
                            rootView,
                            ((TabLogActivity) getActivity()).getLocationDeleter(),
                            ((TabLogActivity) getActivity()).getDailyLogStore(),
                            ((TabLogActivity) getActivity()).getLocationStore(),
                            this, dateMillis, location).execute(accountId, address);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.detail_fragment, container, false);
        // A load asked for before the view existed runs now; rootView is assigned first because
        // the loader keeps a reference to it.
        if (pendingLoad) {
            loadData();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption lets doInBackground's isCancelled checks skip computing and
        // saving new logs, and DetailLoader.onPostExecute returns early once cancelled. Clearing
        // the field lets a later visible hint start a fresh load.
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        super.onDestroy();
    }

    /**
     * Loads only when the fragment becomes visible. View present and no loader: load now. View
     * missing: pendingLoad is set so onCreateView loads. View present with an existing loader:
     * only pendingLoad is set, unless that loader was cancelled, in which case the second check
     * starts a new one. super is called after the load decision.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (rootView != null && loader == null) {
                loadData();
            } else {
                pendingLoad = true;
            }
            if (loader != null && loader.isCancelled()) {
                loadData();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Lists one row per DayEntry with a recased short date and the day's distance converted by
     * unitFactor and labelled with unitLabel.
     */
    static class DailySummaryAdapter extends BaseAdapter {
        private final List<DayEntry> items;
        private final Context context;
        private final double unitFactor;
        private final String unitLabel;
        /**
         * The pattern gives the abbreviated day name, a period and a two-digit day of month in the
         * default locale; getView recases the result.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE. dd");

        DailySummaryAdapter(Context context, List<DayEntry> items, double unitFactor, String unitLabel) {
            this.items = items;
            this.context = context;
            this.unitFactor = unitFactor;
            this.unitLabel = unitLabel;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids.
            return i;
        }

        /**
         * Inflates a new row on every call and ignores the recycled view passed in, so
         * updateListHeight and the expand click may pass any view there.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.log_child_view_item, viewGroup, false);
            final DayEntry item = items.get(i);
            TextView tv = view.findViewById(R.id.date_tv);

            // Only the first character is upper-cased and the rest lower-cased, so "MON. 07" and
            // "mon. 07" both become "Mon. 07".
            String n = dateFormat.format(item.getDate());
            tv.setText(n.substring(0, 1).
                    toUpperCase() + n.substring(1).toLowerCase());

            // R.string.map_distance is formatted with the converted distance and then the unit
            // label.
            tv = view.findViewById(R.id.distance_tv_value);
            tv.setText(String.format(context.getResources().getString(
                    R.string.map_distance), MapUtils.convertDistance(item.getDistance(), unitFactor), unitLabel));
            return view;
        }
    }


    /**
     * Background loader for the month view. Each collaborator is held through a SoftReference, so
     * the task holds no strong reference to the fragment, its view or the stores; once one is
     * cleared, doInBackground returns null or onPostExecute returns without drawing. RefreshLoader
     * reuses its fields and computeStats.
     */
    private static class DetailLoader extends AsyncTask<String, Void, LoadResult> {
        protected final SoftReference<View> viewRef;
        protected final SoftReference<LocationDeleter> locationRepoRef;
        protected final SoftReference<DailyLogStore> dailyRepoRef;
        protected final SoftReference<Fragment> fragmentRef;
        protected final SoftReference<LocationStore> dataStoreRef;
        /**
         * Any instant within the month to show; month bounds are recomputed from it in both the
         * background and the UI phase.
         */
        protected final long dateMillis;

        public DetailLoader(View view, LocationDeleter locationDeleter, DailyLogStore dailyStore,
                            LocationStore dataStore, Fragment fragment, long dateMillis) {
            this.viewRef = new SoftReference<>(view);
            this.locationRepoRef = new SoftReference<>(locationDeleter);
            this.dailyRepoRef = new SoftReference<>(dailyStore);
            this.fragmentRef = new SoftReference<>(fragment);
            this.dataStoreRef = new SoftReference<>(dataStore);
            this.dateMillis = dateMillis;
        }

        /**
         * Animates the view's layout height from its current height to height over duration ms,
         * writing each frame's value into the layout params and requesting a layout. The
         * daily-list collapse uses it with a target of 0.
         */
        public static void animateHeight(final View view, int duration, int height) {
            ValueAnimator heightAnim = ValueAnimator.ofInt(view.getHeight(), height);
            heightAnim.setInterpolator(new DecelerateInterpolator());
            heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // get the current animated height value of the view
                    int val = (Integer) animation
                            .getAnimatedValue();

                    // update the layout params of the dropdown view
                    view.getLayoutParams().height = val;

                    // invalidate the layout
                    view.requestLayout();
                }
            });

            heightAnim.setInterpolator(new DecelerateInterpolator());
            // set the time duration for your dropdown animation
            heightAnim.setDuration(duration);
            heightAnim.start();
        }

    /**
     * Prepares the list for an expand by setting its layout height to 0 and making it visible,
     * then animates the height up to the given value on a decelerating curve. The caller computes
     * the target from the rows.
     */
    public static void expandListView(final ListView listView, int duration, int height) {
        listView.measure(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // Starting at 0 keeps the first frame from showing the full list before the animation
        // grows it.
        listView.getLayoutParams().height = 0;
        listView.setVisibility(View.VISIBLE);
        ValueAnimator heightAnim = ValueAnimator.ofInt(0, height);
        heightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // get the current animated height value of the view
                int val = (Integer) animation
                        .getAnimatedValue();

                // update the layout params of the dropdown view
                listView.getLayoutParams().height = val;

                // invalidate the layout
                listView.requestLayout();
            }
        });

        heightAnim.setInterpolator(new DecelerateInterpolator());
        // set the time duration for your dropdown animation
        heightAnim.setDuration(duration);

        heightAnim.start();
    }

    /**
     * Gives the ListView a fixed layout height equal to the summed measured heights of all rows
     * plus the dividers between them, so every row is laid out at once. Example: three rows of 48
     * px with a 2 px divider give 144 + 2 * 2 = 148 px. With no rows the divider term is minus one
     * divider height. Returns unchanged when no adapter is set.
     */
    private void updateListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // The list's current width goes into an UNSPECIFIED spec, so rows are measured without a
        // width limit.
        int vw = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height, totalHeight = 0;
        ViewGroup.LayoutParams params;
        View listItem = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            listItem = adapter.getView(i, listItem, listView);

            if (i == 0) {
                params =
                    new ViewGroup.LayoutParams(vw, ViewGroup.LayoutParams.WRAP_CONTENT);
                listItem.setLayoutParams(params);
            }

            listItem.measure(vw, View.MeasureSpec.UNSPECIFIED);
            height = listItem.getMeasuredHeight();
            totalHeight += height;
        }
        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(par);
    }

        /**
         * Writes "<load_data_for_days with the plural day count> <appendText>" into the view, then
         * colours the trailing appendText teal and underlines it so it reads as a link. The span
         * starts at text length minus appendText length: a 30-character text with a 7-character
         * appendText spans characters 23 to 30.
         */
        private void showDaysHint(Context context, String appendText, int daysCount, TextView detailedMoreView) {
            // The plural form is chosen by daysCount, and the same number is formatted into it.
            String daysForInfo = context.getResources().getQuantityString(R.plurals.number_of_day_for_select, daysCount, daysCount);
            String text = String.format(context.getResources().getString(R.string.load_data_for_days), daysForInfo) + " " + appendText;
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text);
            ForegroundColorSpan linkFgSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.teal));
            ssBuilder.setSpan(linkFgSpan, text.length() - appendText.length(), text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssBuilder.setSpan(new UnderlineSpan(), text.length() - appendText.length(), text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            detailedMoreView.setText(ssBuilder);
        }

        /**
         * Builds current- and previous-month stats. For each month a valid cached MonthlyLog is
         * used as is; otherwise the month's LocationPoints are read and computeStats rebuilds the
         * totals, which are saved as a valid log. A month that had no log yields monthly == null
         * even after its new log is saved, so onPostExecute falls back to the preference
         * addresses.
         */
        @Override
        protected LoadResult doInBackground(String... accountIds) {
            // The first parameter is the account id passed by loadData.
            String accountId = accountIds[0];
            // Month bounds come from DateFormatter; calendar is pinned to day 1 of the month so
            // getActualMaximum gives that month's length.
            long monthStartMillis = DateFormatter.getMonthStart(new Date(dateMillis));
            long monthEndMillis = DateFormatter.getMonthEnd(new Date(dateMillis));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(monthStartMillis);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            Calendar prevCalendar = Calendar.getInstance();
            prevCalendar.setTimeInMillis(monthStartMillis);
            // Calendar.add rolls back across a year, so a January date yields December of the year
            // before; day 1 is then set so prevCalendar's getActualMaximum gives that month's
            // length, e.g. 28 or 29 for February.
            prevCalendar.add(Calendar.MONTH, -1);
            prevCalendar.set(Calendar.DAY_OF_MONTH, 1);

            long prevMonthStartMillis = DateFormatter.getMonthStart(
                    new Date(prevCalendar.getTimeInMillis()));
            long prevMonthEndMillis = DateFormatter.getMonthEnd(
                    new Date(prevCalendar.getTimeInMillis()));

            TravelStats currentStats = null;
            TravelStats prevStats = null;

            LocationStore dataStore = dataStoreRef.get();
            LocationDeleter locationRepo = locationRepoRef.get();
            DailyLogStore dailyRepo = dailyRepoRef.get();
            Fragment fragment = fragmentRef.get();

            // A cleared reference means the fragment or its stores are gone, so no work is done.
            if (locationRepo == null || dataStore == null || fragment == null) {
                return null;
            }

            Context context = fragment.getContext();

            // A month log is looked up by its start millis; either lookup may return null.
            MonthlyLog monthlyStats = dataStore.getMonthlyLog(monthStartMillis);
            MonthlyLog prevMonthlyStats = dataStore.getMonthlyLog(prevMonthStartMillis);

            // The account's saved home and work places from preferences; they apply when a month
            // has no log, and as starting values when a not-valid log carries zero coordinates.
            double homeLatitude = AccountUtils.getSavedLatitude(
                    context, accountId, "pref_key_places_home");
            double homeLongitude = AccountUtils.getSavedLongitude(
                    context, accountId, "pref_key_places_home");
            double workLatitude = AccountUtils.getSavedLatitude(
                    context, accountId, "pref_key_places_work");
            double workLongitude = AccountUtils.getSavedLongitude(
                    context, accountId, "pref_key_places_work");

            // Taken before any override below, so a new previous-month log is computed against the
            // preference places even when the current-month block changes the local coordinates.
            PlacePair places =
                    new PlacePair(homeLatitude, homeLongitude, workLatitude, workLongitude);

            // load this month
            if (monthlyStats != null && monthlyStats.isValid()) {
                // A valid log supplies the totals directly and no points are read.
                currentStats = new TravelStats(monthlyStats.getHomeTime(),
                        monthlyStats.getWorkTime(), monthlyStats.getDistance(), monthlyStats.getDayCount());
            } else {
                // Points of the month are read in both remaining cases: no log at all, or a log
                // marked not valid.
                List<LocationPoint> locations =
                        locationRepo.getLocations(monthStartMillis, monthEndMillis, accountId);
                if (monthlyStats == null) {
                    // When the task is cancelled nothing is computed or saved and currentStats
                    // stays null; onPostExecute then returns at its isCancelled check.
                    if (!isCancelled()) {
                        currentStats = computeStats(context, accountId, locations, places);
                        // The new log stores zero place coordinates and empty addresses, and its
                        // other time is the month's length in ms minus home and work. Example: a
                        // 30-day month is 30 * 86,400,000 = 2,592,000,000 ms; with 1,000,000,000
                        // at home and 500,000,000 at work, other is 1,092,000,000. The local
                        // monthlyStats stays null.
                        dataStore.save(new MonthlyLog(currentStats.homeMillis, currentStats.workMillis, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L
                                - (currentStats.workMillis + currentStats.homeMillis), currentStats.distance, true,
                                accountId, locations.size(), monthStartMillis, monthEndMillis,
                                0, 0,
                                0, 0,
                                "", "",
                                currentStats.dayCount));
                    }
                } else {
                    if (!monthlyStats.isValid()) {
                        // A log's own place overrides the preference place when either coordinate
                        // is non-zero; a 0,0 pair counts as unset. These locals are also what the
                        // previous-month block starts from.
                        if (monthlyStats.getHomeLatitude() != 0 || monthlyStats.getHomeLongitude() != 0) {
                            homeLatitude = monthlyStats.getHomeLatitude();
                            homeLongitude = monthlyStats.getHomeLongitude();
                        }
                        if (monthlyStats.getWorkLatitude() != 0 || monthlyStats.getWorkLongitude() != 0) {
                            workLatitude = monthlyStats.getWorkLatitude();
                            workLongitude = monthlyStats.getWorkLongitude();
                        }

                        currentStats = computeStats(context, accountId, locations, new PlacePair(homeLatitude, homeLongitude, workLatitude, workLongitude));
                        // Rebuilt with the existing log's id, now valid, carrying the places used
                        // and the old addresses; it becomes the monthly value returned.
                        monthlyStats = new MonthlyLog(monthlyStats.getId(), currentStats.homeMillis, currentStats.workMillis,
                                calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L
                                        - (currentStats.workMillis + currentStats.homeMillis), currentStats.distance,
                                true, accountId, locations.size(), monthStartMillis, monthEndMillis,
                                homeLatitude, homeLongitude,
                                workLatitude, workLongitude,
                                monthlyStats.getHomeAddress(), monthlyStats.getWorkAddress(),
                                currentStats.dayCount);
                        dataStore.save(monthlyStats);
                    }
                }
            }

            // load prev month
            if (prevMonthlyStats != null && prevMonthlyStats.isValid()) {
                // Same reuse rule as for the current month.
                prevStats = new TravelStats(prevMonthlyStats.getHomeTime(),
                        prevMonthlyStats.getWorkTime(), prevMonthlyStats.getDistance(),
                        prevMonthlyStats.getDayCount());
            } else {
                List<LocationPoint> locations =
                        locationRepo.getLocations(prevMonthStartMillis, prevMonthEndMillis, accountId);
                // An empty month gets zero totals and is not saved, so a later load looks for
                // points again; dayCount is 0 here, while computeStats never returns fewer than 1.
                if (locations.isEmpty()) {
                    // do not store this as valid as no data was found for this month
                    prevStats = new TravelStats(0, 0, 0, 0);
                } else {
                    if (prevMonthlyStats != null) {
                        if (!prevMonthlyStats.isValid()) {
                            // The locals here start from whatever the current-month block left in
                            // them, so a zero previous-month place falls back to the current
                            // month's log place before the preference place.
                            if (prevMonthlyStats.getHomeLatitude() != 0 || prevMonthlyStats.getHomeLongitude() != 0) {
                                homeLatitude = prevMonthlyStats.getHomeLatitude();
                                homeLongitude = prevMonthlyStats.getHomeLongitude();
                            }
                            if (prevMonthlyStats.getWorkLatitude() != 0 || prevMonthlyStats.getWorkLongitude() != 0) {
                                workLatitude = prevMonthlyStats.getWorkLatitude();
                                workLongitude = prevMonthlyStats.getWorkLongitude();
                            }

                            prevStats = computeStats(
                                    context, accountId, locations,
                                    new PlacePair(homeLatitude, homeLongitude, workLatitude, workLongitude));

                            // Same rebuild as for the current month, using the previous month's
                            // length, bounds and id.
                            prevMonthlyStats = new MonthlyLog(prevMonthlyStats.getId(), prevStats.homeMillis, prevStats.workMillis,
                                    prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L
                                            - (prevStats.workMillis + prevStats.homeMillis), prevStats.distance,
                                    true, accountId, locations.size(),
                                    prevMonthStartMillis, prevMonthEndMillis,
                                    homeLatitude, homeLongitude,
                                    workLatitude, workLongitude,
                                    prevMonthlyStats.getHomeAddress(), prevMonthlyStats.getWorkAddress(),
                                    prevStats.dayCount);
                            dataStore.save(prevMonthlyStats);
                        }
                    } else if (!isCancelled()) {
                        // Uses the preference snapshot taken before the current-month overrides.
                        // If cancelled, prevStats stays null.
                        prevStats = computeStats(context, accountId, locations, places);
                        prevMonthlyStats = new MonthlyLog(prevStats.homeMillis, prevStats.workMillis,
                                prevCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L
                                        - (prevStats.workMillis + prevStats.homeMillis), prevStats.distance, true,
                                accountId, locations.size(), prevMonthStartMillis, prevMonthEndMillis,
                                0, 0,
                                0, 0,
                                "", "",
                                prevStats.dayCount);
                        dataStore.save(prevMonthlyStats);
                    }
                }
            }

            // Day entries are fetched for the current month only.
            List<DayEntry> logs = dailyRepo.getEntries(
                    monthStartMillis, monthEndMillis, accountId);

            // monthly is the current month's existing or rebuilt log, or null when none existed
            // before this load.
            return new LoadResult(currentStats, prevStats, monthlyStats, logs);
        }

        /**
         * Derives home time, work time, path length and day count from the points in list order.
         * Path length sums Location.distanceBetween results, in metres, over each consecutive
         * pair. A point within 500 m of home is at home, otherwise within 500 m of work is at
         * work; home wins when both hold. Consecutive points at the same place add their time gap,
         * and a point elsewhere or at the other place restarts counting.
         */
        protected TravelStats computeStats(
                Context context, String accountId,
                List<LocationPoint> locations,
                PlacePair places) {

            double homeLatitude = places.homeLatitude;
            double homeLongitude = places.homeLongitude;
            double workLatitude = places.workLatitude;
            double workLongitude = places.workLongitude;

            // Calendar.getInstance uses the default time zone, so days split at local midnight.
            Calendar calendar = Calendar.getInstance();
            LocationPoint prevPoint = null;
            LocationPoint lastHomeLocation = null;
            LocationPoint lastWorkLocation = null;
            float distance = 0;
            int currentDay = 0;
            // Starts at 1 and grows at each change of day of month between consecutive points:
            // points on the 3rd, 3rd, 4th and 6th give 3. An empty list still returns 1, with
            // every other total 0.
            int daysCount = 1;
            long homeTime = 0;
            long workTime = 0;
            for (int i = 0; i < locations.size(); i++) {
                LocationPoint point = locations.get(i);
                // distance home
                float dst[] = new float[1];
                // Each array receives distanceBetween's result in metres at index 0.
                float dstHome[] = new float[1];
                float dstWork[] = new float[1];
                Location.distanceBetween(
                        homeLatitude, homeLongitude,
                        point.getLatitude(), point.getLongitude(), dstHome);
                // distance work
                Location.distanceBetween(
                        workLatitude, workLongitude,
                        point.getLatitude(), point.getLongitude(), dstWork);

                // Only from the second point on is there a previous point to measure from and a
                // day to compare with.
                if (prevPoint != null) {
                    Location.distanceBetween(prevPoint.getLatitude(), prevPoint.getLongitude(),
                            point.getLatitude(), point.getLongitude(), dst);
                    distance += dst[0];
                    calendar.setTimeInMillis(point.getTimestamp());
                    if (currentDay != calendar.get(Calendar.DAY_OF_MONTH)) {
                        daysCount++;
                    }
                }
                // currentDay holds the previous point's day of month when the next point is
                // checked; only the day of month is compared, which separates days within the
                // single month each caller passes.
                calendar.setTimeInMillis(point.getTimestamp());
                currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                // compute time at home or work
                if (dstHome[0] < 500) {
                    // Reached when the point is within 500 m of home. The first such point only
                    // sets the anchor; later ones add their gap to the anchor.
                    if (lastHomeLocation != null) {
                        // Math.abs allows points out of time order; daysAt is the number of whole
                        // days in the gap.
                        long duration = Math.abs(point.getTimestamp() - lastHomeLocation.getTimestamp());
                        long daysAt = (int) (duration / 86400000L);
                        // A gap between one and two days adds two days minus the gap: a 30-hour
                        // gap adds 48 - 30 = 18 hours, and an exact 24-hour gap adds 24. Gaps
                        // under a day add in full; gaps of two days or more add nothing and drop
                        // the anchor, so the next home point starts afresh.
                        if (daysAt == 1) {
                            // day over
                            duration = (daysAt * 86400000L) - (duration - 86400000L);
                            lastHomeLocation = point;
                        } else if (daysAt > 1) {
                            // miss in tracking place - ignore
                            duration = 0L;
                            lastHomeLocation = null;
                        } else {
                            lastHomeLocation = point;
                        }
                        homeTime += duration;
                    } else {
                        lastHomeLocation = point;
                    }
                    // Being at home ends any run at work.
                    lastWorkLocation = null;
                } else if (dstWork[0] < 500) {
                    // Same rules as for home, for points within 500 m of work but not of home.
                    if (lastWorkLocation != null) {
                        long duration = Math.abs(point.getTimestamp() - lastWorkLocation.getTimestamp());
                        long daysAt = (int) (duration / 86400000L);
                        if (daysAt == 1) {
                            // day over
                            duration = (daysAt * 86400000L) - (duration - 86400000L);
                            lastWorkLocation = point;
                        } else if (daysAt > 1) {
                            // miss in tracking place - ignore
                            duration = 0L;
                            lastWorkLocation = null;
                        } else {
                            lastWorkLocation = point;
                        }
                        workTime += duration;
                    } else {
                        lastWorkLocation = point;
                    }
                    lastHomeLocation = null;
                } else {
                    // no home nor work locations
                    lastHomeLocation = null;
                    // A point away from both places ends both runs, so the next visit starts from
                    // a new anchor.
                    lastWorkLocation = null;
                }
                prevPoint = point;
            }
            // distance is a float sum of metres; dayCount feeds the plural day hint.
            return new TravelStats(homeTime, workTime, distance, daysCount);
        }

        /**
         * Fills the month view on the UI thread: hides the spinner, fades the content in, writes
         * the distance texts and bars, the pie chart, the address links and the daily list.
         * Returns without drawing when cancelled or when the fragment or view was collected.
         * result.currentStats and result.prevStats are read unconditionally, so both must be set
         * here.
         */
        @Override
        protected void onPostExecute(LoadResult result) {
            if (isCancelled()) {
                return;
            }
            Fragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            Context context = fragment.getContext();

            View view = viewRef.get();
            if (view == null) {
                return;
            }

            // Month calendars are derived again from dateMillis as in doInBackground, since
            // LoadResult carries only stats and logs.
            long monthStartMillis = DateFormatter.getMonthStart(new Date(dateMillis));

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(monthStartMillis);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            Calendar prevCalendar = Calendar.getInstance();
            prevCalendar.setTimeInMillis(monthStartMillis);
            prevCalendar.add(Calendar.MONTH, -1);
            prevCalendar.set(Calendar.DAY_OF_MONTH, 1);

            TravelStats stats = result.currentStats;
            TravelStats prevStats = result.prevStats;
            float distance = stats.distance;
            long homeTime = stats.homeMillis;
            long workTime = stats.workMillis;
            Logger.debug("Max days of month= " + calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            Logger.debug("month to millis = " + (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L));
            Logger.debug("month to millis = " + (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L));
            // The month length is taken from the month's own year, so February has 28 or 29 days.
            long otherTime = (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L)
                    - (workTime + homeTime);
            // The unit preference is stored as a string ordinal with KM's ordinal as default; a
            // parsed 0 picks kilometres with factor 1 and any other number picks miles with
            // MapUtils.MILES_FACTOR. A non-numeric value makes parseInt throw.
            String userDistanceUnit = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(
                            "pref_key_distance_unit", String.valueOf(SettingsActivity.DistanceUnit.KM.ordinal()));
            double km_ml_factor;
            String unitLabel;

            if (Integer.parseInt(userDistanceUnit) == 0) {
                unitLabel = context.getString(R.string.km);
                km_ml_factor = 1;
            } else {
                unitLabel = context.getString(R.string.ml);
                km_ml_factor = MapUtils.MILES_FACTOR;
            }

            // Both months are converted with the same factor before comparing, so bars and texts
            // use the user's unit.
            float prevDistance = MapUtils.convertDistance(prevStats.distance,
                    km_ml_factor);
            float currentDistance = MapUtils.convertDistance(distance, km_ml_factor);
            Logger.debug("raw dst= " + distance + " " + currentDistance);
            // Calendar.MONTH is zero-based, so +1 passes 1 to 12.
            String previousMonth = DateFormatter.getMonthName(
                    context, prevCalendar.get(Calendar.MONTH) + 1);
            String currentMonth = DateFormatter.getMonthName(
                    context, calendar.get(Calendar.MONTH) + 1);

            ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);

            // alphaBy(0f) followed by alpha(1.0f) animates to full opacity; the layout is also
            // made visible right away below, and again when the fade ends.
            final LinearLayout linearLayout = view.findViewById(R.id.content_layout);
            linearLayout.animate().
                    alphaBy(0f).
                    alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    linearLayout.setVisibility(View.VISIBLE);
                }
            });
            linearLayout.setVisibility(View.VISIBLE);

            TextView infoTextView = view.findViewById(R.id.total_info_text);
            TextView difInfoTextView = view.findViewById(R.id.diff_info_text);
            TextView summaryInfoTextView = view.findViewById(R.id.summary_info_text);

            ProgressBar monthDiffPrevProgressBar =
                    view.findViewById(R.id.prev_progress_bar);
            TextView monthDiffPrevText =
                    view.findViewById(R.id.prev_distance_passed);

            ProgressBar monthDiffCurrentProgressBar =
                    view.findViewById(R.id.cur_progress_bar);
            TextView monthDiffCurrentText =
                    view.findViewById(R.id.cur_distance_passed);

            // R.string.miles_passed takes the current distance, unit label and month name in that
            // order.
            String infoText = String.format(context.getResources().getString(
                    R.string.miles_passed),
                    currentDistance, unitLabel, currentMonth);
            infoTextView.setText(infoText);

            float diff = prevDistance - currentDistance;
            String diffString;
            int maxProgressCurrent = 100;
            int maxProgressPrev = 100;
            diff = Math.abs(diff);

            // Both bars run 0 to 100 and are switched to determinate before progress is written.
            monthDiffPrevProgressBar.setMax(maxProgressPrev);
            monthDiffCurrentProgressBar.setMax(maxProgressCurrent);
            monthDiffPrevProgressBar.setIndeterminate(false);
            monthDiffCurrentProgressBar.setIndeterminate(false);

            // The larger month's bar is full and the other is scaled to it: previous 80 and
            // current 20 give the current bar (int)(20 * (100 / 80)) = 25. Equal distances take
            // the else branch, reading "more" with both bars at 100; two zero distances give 0 *
            // (100 / 0f), which is NaN and casts to 0.
            if (prevDistance > currentDistance) {
                diffString = context.getResources().getString(R.string.less);
                maxProgressCurrent =
                        (int)(currentDistance * (100 / prevDistance));
                monthDiffPrevProgressBar.setProgress(100);
                monthDiffCurrentProgressBar.setProgress(maxProgressCurrent);
            } else {
                diffString = context.getResources().getString(R.string.more);
                maxProgressPrev =
                        (int)(prevDistance * (100 / currentDistance));
                monthDiffCurrentProgressBar.setProgress(100);
                monthDiffPrevProgressBar.setProgress(maxProgressPrev);
            }

            monthDiffCurrentProgressBar.setMax(100);
            // The difference shown is taken from the unconverted distances, then converted, and is
            // never negative; diffString says whether the current month was less or more.
            float value = MapUtils.convertDistance(Math.abs(
                    distance - prevStats.distance), km_ml_factor);

            // diff_miles_passed takes the value, unit, "less" or "more" text, and the previous
            // month name.
            String text = String.format(context.getResources().getString(
                    R.string.diff_miles_passed), value, unitLabel, diffString, previousMonth);
            difInfoTextView.setText(text);
            text = String.format(context.getResources().getString(
                    R.string.summary_info), previousMonth, currentMonth);
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text);
            ForegroundColorSpan fcsOrange = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.orange_500));
            ForegroundColorSpan fcsGrey = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.grey_400));

            // The formatted summary must have at least three space-separated words: the last word
            // is coloured orange from its start to the end, and the third word grey at its first
            // occurrence in the text. Fewer words make strArr[2] throw.
            String[] strArr = text.split(" ");
            ssBuilder.setSpan(fcsOrange, text.length() - strArr[strArr.length - 1].length(), text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssBuilder.setSpan(fcsGrey, text.indexOf(strArr[2]), text.indexOf(strArr[2]) + strArr[2].length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            summaryInfoTextView.setText(ssBuilder);

            // Each bar gets its own caption with that month's converted distance.
            infoText = String.format(context.getResources().getString(
                    R.string.diff_dst_passed),
                    prevDistance, unitLabel);
            monthDiffPrevText.setText(infoText);

            infoText = String.format(context.getResources().getString(
                    R.string.diff_dst_passed),
                    currentDistance, unitLabel);
            monthDiffCurrentText.setText(infoText);

            PieChartView pieChart = view.findViewById(R.id.piechart);
            // work, home, other
            pieChart.setValues((float) workTime / (60f * 60f * 1000f),
                    (float) homeTime / (60f * 60f * 1000f),
                    (float) otherTime / (60f * 60f * 1000f));
            // Each millisecond total is divided by 3,600,000, so the chart gets hours: 7,200,000
            // ms becomes 2.0.
            pieChart.invalidate();

            // Addresses prefer those stored on the month log and fall back to the saved preference
            // address when the log is null or its address is null or empty. A log created during
            // this load arrives as null, so that case always shows the preference address.
            MonthlyLog monthly = result.monthly;
            String accountId = AccountUtils.getUserId(context);
            TextView atHomeTextView = view.findViewById(R.id.at_home_view);
            final String homeString = AccountUtils.getSavedAddress(context, accountId, "pref_key_places_home");
            atHomeTextView.setText(monthly == null || monthly.getHomeAddress() == null || monthly.getHomeAddress().isEmpty() ?
                    homeString : result.monthly.getHomeAddress());

            // Opens the map picker for home through fragment.startActivityForResult, so the result
            // returns to this fragment's onActivityResult with code 1010. The log's home
            // coordinates are sent, or 0 when there is no log, along with the preference key
            // naming the place.
            atHomeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context,
                            MapsActivity.class);
                    i.putExtra("title_key", context.getString(R.string.home));
                    double home_lat = result.monthly == null ? 0 : result.monthly.getHomeLatitude();
                    double home_lng = result.monthly == null ? 0 : result.monthly.getHomeLongitude();
                    i.putExtra("latitude_key", home_lat);
                    i.putExtra("longitude_key", home_lng);
                    i.putExtra("place_data_key", "pref_key_places_home");
                    fragment.startActivityForResult(i, 1010);
                }
            });

            TextView atWorkTextView = view.findViewById(R.id.at_work_view);
            final String workString = AccountUtils.getSavedAddress(context, accountId, "pref_key_places_work");
            atWorkTextView.setText(
                    monthly == null || monthly.getWorkAddress() == null ||
                            monthly.getWorkAddress().isEmpty() ?
                            workString : result.monthly.getWorkAddress()
            );

            // Same as the home link, with code 1011 and the log's work coordinates.
            atWorkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context,
                            MapsActivity.class);
                    i.putExtra("title_key", context.getString(R.string.work));
                    double work_lat = result.monthly == null ? 0 : result.monthly.getWorkLatitude();
                    double work_lng = result.monthly == null ? 0 : result.monthly.getWorkLongitude();
                    i.putExtra("latitude_key", work_lat);
                    i.putExtra("longitude_key", work_lng);
                    i.putExtra("place_data_key", "pref_key_places_work");
                    fragment.startActivityForResult(i, 1011);
                }
            });

            // setup daily summary
            final ListView dailyView = view.findViewById(R.id.daily_info_view);
            // result.visits is the list from DailyLogStore, handed to the adapter as a List of
            // DayEntry.
            final ListAdapter adapter = new DailySummaryAdapter(context, result.visits, km_ml_factor, unitLabel);
            dailyView.setAdapter(adapter);
            // Before any click the list is already sized to show all rows.
            updateListHeight(dailyView);

            final TextView detailedMoreView = view.findViewById(R.id.detailed_info_more);
            // The hint shows the month's dayCount and a link text; clicks toggle the list and swap
            // the link text.
            showDaysHint(context, context.getResources().getString(R.string.more_details), stats.dayCount, detailedMoreView);

            detailedMoreView.setOnClickListener(new View.OnClickListener() {
                // Per-listener toggle state, false at first, so the first click runs the expand
                // branch even though updateListHeight has already sized the list open.
                boolean extraDays = false;
                @Override
                public void onClick(View view) {
                    LocationHistoryApplication app = (LocationHistoryApplication)
                            context.getApplicationContext();
                    AnalyticsTracker tracker = app.getTracker();

                    if (extraDays) {
                        extraDays = false;
                        tracker.trackEvent("LogList", "clicked", "collapse");
                        // Collapse shrinks the list to 0 height over 300 ms from whatever height
                        // it has, then restores the "more details" link.
                        animateHeight(dailyView, 300, 0);
                        showDaysHint(context, context.getResources().
                                getString(R.string.more_details), stats.dayCount, detailedMoreView);
                    } else {
                        // Row heights are summed the same way as in updateListHeight, using the
                        // list's width at click time.
                        ListAdapter adapter = dailyView.getAdapter();
                        int vw = View.MeasureSpec.makeMeasureSpec(dailyView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                        int height, totalHeight = 0;
                        View item = null;
                        for (int i = 0; i < adapter.getCount(); i++) {
                            item = adapter.getView(i, item, dailyView);

                            if(i == 0) {
                                ViewGroup.LayoutParams params =
                                        new ViewGroup.LayoutParams(vw, ViewGroup.LayoutParams.WRAP_CONTENT);
                                item.setLayoutParams(params);
                            }
                            item.measure(vw, View.MeasureSpec.UNSPECIFIED);
                            height = item.getMeasuredHeight();
                            totalHeight += height;
                        }
                        extraDays = true;
                        tracker.trackEvent("LogList", "clicked", "more");
                        // The target adds one divider per row: four 50 px rows with a 2 px divider
                        // give 200 + 4 * 2 = 208 px.
                        expandListView(dailyView,300,
                                totalHeight + (dailyView.getDividerHeight() * (adapter.getCount())));
                        showDaysHint(context, context.getResources().
                                        getString(R.string.collapse),
                                stats.dayCount, detailedMoreView);
                    }
                }
            });
        }
    }

    /**
     * Recomputes only the current month after a new home or work place is picked, writes the
     * changed place and address into the stored month log, and redraws the pie chart. locations
     * holds the picked place with the other place at 0,0.
     */
    private static final class RefreshLoader extends DetailLoader {
        /**
         * Mutated in doInBackground, where its zero coordinates are replaced by the stored log's.
         */
        private final PlacePair locations;

        public RefreshLoader(View view, LocationDeleter locationDeleter,
                             DailyLogStore dailyStore, LocationStore dataStore,
                             Fragment fragment, long dateMillis, PlacePair locations) {
            super(view, locationDeleter, dailyStore, dataStore, fragment, dateMillis);
            this.locations = locations;
        }

        @Override
        protected LoadResult doInBackground(String... accountIds) {
            // Parameters come from onActivityResult as the account id and then the picked address.
            String accountId = accountIds[0];
            String address = accountIds[1];

            long monthStartMillis = DateFormatter.getMonthStart(new Date(dateMillis));
            long monthEndMillis = DateFormatter.getMonthEnd(new Date(dateMillis));

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(monthStartMillis);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // monthlyStats stays null when neither place differs from the stored log, and then
            // nothing is written.
            TravelStats currentStats = null;
            MonthlyLog monthlyStats = null;

            LocationStore dataStore = dataStoreRef.get();
            LocationDeleter locationRepo = locationRepoRef.get();
            DailyLogStore dailyRepo = dailyRepoRef.get();
            Fragment fragment = fragmentRef.get();

            // A cleared reference means the fragment or its stores are gone, so no work is done.
            if (locationRepo == null || dataStore == null || fragment == null) {
                return null;
            }

            Context context = fragment.getContext();

            // load this month
            List<LocationPoint> locations =
                    locationRepo.getLocations(monthStartMillis, monthEndMillis, accountId);

            // The month's log is used without a null check, so one must already exist;
            // DetailLoader saves it before the address views become clickable, unless that load
            // was cancelled.
            MonthlyLog storedStats = dataStore.getMonthlyLog(monthStartMillis);
            // coordinates left at zero keep the stored place
            this.locations.homeLatitude = this.locations.homeLatitude == 0 ?
                    storedStats.getHomeLatitude() : this.locations.homeLatitude;
            this.locations.homeLongitude = this.locations.homeLongitude == 0 ?
                    storedStats.getHomeLongitude() : this.locations.homeLongitude;
            this.locations.workLatitude = this.locations.workLatitude == 0 ?
                    storedStats.getWorkLatitude() : this.locations.workLatitude;
            this.locations.workLongitude = this.locations.workLongitude == 0 ?
                    storedStats.getWorkLongitude() : this.locations.workLongitude;

            // a place still at zero, as in a log computed fresh, is the preference place
            currentStats = computeStats(context, accountId, locations, new PlacePair(
                    this.locations.homeLatitude == 0 ? AccountUtils.getSavedLatitude(context, accountId, "pref_key_places_home") : this.locations.homeLatitude,
                    this.locations.homeLongitude == 0 ? AccountUtils.getSavedLongitude(context, accountId, "pref_key_places_home") : this.locations.homeLongitude,
                    this.locations.workLatitude == 0 ? AccountUtils.getSavedLatitude(context, accountId, "pref_key_places_work") : this.locations.workLatitude,
                    this.locations.workLongitude == 0 ? AccountUtils.getSavedLongitude(context, accountId, "pref_key_places_work") : this.locations.workLongitude));

            // The picker sets only one place, so after the fill above at most one side differs
            // from the log. Unchanged home with changed work writes the new work place and the
            // picked address as work address; a changed home writes the new home and address and
            // keeps the stored work. Picking home leaves work equal to the log, so the else branch
            // runs unless the same home was picked.
            if (this.locations.homeLatitude == storedStats.getHomeLatitude() &&
                    this.locations.homeLongitude == storedStats.getHomeLongitude()) {
                if (this.locations.workLatitude != storedStats.getWorkLatitude() ||
                        this.locations.workLongitude != storedStats.getWorkLongitude()) {
                    monthlyStats = new MonthlyLog(storedStats.getId(),
                            currentStats.homeMillis, currentStats.workMillis,
                            calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L
                                    - (currentStats.workMillis
                                    + currentStats.homeMillis), currentStats.distance,
                            true, accountId, locations.size(), monthStartMillis,
                            monthEndMillis, storedStats.getHomeLatitude(), storedStats.getHomeLongitude(),
                            this.locations.workLatitude, this.locations.workLongitude,
                            storedStats.getHomeAddress(), address,
                            currentStats.dayCount);
                    // The stored log's id is reused, so update is given the existing record.
                    dataStore.update(monthlyStats);
                }
            } else {
                monthlyStats = new MonthlyLog(storedStats.getId(),
                        currentStats.homeMillis, currentStats.workMillis,
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L
                                - (currentStats.workMillis
                                + currentStats.homeMillis), currentStats.distance,
                        true, accountId, locations.size(), monthStartMillis,
                        monthEndMillis, this.locations.homeLatitude,
                        this.locations.homeLongitude, storedStats.getWorkLatitude(),
                        storedStats.getWorkLongitude(), address, storedStats.getWorkAddress(),
                        currentStats.dayCount);
                dataStore.update(monthlyStats);
            }

            List<DayEntry> logs = dailyRepo.getEntries(
                    monthStartMillis, monthEndMillis, accountId);

            // No previous-month stats are computed; onPostExecute here reads only currentStats.
            return new LoadResult(currentStats, null, monthlyStats, logs);
        }

        /**
         * Redraws only the pie chart from the recomputed times; texts, bars and list keep the
         * values from the earlier DetailLoader. Returns when the result is null or the view was
         * collected.
         */
        @Override
        protected void onPostExecute(LoadResult result) {
            if (result != null) {
                View view = viewRef.get();
                if (view == null) {
                    return;
                }

                long monthStartMillis = DateFormatter.getMonthStart(new Date(dateMillis));

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(monthStartMillis);
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                TravelStats stats = result.currentStats;
                long homeTime = stats.homeMillis;
                long workTime = stats.workMillis;
                // Same month-length remainder as in DetailLoader.onPostExecute, converted to hours
                // below.
                long otherTime = (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400000L)
                        - (workTime + homeTime);

                PieChartView pieChart = view.findViewById(R.id.piechart);
                // work, home, other
                pieChart.setValues((float) workTime / (60f * 60f * 1000f),
                        (float) homeTime / (60f * 60f * 1000f),
                        (float) otherTime / (60f * 60f * 1000f));
                pieChart.invalidate();
            }
        }
    }

    /**
     * Totals for one month: home and work time in milliseconds, distance as summed by computeStats
     * or read from the log, and the number of days with points.
     */
    static class TravelStats {
        private final long homeMillis;
        private final long workMillis;
        private final float distance;
        private final int dayCount;

        public TravelStats(long homeMillis, long workMillis, float distance,
                           int dayCount) {
            this.homeMillis = homeMillis;
            this.workMillis = workMillis;
            this.distance = distance;
            this.dayCount = dayCount;
        }
    }

    /**
     * Carrier from doInBackground to onPostExecute; prevStats is null from RefreshLoader, and
     * monthly is null when the month had no log before the load.
     */
    static class LoadResult {
        private final TravelStats currentStats;
        private final TravelStats prevStats;
        private final MonthlyLog monthly;
        /**
         * Untyped list of DayEntry items from DailyLogStore.getEntries.
         */
        private final List visits;

        LoadResult(TravelStats currentStats, TravelStats prevStats,
                   MonthlyLog monthly,
                   List visits) {
            this.currentStats = currentStats;
            this.prevStats = prevStats;
            this.monthly = monthly;
            this.visits = visits;
        }
    }

    /**
     * Home and work coordinates. RefreshLoader treats a 0 coordinate as unset, filling it from the
     * stored log and then from preferences, so a real coordinate of exactly 0 is treated the same
     * way; the fields are mutable because it fills them in place.
     */
    static class PlacePair {
        private double homeLatitude;
        private double homeLongitude;
        private double workLatitude;
        private double workLongitude;

        PlacePair(double homeLatitude, double homeLongitude,
                  double workLatitude, double workLongitude) {
            this.homeLatitude = homeLatitude;
            this.homeLongitude = homeLongitude;
            this.workLatitude = workLatitude;
            this.workLongitude = workLongitude;
        }
    }
}
