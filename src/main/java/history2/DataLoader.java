/*
 * Gathers per-day location points for one account over a list of dates on the application's
 * executor, using points already stored locally and downloading a day only when none are stored.
 * LoadTask walks the dates in order; for a missing day it starts a fetch with a LoadCallback and
 * blocks on a one-count latch until the callback has filtered, measured and saved the points. The
 * shared state field keeps downloads one at a time across tasks, and results and errors go to a
 * DataLoaderListener with the map of days collected so far, keyed by each Date's millisecond
 * value.
 */
package history2;

import android.content.Context;
import android.location.Location;

import androidx.collection.LongSparseArray;

import app.locationhistory.DayEntry;
import app.locationhistory.LocationPoint;
import app.store.DayStore;
import storage.LocationDeleter;
import storage.LocationStore;
import util.DateFormatter;
import util.Logger;
import com.dalrotra.locationhistory.main.LocationHistoryApplication;
import history.HistoryFetcher;
import history.KmlParser;
import imageloader.AvatarLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DataLoader {
    final Context context;
    final HistoryFetcher fetcher;
    /**
     * Shared by all tasks. While LOADING, any other task that needs a download stops and reports
     * onLoadCancelled.
     */
    LoadState state = LoadState.WAIT;
    private AvatarLoader avatarLoader;

    // A coordinate with more than 7 fractional digits marks the point as unusable
    final boolean hasExcessPrecision(LocationPoint location) {
        boolean hasExcess = false;
        try { String str = String.valueOf(location.getLatitude());
            // Splits the decimal string form: 52.123456789 gives the fraction 123456789, nine
            // digits, so the point counts as excess, while 52.1234567 has seven and passes.
            String[] data =  str.split("\\.");
            if (data.length>0) { if (data[1].length()>7) { hasExcess = true; } }
            // Longitude is checked only when latitude passed.
            if (!hasExcess) {
                str = String.valueOf(location.getLongitude());
                data =  str.split("\\.");
                if (data.length>0) { if (data[1].length()>7) { hasExcess = true; } }
            }
        } catch (Exception e) {
        }
        // Any exception thrown during the check leaves the result false.
        return hasExcess;
    }

    public enum LoadState {
        WAIT,
        LOADING
    }

    public DataLoader(Context context) {
        this.fetcher = new HistoryFetcher(context);
        this.context = context;
    }

    public LoadState getState() {
        return this.state;
    }

    /**
     * The context must be the application object that supplies the executor, or the cast throws;
     * this returns at once and the work runs later on the executor thread.
     */
    public void loadLocations(String email, DataLoaderListener listener, Date[] dates) {
        ((LocationHistoryApplication) this.context).getExecutor().execute(new LoadTask(this, dates, email, listener));
    }

    public AvatarLoader getAvatarLoader() {
        if (this.avatarLoader == null) {
            this.avatarLoader = new AvatarLoader(this.context);
        }
        return this.avatarLoader;
    }

    /**
     * Forces state back to WAIT, so a later task may start a download even while one is still
     * marked as running.
     */
    public void reset() {
        this.state = LoadState.WAIT;
    }

    /**
     * Receives one day's download outcome; every method sets state back to WAIT and counts the
     * latch down, which releases the waiting LoadTask, and the error methods add nothing to
     * results.
     */
    class LoadCallback implements HistoryFetcher.HistoryCallback {
        final LoadTask loadTask;
        final Date date;
        final LocationDeleter deleter;
        final LocationStore store;
        final CountDownLatch latch;
        final LongSparseArray<List<LocationPoint>> results;
        final DayStore dayStore;

        LoadCallback(LoadTask task, LongSparseArray<List<LocationPoint>> arrayResult,
                     CountDownLatch latch, Date date,
                     LocationDeleter deleter, LocationStore store,
                     DayStore dayStore) {
            this.loadTask = task;
            this.results = arrayResult;
            this.latch = latch;
            this.date = date;
            this.deleter = deleter;
            this.store = store;
            this.dayStore = dayStore;
        }

        @Override
        public void onNoHistory() {
            DataLoader.this.state = LoadState.WAIT;
            if (this.loadTask.listener != null) {
                this.loadTask.listener.onFetchError(this.loadTask.email, this.results);
            }
            this.latch.countDown();
        }

        @Override
        public void onParseFailed() {
            DataLoader.this.state = LoadState.WAIT;
            if (this.loadTask.listener != null) {
                this.loadTask.listener.onSignError(this.loadTask.email, this.results);
            }
            this.latch.countDown();
        }

        @Override
        public void onRequestFailed(int errorCode) {
            DataLoader.this.state = LoadState.WAIT;
            if (this.loadTask.listener != null) {
                this.loadTask.listener.onFetchErrorWithCode(this.loadTask.email, this.results, errorCode);
            }
            this.latch.countDown();
        }

        @Override
        public void onHistoryLoaded(List<KmlParser.TimedLocation> locationList) {
            double lastlat = 0, lastlon = 0;
            float totalDistance = 0;
            List<LocationPoint> locations = new ArrayList<>(locationList.size());
            Logger.log(getClass()," onDataLoad() ");
            for (KmlParser.TimedLocation tl : locationList) {
                LocationPoint l = new LocationPoint(tl.latitude, tl.longitude, tl.timeMillis,
                        DateFormatter.startOfDay(this.date), DateFormatter.endOfDay(this.date), loadTask.email);
                if (DataLoader.this.hasExcessPrecision(l)) continue;
                locations.add(l);
                // The first kept point only seeds the previous position; each later kept point
                // adds its distance in metres from the previous kept point, so points A, B, C give
                // AB plus BC, and filtered points play no part.
                if (locations.size() == 1) { lastlat = tl.latitude; lastlon = tl.longitude; }
                else {
                    float[] distance = new float[]{0.0f};
                    Location.distanceBetween(lastlat, lastlon, tl.latitude, tl.longitude, distance);
                    totalDistance = totalDistance+distance[0]; lastlat = tl.latitude; lastlon = tl.longitude; }
            }

            // Logged in kilometres.
            Logger.log(getClass()," distance = " + totalDistance /1000 );

            // Saving depends on the raw list, so a day whose points were all filtered out is still
            // saved with zero points and marked loaded.
            if (!locationList.isEmpty()) {
                this.deleter.saveLocations(locations);
                this.store.saveDayEntry(new DayEntry(totalDistance,locations.size(),0, DateFormatter.startOfDay(this.date), loadTask.email));
                this.dayStore.markLoaded(this.date.getTime(), loadTask.email);
            }
            if (!locations.isEmpty()) {
                // the first point is not handed to the listener
                if (locations.size()>1) locations.remove(0);
                Logger.log(getClass()," getData() load :: listener = "+loadTask.listener);
                // With three kept points the listener gets the last two; a single point is kept as
                // is.
                this.results.put(this.date.getTime(), locations);
            }
            Logger.log("UNLOCK !!!");
            // Cleared before the latch is released so the next missing date in this task does not
            // find LOADING and cancel itself.
            DataLoader.this.state = LoadState.WAIT;
            this.latch.countDown();
        }
    }

    /**
     * Runs on the executor thread and blocks that thread during each download.
     */
    class LoadTask implements Runnable {
        final Date[] dates;
        final String email;
        final DataLoaderListener listener;
        final DataLoader loader;

        LoadTask(DataLoader dataLoader, Date[] dates, String passedInEmail, DataLoaderListener dataLoaderListener) {
            this.loader = dataLoader;
            this.dates = dates;
            this.email = passedInEmail;
            this.listener = dataLoaderListener;
        }

        @Override
        public void run() {
            // A day is added only when it has points, so the map can end up with fewer entries
            // than dates.
            LongSparseArray<List<LocationPoint>> arrayResult = new LongSparseArray<>(this.dates.length);
            LocationDeleter deleter = new LocationDeleter(DataLoader.this.context);
            LocationStore store = new LocationStore(DataLoader.this.context);
            DayStore dayStore = new DayStore(DataLoader.this.context);
            for (int i = 0; i < this.dates.length; i++) {
                Logger.log("LOOP " + i + " sizeArray =  " + arrayResult.size());
                Date date = this.dates[i];
                // Stored points for the day, looked up by start and end of day and by account.
                List<LocationPoint> data = deleter.getLocations(DateFormatter.startOfDay(date), DateFormatter.endOfDay(date), this.email);
                if (!data.isEmpty()) {
                    // Same rule as for downloaded days: the first point is dropped only when there
                    // is more than one.
                    if (data.size()>1) data.remove(0);
                    arrayResult.put(date.getTime(), data);
                } else {
                    // only one download may run at a time
                    if (this.loader.state == LoadState.LOADING) {
                        if (this.listener != null) {
                            this.listener.onLoadCancelled(this.email, arrayResult);
                        }
                        // Days already gathered go to onLoadCancelled, and the remaining dates are not
                        // loaded.
                        return;
                    }
                    // Marking LOADING before fetchDay makes any other task that reaches a missing
                    // day cancel until a callback resets it.
                    DataLoader.this.state = LoadState.LOADING;
                    // One count, released by whichever LoadCallback method runs.
                    CountDownLatch latch = new CountDownLatch(1);
                    this.loader.fetcher.fetchDay(DateFormatter.startOfDay(date), DateFormatter.endOfDay(date), new LoadCallback(this, arrayResult, latch, date,
                            deleter, store, dayStore));
                        // An interrupted wait is only logged, and the loop goes on to the next
                        // date.
                        try {
                            Logger.log("LOCK !!!");
                            // wait until the callback has stored this day's result
                            latch.await();
                        } catch (InterruptedException e) {
                            Logger.error(" ",e);
                        }
                    Logger.log("NEXT after lock");
                }
                Logger.log(new StringBuilder().append("Exit ").append(arrayResult.size() == this.dates.length).toString());
                // onLoadSuccess fires once every date has an entry. Otherwise it also fires while no
                // date has an entry yet, and after the last date.
                if ((arrayResult.size() == this.dates.length) && this.listener != null) {
                    listener.onLoadSuccess(email, arrayResult);
                } else {
                    // With dates D1, D2, D3 where D1 has no history: onFetchError fires, the map
                    // stays empty so onLoadSuccess also fires; D2 loads, one of three, no call; D3
                    // is last, so onLoadSuccess fires with the two days.
                    if (arrayResult.size() == 0 || i == this.dates.length - 1){ if (this.listener != null) listener.onLoadSuccess(email, arrayResult);}
                    continue;
                }
            }
        }
    }

    /**
     * onLoadCancelled and onLoadSuccess are called from the executor thread; the other three are
     * called from whichever thread runs the LoadCallback.
     */
    public interface DataLoaderListener {
        void onLoadCancelled(String email, LongSparseArray<List<LocationPoint>> arrayResult);

        void onFetchError(String email, LongSparseArray<List<LocationPoint>> arrayResult);

        void onFetchErrorWithCode(String email, LongSparseArray<List<LocationPoint>> arrayResult, int errorType);

        void onLoadSuccess(String email, LongSparseArray<List<LocationPoint>> arrayResult);

        void onSignError(String email, LongSparseArray<List<LocationPoint>> arrayResult);
    }
}
