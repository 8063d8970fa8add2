package storage;

import android.content.Context;

import java.util.Date;
import java.util.List;

import app.location.LocationHistoryDatabase;
import app.locationhistory.AccountUtils;
import app.locationhistory.DayEntry;
import app.locationhistory.MonthlyLog;
import util.DateFormatter;

/**
 * Day entries of an account, and the monthly logs of the selected account.
 */
public class LocationStore {

    private final Context context;
    private final LocationHistoryDatabase<DayEntry> database;

    public LocationStore(Context context) {
        this.context = context;
        this.database = new LocationHistoryDatabase<>(context);
    }

    /** Every stored day of the account, oldest first. */
    public List<DayEntry> getDayEntries(String accountId) {
        // 0 to Long.MAX_VALUE covers every stored day.
        return database.getLocationLogsInRange(0, Long.MAX_VALUE, accountId);
    }

    public void saveDayEntry(DayEntry entry) {
        database.saveLocationLog(entry);
    }

    /** The selected account's log of the month that starts at monthStart, or null. */
    public MonthlyLog getMonthlyLog(long monthStart) {
        // monthStart should come from getMonthStart. The range ends at that month's last
        // millisecond.
        List<MonthlyLog> logs = database.getMonthlyLogs(monthStart,
                DateFormatter.getMonthEnd(new Date(monthStart)), AccountUtils.getUserId(context));
        // Empty means no log is stored for that month and account. If several match, the first is
        // returned.
        return logs.isEmpty() ? null : logs.get(0);
    }

    /** Inserts the log, or replaces the stored one of the same month and account. */
    public void save(MonthlyLog log) {
        database.saveMonthlyLog(log);
    }

    /** Rewrites the stored row that has this log's id. */
    public void update(MonthlyLog log) {
        database.updateMonthlyLog(log);
    }
}
