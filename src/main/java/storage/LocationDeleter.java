package storage;

import android.content.Context;

import java.util.List;

import app.location.LocationHistoryDatabase;
import app.locationhistory.DayEntry;
import app.locationhistory.LocationPoint;

/**
 * An account's stored points: read by range, saved, and deleted a day at a time.
 */
public class LocationDeleter {

    private final LocationHistoryDatabase<LocationPoint> database;

    public LocationDeleter(Context context) {
        this.database = new LocationHistoryDatabase<>(context);
    }

    /** The points of the days that lie within [begin, end], oldest day first. */
    public List<LocationPoint> getLocations(long begin, long end, String accountId) {
        return database.getLocationsInRange(begin, end, accountId);
    }

    public void saveLocations(List<LocationPoint> locations) {
        database.saveLocations(locations);
    }

    /**
     * Deletes the points of the day that starts at dayKey and that day's entry. A dayKey of 0
     * deletes every stored day of the account.
     */
    public void deleteLocations(long dayKey, String accountId) {
        if (dayKey == 0) {
            for (DayEntry day : database.getLocationLogsInRange(0, Long.MAX_VALUE, accountId)) {
                // Each entry's date is its day key, so every call here deletes a single day's
                // points and its entry.
                deleteLocations(day.getDate(), accountId);
            }
            return;
        }
        // Points are removed first, then the day entry that lists them.
        database.deleteLocations(dayKey, accountId);
        database.deleteLocationLogs(dayKey, accountId);
    }
}
