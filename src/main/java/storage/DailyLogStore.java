package storage;

import android.content.Context;

import java.util.List;

import app.location.LocationHistoryDatabase;
import app.locationhistory.DayEntry;

/**
 * The day entries that the monthly log lists.
 */
public class DailyLogStore {

    private final LocationHistoryDatabase<DayEntry> database;

    public DailyLogStore(Context context) {
        this.database = new LocationHistoryDatabase<>(context);
    }

    /** The account's day entries from begin to end, both inclusive, oldest first. */
    public List<DayEntry> getEntries(long begin, long end, String accountId) {
        // getMonthStart and getMonthEnd of one date give that month's entries, the range the
        // monthly log lists.
        return database.getLocationLogsInRange(begin, end, accountId);
    }
}
