/*
 * Exercises the storage layer and the saved preferences against the application's context. It
 * covers accounts in AccountStore; a day's points and entries through LocationDeleter,
 * LocationStore and DailyLogStore; a month's log and its invalidation by PlaceRecorder; and the
 * AccountUtils values. Each test checks what it stored by reading it back through the same store
 * object or a second one.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.locationhistory.Account;
import app.locationhistory.AccountUtils;
import app.locationhistory.DayEntry;
import app.locationhistory.LocationPoint;
import app.locationhistory.MonthlyLog;
import places.PlaceRecorder;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * One day in milliseconds. The tests build day starts as multiples of it, counted from the
     * epoch.
     */
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountsAreAddedListedRenamedAndRemoved() {
        AccountStore store = new AccountStore(context);
        store.add(new Account("a1", "User ", "", ""));
        store.add(new Account("a2", "User 1", "p.png", "c.png"));
        assertEquals(2, store.getAccounts().size());
        // Updating with the same id replaces the name without adding an account, since two remain
        // until the removal.
        store.updateAccount(new Account("a2", "Anna", "p.png", "c.png"));
        Account anna = store.getAccount("a2");
        assertEquals("Anna", anna.getName());
        assertEquals("c.png", anna.getCoverPath());
        store.removeAccount("a1");
        assertNull(store.getAccount("a1"));
        assertEquals(1, store.getAccounts().size());
    }

    @Test
    public void aDaysPointsAreStoredAndDeletedWithItsEntry() {
        LocationDeleter deleter = new LocationDeleter(context);
        LocationStore store = new LocationStore(context);
        long day1 = 10 * DAY;
        long day2 = 11 * DAY;
        // Two points of user "a" fall on day1, one on day2, and one point of user "b" on day1. The
        // third argument is the point's time, and the next two are the first and last millisecond
        // of its day.
        deleter.saveLocations(Arrays.asList(
                new LocationPoint(1, 2, day1 + 5, day1, day2 - 1, "a"),
                new LocationPoint(3, 4, day1 + 9, day1, day2 - 1, "a"),
                new LocationPoint(5, 6, day2 + 1, day2, day2 + DAY - 1, "a"),
                new LocationPoint(7, 8, day1 + 7, day1, day2 - 1, "b")));
        // The entry dates match the two day starts, and the first argument comes back as the
        // distance.
        store.saveDayEntry(new DayEntry(1500, 2, 0, day1, "a"));
        store.saveDayEntry(new DayEntry(20, 1, 0, day2, "a"));

        List<LocationPoint> first = deleter.getLocations(day1, day2 - 1, "a");
        assertEquals(2, first.size());
        assertEquals(day1 + 5, first.get(0).getTimestamp());
        assertEquals(day1, first.get(0).getStartDayTime());
        assertEquals(day2 - 1, first.get(0).getEndDayTime());
        assertEquals("a", first.get(0).getUserId());
        // A range running one day past day2 takes in all three of a's points and none of b's.
        assertEquals(3, deleter.getLocations(day1, day2 + DAY, "a").size());
        // Both bounds count. From day1 to day2 finds both entries, and a range of the single
        // instant day2 finds that day's entry.
        assertEquals(2, new DailyLogStore(context).getEntries(day1, day2, "a").size());
        assertEquals(1, new DailyLogStore(context).getEntries(day2, day2, "a").size());
        assertEquals(1500f, store.getDayEntries("a").get(0).getDistance(), 0f);

        // Deleting day1 removes its points and its day entry, which leaves day2's entry first.
        deleter.deleteLocations(day1, "a");
        assertTrue(deleter.getLocations(day1, day2 - 1, "a").isEmpty());
        assertEquals(day2, store.getDayEntries("a").get(0).getDate());
        assertEquals(1, store.getDayEntries("a").size());

        // A day of 0 removes every day of user "a", points and entries alike, while user b's point
        // stays.
        deleter.deleteLocations(0, "a");
        assertTrue(deleter.getLocations(0, Long.MAX_VALUE, "a").isEmpty());
        assertTrue(store.getDayEntries("a").isEmpty());
        assertEquals(1, deleter.getLocations(0, Long.MAX_VALUE, "b").size());
    }

    @Test
    public void aMonthsLogIsUpdatedInPlaceAndInvalidatedByANewPlace() {
        AccountUtils.saveUserId(context, "a");
        LocationStore store = new LocationStore(context);
        // The start and end of the month that holds day 40 after the epoch.
        long start = util.DateFormatter.getMonthStart(new java.util.Date(40 * DAY));
        long end = util.DateFormatter.getMonthEnd(new java.util.Date(start));
        // The first argument comes back as the home time, the second-to-last as the work address
        // and the last as the day count.
        store.save(new MonthlyLog(3600_000L, 7200_000L, 100L, 12.5f, true, "a", 40, start, end,
                1, 2, 3, 4, "home", "work", 5));
        MonthlyLog saved = store.getMonthlyLog(start);
        assertEquals(3600_000L, saved.getHomeTime());
        assertEquals("work", saved.getWorkAddress());
        assertTrue(saved.isValid());

        // Saving again for the same month start updates the stored row in place: the id is
        // unchanged and the day count becomes 6.
        store.save(new MonthlyLog(1L, 2L, 3L, 4f, true, "a", 41, start, end, 1, 2, 3, 4, "h", "w", 6));
        MonthlyLog updated = store.getMonthlyLog(start);
        assertEquals(saved.getId(), updated.getId());
        assertEquals(6, updated.getDayCount());

        // Recording a place for the user marks that month's log invalid.
        new PlaceRecorder(context).record("a");
        assertFalse(store.getMonthlyLog(start).isValid());
        // Forty days later lies in a later month, for which nothing was saved.
        assertNull(store.getMonthlyLog(start + 40 * DAY));
    }

    @Test
    public void preferencesKeepWhatIsSaved() {
        assertEquals("", AccountUtils.getUserId(context));
        AccountUtils.saveUserId(context, "a");
        AccountUtils.saveString(context, "a", "SID=1");
        AccountUtils.saveLocation(context, "a", "pref_key_places_home", "Main St", new LatLng(52.5, 13.25));
        AccountUtils.saveDate(context, 123L);
        AccountUtils.saveMapSettings(context, 3, 42);
        assertEquals("a", AccountUtils.getUserId(context));
        assertEquals("SID=1", AccountUtils.loadString(context, "a"));
        // 52.5 and 13.25 are exact in float, so the read-back compares with no tolerance.
        assertEquals(52.5f, AccountUtils.getSavedLatitude(context, "a", "pref_key_places_home"), 0f);
        assertEquals(13.25f, AccountUtils.getSavedLongitude(context, "a", "pref_key_places_home"), 0f);
        assertEquals("Main St", AccountUtils.getSavedAddress(context, "a", "pref_key_places_home"));
        // A key that was never saved reads back as "No data".
        assertEquals("No data", AccountUtils.getSavedAddress(context, "a", "pref_key_places_work"));
        assertEquals(123L, AccountUtils.getSavedDate(context));
        // getMenuItemClicked returns the second argument of saveMapSettings.
        assertEquals(42, AccountUtils.getMenuItemClicked(context));
        // Ads stay enabled until saveAdsDisabled is called.
        assertFalse(AccountUtils.isAdsDisabled(context));
        AccountUtils.saveAdsDisabled(context, true);
        assertTrue(AccountUtils.isAdsDisabled(context));
    }
}
