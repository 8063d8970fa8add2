package app.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.location.LocationHistoryDatabase;
import app.locationhistory.MonthlyLog;
import util.DateFormatter;

/**
 * Keeps the stored month figures in step with the days that are loaded.
 */
public class DayStore {

    private final LocationHistoryDatabase<MonthlyLog> database;

    public DayStore(Context context) {
        this.database = new LocationHistoryDatabase<>(context);
    }

    /**
     * A newly loaded day changes its month's distance and times, so the account's stored log of
     * that month is marked invalid and computed again when it is next shown.
     */
    public void markLoaded(long day, String accountId) {
        Date date = new Date(day);
        List<MonthlyLog> invalid = new ArrayList<>();
        for (MonthlyLog log : database.getMonthlyLogs(DateFormatter.getMonthStart(date),
                DateFormatter.getMonthEnd(date), accountId)) {
            invalid.add(new MonthlyLog(log, false));
        }
        database.updateMonthlyLogs(invalid);
    }
}
