package places;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.location.LocationHistoryDatabase;
import app.locationhistory.MonthlyLog;

/**
 * Records that an account's home or work place changed.
 */
public class PlaceRecorder {

    private final LocationHistoryDatabase<MonthlyLog> database;

    public PlaceRecorder(Context context) {
        this.database = new LocationHistoryDatabase<>(context);
    }

    /**
     * Marks every stored monthly log of the account invalid, so its time at home and work is
     * computed again with the new place when the log is next shown.
     */
    public void record(String accountId) {
        // 0 to Long.MAX_VALUE covers every stored month of the account.
        invalidate(0, Long.MAX_VALUE, accountId);
    }

    /** Marks the account's stored logs of the months within [begin, end] invalid. */
    public void invalidate(long begin, long end, String accountId) {
        List<MonthlyLog> invalid = new ArrayList<>();
        for (MonthlyLog log : database.getMonthlyLogs(begin, end, accountId)) {
            // Each log is copied with the flag set to false instead of being changed in place.
            invalid.add(new MonthlyLog(log, false));
        }
        // One batch write. With no stored logs, the list is empty.
        database.updateMonthlyLogs(invalid);
    }
}
