package app.store;

import android.content.Context;

import java.util.Date;

import places.PlaceRecorder;
import util.DateFormatter;

/**
 * Keeps the stored month figures in step with the days that are loaded.
 */
public class DayStore {

    private final PlaceRecorder recorder;

    public DayStore(Context context) {
        this.recorder = new PlaceRecorder(context);
    }

    /**
     * A newly loaded day changes its month's distance and times, so the account's stored log of
     * that month is marked invalid and computed again when it is next shown.
     */
    public void markLoaded(long day, String accountId) {
        // The bounds are in local time, so the whole calendar month that contains the day is
        // invalidated.
        Date date = new Date(day);
        recorder.invalidate(DateFormatter.getMonthStart(date), DateFormatter.getMonthEnd(date), accountId);
    }
}
