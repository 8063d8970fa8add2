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
        List<MonthlyLog> invalid = new ArrayList<>();
        for (MonthlyLog log : database.getMonthlyLogs(0, Long.MAX_VALUE, accountId)) {
            invalid.add(new MonthlyLog(log, false));
        }
        database.updateMonthlyLogs(invalid);
    }
}
