/*
 * Drives the application's DataLoader against a local timeline server that serves points from a
 * CSV file, and records which listener method each load ends in. Before any load, each test points
 * the timeline host preference at the server and stores a session cookie for account "acc". A
 * Recorder then blocks until the first callback arrives. The tests cover fetching and storing one
 * day, loading several days in one call, and the paths for no history, no session, a busy loader
 * and an unreachable server.
 */
package history2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.collection.LongSparseArray;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.locationhistory.AccountUtils;
import app.locationhistory.LocationPoint;
import com.dalrotra.locationhistory.main.LocationHistoryApplication;
import storage.LocationStore;
import timeline.TimelineServer;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TimelineServer server;
    private DataLoader loader;

    /** Records which listener method ran, with the days it was handed. */
    static class Recorder implements DataLoader.DataLoaderListener {
        final List<String> calls = new ArrayList<>();
        LongSparseArray<List<LocationPoint>> days;
        /**
         * The first listener call releases this latch, so await returns as soon as any result is
         * in.
         */
        final CountDownLatch done = new CountDownLatch(1);

        private void record(String call, LongSparseArray<List<LocationPoint>> result) {
            calls.add(call);
            days = result;
            done.countDown();
        }

        public void onLoadCancelled(String email, LongSparseArray<List<LocationPoint>> r) { record("busy", r); }
        public void onFetchError(String email, LongSparseArray<List<LocationPoint>> r) { record("no history", r); }
        public void onFetchErrorWithCode(String email, LongSparseArray<List<LocationPoint>> r, int code) { record("error " + code, r); }
        public void onLoadSuccess(String email, LongSparseArray<List<LocationPoint>> r) { record("loaded", r); }
        public void onSignError(String email, LongSparseArray<List<LocationPoint>> r) { record("sign in", r); }

        /**
         * Waits at most 20 seconds for the first call, then 200 ms more. That way a second,
         * unexpected call would also land in calls and fail the tests that compare the whole list.
         */
        Recorder await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            Thread.sleep(200);
            return this;
        }
    }

    @Before
    public void signIn() throws Exception {
        server = new TimelineServer(Paths.get("stubs/timeline/points.csv"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_timeline_host", server.url()).commit();
        // Makes "acc" the current user and stores a session cookie for it.
        // failuresReachTheListener empties this string to get the sign-in error.
        AccountUtils.saveUserId(context, "acc");
        AccountUtils.saveString(context, "acc", TimelineServer.SESSION_COOKIE + "=1");
        // The loader belongs to the application, so its state carries from one load to the next
        // within a test.
        loader = ((LocationHistoryApplication) context).getDataLoader();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Noon local time on the given day of a fixed month. The loader keys its result by the
     * millisecond value of this Date.
     */
    private static Date day(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, dayOfMonth, 12, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private Recorder load(Date... dates) throws InterruptedException {
        Recorder recorder = new Recorder();
        loader.loadLocations("acc", recorder, dates);
        return recorder.await();
    }

    @Test
    public void aDayIsFetchedOnceStoredAndThenReadFromTheStore() throws Exception {
        Recorder first = load(day(1));
        assertEquals(List.of("loaded"), first.calls);
        List<LocationPoint> shown = first.days.get(day(1).getTime());
        // Eight points, one with over seven fractional digits dropped, and the first not shown.
        assertEquals(6, shown.size());
        assertEquals(52.5162746, shown.get(0).getLatitude(), 0);
        // The store keeps one day entry with seven points, one more than are shown.
        assertEquals(1, new LocationStore(context).getDayEntries("acc").size());
        assertEquals(7, new LocationStore(context).getDayEntries("acc").get(0).getLocationPoints());

        Recorder again = load(day(1));
        assertEquals(6, again.days.get(day(1).getTime()).size());
        // The second load is answered from the store, so the server has still seen only one
        // request.
        assertEquals(1, server.requests());
    }

    @Test
    public void severalDaysAreReportedOnceAllAreIn() throws Exception {
        // The days are passed newest first, yet the listener hears one loaded call that carries
        // all three.
        Recorder recorder = load(day(3), day(2), day(1));
        assertEquals(List.of("loaded"), recorder.calls);
        assertEquals(3, recorder.days.size());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // A day with no points on the server ends in onFetchError.
        assertEquals("no history", load(day(20)).calls.get(0));

        // Once the saved session string is emptied, the loader reports a sign-in error instead of
        // fetching.
        AccountUtils.saveString(context, "acc", "");
        assertEquals("sign in", load(day(2)).calls.get(0));

        // Forcing the state to LOADING makes the next load end in onLoadCancelled alone. reset
        // then lets the last load run.
        loader.state = DataLoader.LoadState.LOADING;
        assertEquals(List.of("busy"), load(day(3)).calls);
        loader.reset();

        // With the server down, the fetch ends in onFetchErrorWithCode with code 1.
        server.stop();
        assertEquals("error 1", load(day(3)).calls.get(0));
    }
}
