/*
 * Tests signing in from the map activity and the first load of a day, with the error paths of that
 * load. The class also holds the shared static helpers that the other test classes import. Each
 * test runs a timeline server over a CSV of points. The helpers store and select an account, poll
 * a condition while draining the main looper, fetch the GoogleMap from the activity's map
 * fragment, and build a noon timestamp for a day. The tests check request counts, toasts,
 * snackbars and dialogs to tell the load outcomes apart.
 */
package com.dalrotra.locationhistory.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalrotra.locationhistory.CustomWebView;
import com.dalrotra.locationhistory.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.locationhistory.Account;
import app.locationhistory.AccountUtils;
import storage.AccountStore;
import timeline.SignInPage;
import timeline.TimelineServer;

@RunWith(RobolectricTestRunner.class)
public class SignInAndLoadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TimelineServer server;

    @Before
    public void startServer() throws Exception {
        server = startTimeline(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The timeline stand-in, with the app's host setting pointed at it and location on. */
    public static TimelineServer startTimeline(Context context) throws java.io.IOException {
        // The CSV path is relative to the working directory the tests run in.
        TimelineServer server = new TimelineServer(Paths.get("stubs/timeline/points.csv"));
        // commit writes synchronously, so an activity built right after reads the server's URL as
        // its timeline host.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_timeline_host", server.url()).commit();
        // The location mode is set to high accuracy so the app sees location as switched on.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        return server;
    }

    /** Account "acc" stored and selected, with these cookies. */
    static void signedIn(Context context, String cookies) {
        new AccountStore(context).add(new Account("acc", "Anna", "", ""));
        AccountUtils.saveUserId(context, "acc");
        // The cookie string is saved verbatim, so tests can give either a session cookie or some
        // other cookie to reach different server responses.
        AccountUtils.saveString(context, "acc", cookies);
    }

    /**
     * Polls at most 200 times, draining the main looper and then sleeping 50 ms, about ten seconds
     * in all. Background work can finish and have its posted results handled in between. A last
     * idle and an assert follow, so a condition that never holds fails instead of returning
     * quietly.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    public static GoogleMap mapOf(LocationHistoryMapActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment).getMapAsync(ready -> map[0] = ready);
        // The callback runs once the looper is drained; if it has not run, null is returned.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    public static long december(int day) {
        Calendar calendar = Calendar.getInstance();
        // Noon at second 0 in the default time zone, with milliseconds zeroed, gives the same
        // value on every call and keeps the time well inside the day.
        calendar.set(2026, Calendar.DECEMBER, day, 12, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void signingInStoresTheAccountAndLoadsTheDay() throws Exception {
        AccountUtils.saveDate(context, december(1));
        LocationHistoryMapActivity activity = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the sign-in prompt shows the login web view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CustomWebView login = activity.findViewById(R.id.webview_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        // A page finishing on this check-cookie URL does not finish sign-in, so the web view stays
        // visible.
        login.getWebViewClient().onPageFinished(login, "https://accounts.google.com/CheckCookie?pli=1&continue=https://www.google.com/maps");
        assertEquals(View.VISIBLE, login.getVisibility());

        SignInPage.signIn(login);
        List<Account> accounts = new AccountStore(context).getAccounts();
        assertEquals(1, accounts.size());
        // The stored name is "User " with its trailing space, as the sign-in page supplies it.
        assertEquals("User ", accounts.get(0).getName());
        assertEquals(accounts.get(0).getId(), AccountUtils.getUserId(context));
        // The account's saved cookie string starts with the session cookie, and the same account
        // becomes the selected one.
        assertTrue(AccountUtils.loadString(context, accounts.get(0).getId()).startsWith("SID="));

        GoogleMap map = mapOf(activity);
        waitFor(() -> map.polylines.size() == 1);
        // Signing in triggers exactly one load, and it puts both a track and markers on the map.
        assertEquals(1, server.requests());
        assertTrue(map.markers.size() > 0);
    }

    @Test
    public void aDayWithoutPointsShowsTheFetchError() throws Exception {
        // The server has no points for this day.
        AccountUtils.saveDate(context, december(20));
        signedIn(context, TimelineServer.SESSION_COOKIE + "=1");
        Robolectric.buildActivity(LocationHistoryMapActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.data_fetch_error)));
        // The toast text is the raw resource string, and it must not contain an unfilled "%"
        // placeholder.
        assertFalse(context.getString(R.string.data_fetch_error).contains("%"));
    }

    private static String snackbarText(LocationHistoryMapActivity activity) {
        android.widget.TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void aFailedRequestOffersRetryThenRelogin() throws Exception {
        AccountUtils.saveDate(context, december(2));
        signedIn(context, TimelineServer.SESSION_COOKIE + "=1");
        // The server is stopped before the activity exists, so the very first load fails.
        server.stop();
        LocationHistoryMapActivity activity = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        // The first failure shows the fetch error formatted with 1 in a snackbar; tapping its
        // action leads to the expired-session message.
        String retry = context.getString(R.string.data_fetch_error, 1);
        waitFor(() -> retry.equals(snackbarText(activity)));
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> context.getString(R.string.expired_session_msg).equals(snackbarText(activity)));
    }

    @Test
    public void aLapsedSessionAsksToSignInAgain() throws Exception {
        AccountUtils.saveDate(context, december(2));
        // Here the only cookie is not the session cookie.
        signedIn(context, "NID=old");
        Robolectric.buildActivity(LocationHistoryMapActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The sign-in dialog appears after the single request, and no retry is made.
        assertEquals(1, server.requests());
    }

    @Test
    public void aLoadWhileAnotherDownloadsShowsTheLoadingToast() throws Exception {
        AccountUtils.saveDate(context, december(2));
        signedIn(context, TimelineServer.SESSION_COOKIE + "=1");
        history2.DataLoader loader = ((LocationHistoryApplication) context).getDataLoader();
        // The loader's private state is set by reflection to LOADING, so the activity finds a
        // download already running.
        java.lang.reflect.Field state = history2.DataLoader.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(loader, history2.DataLoader.LoadState.LOADING);
        Robolectric.buildActivity(LocationHistoryMapActivity.class).setup();
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.loading_task_message)));
        // While the loader is busy, the activity shows the loading toast and sends no request.
        assertEquals(0, server.requests());
    }
}
