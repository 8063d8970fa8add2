/*
 * Drives the monthly log screen under Robolectric with a signed-in account and hand-stored
 * location days. storeDays writes two December days, each with twelve hourly points at one place
 * and twelve at another, plus one DayEntry per day. Tests then save home and work places, open
 * TabLogActivity, wait for its content to show, and read the texts, the day list and the stored
 * MonthlyLog. Other cases cover what the map drawer does when days or places are missing, the
 * February pie totals, and hiding the ad banner.
 */
package com.dalrotra.locationhistory.log;

import static com.dalrotra.locationhistory.main.SignInAndLoadTest.december;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.main.LocationHistoryMapActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.locationhistory.Account;
import app.locationhistory.AccountUtils;
import app.locationhistory.DayEntry;
import app.locationhistory.LocationPoint;
import app.locationhistory.MonthlyLog;
import storage.AccountStore;
import storage.LocationDeleter;
import storage.LocationStore;
import util.DateFormatter;

@RunWith(RobolectricTestRunner.class)
public class MonthlyLogTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * HOME and WORK serve both as stored point positions and as saved places, so points can be
     * matched to those places.
     */
    private static final LatLng HOME = new LatLng(52.52, 13.405);
    private static final LatLng WORK = new LatLng(52.5163, 13.3777);

    /**
     * Makes anna the current account with a session string, and sets the chosen date to
     * december(2) before each test.
     */
    @Before
    public void signIn() {
        new AccountStore(context).add(new Account("anna", "Anna", "", ""));
        AccountUtils.saveUserId(context, "anna");
        AccountUtils.saveString(context, "anna", "SID=anna");
        AccountUtils.saveDate(context, december(2));
    }

    /** Two days: the mornings at home, the afternoons at work. */
    private void storeDays() {
        List<LocationPoint> points = new ArrayList<>();
        for (int day = 1; day <= 2; day++) {
            // Each point carries its own day's start and end, so points on the two days belong to
            // different days.
            long start = DateFormatter.startOfDay(new Date(december(day)));
            long end = DateFormatter.endOfDay(new Date(december(day)));
            for (int hour = 0; hour < 24; hour++) {
                // Hours 0 to 11 are at HOME and hours 12 to 23 at WORK, giving twelve hours at
                // each place per day.
                LatLng at = hour < 12 ? HOME : WORK;
                // The longitude is nudged by 1e-5 degrees per hour, which keeps the 24 positions
                // of a day distinct. Timestamps are one hour apart, starting at the day's start.
                points.add(new LocationPoint(at.latitude, at.longitude + hour * 1e-5, start + hour * 3_600_000L, start, end, "anna"));
            }
            // One DayEntry per day, saved at that day's start.
            new LocationStore(context).saveDayEntry(new DayEntry(3000f * day, 24, 0, start, "anna"));
        }
        // All 48 points of both days are saved in one call, after the loop has built them.
        new LocationDeleter(context).saveLocations(points);
    }

    private Activity openLog() {
        // setup() runs the activity through create, start and resume, so its views exist when the
        // tests read them.
        return Robolectric.buildActivity(TabLogActivity.class).setup().get();
    }

    @Test
    public void withoutStoredDaysTheDrawerAsksToLoadMore() {
        // Nothing is stored here, so choosing the log in the drawer only shows a toast asking for
        // more data.
        LocationHistoryMapActivity map = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        map.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_loglist));
        assertEquals(context.getString(R.string.load_data_more), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPlacesTheLogOffersThePlacesSettings() {
        storeDays();
        LocationHistoryMapActivity map = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        map.onNavigationItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_loglist));
        // Days exist but no places are saved, so the drawer shows a dialog. Idling lets it appear
        // before its button is pressed.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the negative button is pressed, the next started activity is the log itself.
        Intent log = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(TabLogActivity.class.getName(), log.getComponent().getClassName());
    }

    @Test
    public void aMonthPageShowsDistanceTimesAndDaysAndSavesTheMonth() throws Exception {
        storeDays();
        AccountUtils.saveLocation(context, "anna", "pref_key_places_home", "Home St", HOME);
        AccountUtils.saveLocation(context, "anna", "pref_key_places_work", "Work St", WORK);
        Activity log = openLog();
        View content = log.findViewById(R.id.content_layout);
        // Loading runs in the background. waitFor polls until the content layout becomes visible,
        // and only then are the texts read.
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) log.findViewById(R.id.total_info_text)).getText().toString().endsWith(" km in December"));
        // The summary compares December with November, for which nothing is stored.
        assertTrue(((TextView) log.findViewById(R.id.diff_info_text)).getText().toString().contains(" more than in November"));
        assertEquals("Home St", ((TextView) log.findViewById(R.id.at_home_view)).getText().toString());
        ListView days = log.findViewById(R.id.daily_info_view);
        // The day list has one row per stored day.
        assertEquals(2, days.getAdapter().getCount());
        // The month is read back from the store by its month start, which shows that opening the
        // log saved it. Both times are positive because stored points lie at home and at work.
        MonthlyLog month = new LocationStore(context).getMonthlyLog(DateFormatter.getMonthStart(new Date(december(1))));
        assertNotNull(month);
        assertTrue(month.isValid());
        assertTrue(month.getHomeTime() > 0);
        assertTrue(month.getWorkTime() > 0);
    }

    @Test
    public void pickingAHomePlaceRecomputesTheMonth() throws Exception {
        storeDays();
        AccountUtils.saveLocation(context, "anna", "pref_key_places_home", "Home St", HOME);
        AccountUtils.saveLocation(context, "anna", "pref_key_places_work", "Work St", WORK);
        TabLogActivity log = (TabLogActivity) openLog();
        waitFor(() -> log.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        long monthStart = DateFormatter.getMonthStart(new Date(december(1)));
        // Home and work times are taken before the change, so the effect of the new place can be
        // compared.
        long before = new LocationStore(context).getMonthlyLog(monthStart).getHomeTime();
        long atWork = new LocationStore(context).getMonthlyLog(monthStart).getWorkTime();
        assertTrue(atWork > 0);

        Fragment page = log.getSupportFragmentManager().getFragments().get(0);
        // A picked place far from every stored point is delivered as the page's activity result
        // under request code 1010, with the address and position stored under these extras.
        Intent picked = new Intent().putExtra("address_key", "Far Away").putExtra("latlang_key", new LatLng(48.0, 11.0));
        page.onActivityResult(1010, Activity.RESULT_OK, picked);
        // No point lies near the new home, so the home time drops once the month is recomputed.
        // The work place is unchanged, so the work time must stay exactly the same.
        waitFor(() -> new LocationStore(context).getMonthlyLog(monthStart).getHomeTime() < before);
        assertEquals("Far Away", new LocationStore(context).getMonthlyLog(monthStart).getHomeAddress());
        assertEquals(atWork, new LocationStore(context).getMonthlyLog(monthStart).getWorkTime());
    }

    @Test
    public void theFebruaryPieSharesTheHoursOfItsTwentyEightDays() throws Exception {
        Calendar february = Calendar.getInstance();
        // The year set here is not a leap year, so this February has 28 days; noon keeps the date
        // well inside the day.
        february.set(2026, Calendar.FEBRUARY, 10, 12, 0, 0);
        long start = DateFormatter.startOfDay(february.getTime());
        new LocationStore(context).saveDayEntry(new DayEntry(3000f, 2, 0, start, "anna"));
        // Two home points one hour apart, each marked as spanning the whole day: its end is start
        // plus 86,399,999 ms, the last millisecond of that day.
        new LocationDeleter(context).saveLocations(Arrays.asList(
                new LocationPoint(HOME.latitude, HOME.longitude, start, start, start + 86_399_999L, "anna"),
                new LocationPoint(HOME.latitude, HOME.longitude, start + 3_600_000L, start, start + 86_399_999L, "anna")));
        AccountUtils.saveLocation(context, "anna", "pref_key_places_home", "Home St", HOME);
        // The February page is found below by its date_key argument, which equals February's month
        // start, and not by its pager position.
        Activity log = openLog();
        ((ViewPager) log.findViewById(R.id.container)).setCurrentItem(0);
        View page = ((TabLogActivity) log).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getLong("date_key") == DateFormatter.getMonthStart(february.getTime()))
                .findFirst().get().getView();
        waitFor(() -> page.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        PieChartView pie = page.findViewById(R.id.piechart);
        float hours = 0;
        // The three shares are private fields of the pie view and are read by reflection. Together
        // they must cover every hour of the month: 28 × 24 = 672.
        for (String share : new String[] {"workValue", "homeValue", "otherValue"}) {
            hours += (float) ReflectionHelpers.getField(pie, share);
        }
        assertEquals(28 * 24, hours, 0.01f);
    }

    @Test
    public void theBannerIsHiddenWhenAdsAreDisabled() {
        storeDays();
        // With ads disabled saved for the account, the log keeps its banner GONE.
        AccountUtils.saveAdsDisabled(context, true);
        assertEquals(View.GONE, openLog().findViewById(R.id.adView).getVisibility());
    }
}
