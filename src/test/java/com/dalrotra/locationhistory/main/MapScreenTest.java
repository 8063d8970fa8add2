/*
 * Robolectric tests that drive the map activity against a timeline server that is started before
 * each test and stopped after it. The saved day is set to a fixed day before any activity is
 * built, so titles and request counts are predictable. The helpers store accounts with a per-id
 * session cookie, open the activity signed in and wait for the day's track, tap navigation-drawer
 * items by title, and confirm the newest alert dialog. The tests cover the title and sign-in
 * prompt, drawer account actions, the calendar, refresh, map types and launched screens, back
 * handling, and ads. The server, the map lookup and the polling helper come from
 * SignInAndLoadTest.
 */
package com.dalrotra.locationhistory.main;

import static com.dalrotra.locationhistory.main.SignInAndLoadTest.december;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.mapOf;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.startTimeline;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalrotra.locationhistory.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.locationhistory.Account;
import app.locationhistory.AccountUtils;
import storage.AccountStore;
import storage.LocationDeleter;
import timeline.TimelineServer;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * The activities under test use this same application context, so what the test writes to
     * stores and preferences is what they read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TimelineServer server;

    @Before
    public void startServer() throws Exception {
        // The day is saved before any activity is created, so every activity here starts on that
        // day and asks the server for it.
        server = startTimeline(context);
        AccountUtils.saveDate(context, december(1));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the account and saves its cookie string under the account id, as the session cookie
     * name, "=", then the id. For id "ben" the value is that name followed by "=ben".
     */
    private void addAccount(String id, String name) {
        new AccountStore(context).add(new Account(id, name, "", ""));
        AccountUtils.saveString(context, id, TimelineServer.SESSION_COOKIE + "=" + id);
    }

    /**
     * Selects the first account and builds the activity through setup, which runs create, start
     * and resume. It returns only once the first day's single polyline is drawn. waitFor asserts,
     * so a load that never draws fails the test here.
     */
    private LocationHistoryMapActivity signedIn() throws InterruptedException {
        addAccount("anna", "Anna");
        AccountUtils.saveUserId(context, "anna");
        LocationHistoryMapActivity activity = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        waitFor(() -> map.polylines.size() == 1);
        return activity;
    }

    /**
     * Scans only the top-level drawer menu. contentEquals compares the CharSequence title without
     * converting it, and null comes back when no item has that title.
     */
    private static MenuItem drawerItem(LocationHistoryMapActivity activity, String title) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            if (title.contentEquals(drawer.getMenu().getItem(i).getTitle())) {
                return drawer.getMenu().getItem(i);
            }
        }
        return null;
    }

    private static void click(LocationHistoryMapActivity activity, String title) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        ((MenuBuilder) drawer.getMenu()).performItemAction(drawerItem(activity, title), 0);
        // Runs any work posted by the selection, such as showing a dialog, before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // This acts on whatever dialog was shown last, so the caller must have just opened the one
        // it means to confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsWithTheSavedDateAndAsksToSignIn() {
        LocationHistoryMapActivity activity =
                Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        // Runs work posted during setup so the sign-in dialog exists before it is fetched.
        ShadowLooper.idleMainLooper();
        // The expected title is the saved day in the default locale's medium date format, the same
        // formatting the activity's title must use.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(december(1))),
                activity.getSupportActionBar().getTitle().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theDrawerSwitchesRenamesLogsOutAndRemovesAccounts() throws Exception {
        // The second account is stored before the activity is built, so the drawer lists both
        // accounts.
        addAccount("ben", "Ben");
        LocationHistoryMapActivity activity = signedIn();
        // Every later check reads stored state, cookies or views, so no further loads need to
        // succeed.
        server.stop();
        // Tapping an account by its name selects it and puts its cookie into the WebView cookie
        // store for the accounts host, where the stored value shows up as "SID=ben".
        click(activity, "Ben");
        assertEquals("ben", AccountUtils.getUserId(context));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://accounts.google.com/").contains("SID=ben"));

        click(activity, context.getString(R.string.manage_account));
        // The manage dialog opens a second dialog with a text field, so the looper is idled before
        // that field is looked up.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_name).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_name_edit_text)).setText("Bob");
        confirm();
        assertEquals("Bob", new AccountStore(context).getAccount("ben").getName());
        // The new name is checked both in the account store and as a drawer item title, so the
        // drawer must be rebuilt after a rename.
        assertNotNull(drawerItem(activity, "Bob"));

        click(activity, context.getString(R.string.manage_account));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.logout).performClick();
        ShadowLooper.idleMainLooper();
        confirm();
        // Logging out leaves both the selected id and that account's cookie string read back as
        // empty strings.
        assertEquals("", AccountUtils.getUserId(context));
        assertEquals("", AccountUtils.loadString(context, "ben"));

        // Logout cleared the selection, so an account and its cookie are selected again before the
        // remove dialog is opened directly.
        AccountUtils.saveUserId(context, "anna");
        AccountUtils.saveString(context, "anna", "SID=anna");
        activity.showRemoveAccountDialog();
        confirm();
        assertNull(new AccountStore(context).getAccount("anna"));
        // The remove step must also delete the account's stored locations; the query spans every
        // time from 0 to Long.MAX_VALUE.
        assertTrue(new LocationDeleter(context).getLocations(0, Long.MAX_VALUE, "anna").isEmpty());

        click(activity, context.getString(R.string.add_account));
        // Adding an account shows the login web view in place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_login).getVisibility());
    }

    @Test
    public void aSelectedIdWithoutAStoredAccountShowsTheDefaultHeader() throws Exception {
        // The selected id "anna" has a cookie but no stored account, while "ben" is stored but not
        // selected.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addAccount("ben", "Ben");
        AccountUtils.saveUserId(context, "anna");
        AccountUtils.saveString(context, "anna", TimelineServer.SESSION_COOKIE + "=anna");
        LocationHistoryMapActivity activity = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The header picture is still filled in, and only after that is the empty name checked.
        waitFor(() -> ((android.widget.ImageView) drawer.getHeaderView(0).findViewById(R.id.user_img)).getDrawable() != null);
        assertEquals("", ((android.widget.TextView) drawer.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void theCalendarPicksTheDayAndTheNumberOfDays() throws Exception {
        AccountUtils.saveDate(context, december(3));
        LocationHistoryMapActivity activity = signedIn();
        activity.findViewById(R.id.calendar_btn).performClick();
        ShadowLooper.idleMainLooper();
        Spinner days = activity.findViewById(R.id.calendar_spinner);
        assertEquals(View.VISIBLE, days.getVisibility());
        // The spinner offers 8 choices for the number of days.
        assertEquals(8, days.getAdapter().getCount());

        days.setSelection(2);
        ShadowLooper.idleMainLooper();
        GoogleMap map = mapOf(activity);
        // The first load already made 1 request, so choosing index 2 must bring the total to 3 and
        // draw a single polyline again.
        waitFor(() -> server.requests() == 3 && map.polylines.size() == 1);
        // A title with "~" means the title now shows a range rather than one day.
        assertTrue(activity.getSupportActionBar().getTitle().toString().contains("~"));

        // A touch at (1, 1) on the calendar's root view hides the calendar, and its spinner goes
        // from VISIBLE to GONE.
        activity.findViewById(R.id.calendar_root_view).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, days.getVisibility());
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the day. It returns null when nothing matches, and the caller would then
     * fail with a NullPointerException.
     */
    private static View dayCell(View view, String day) {
        if (view instanceof android.widget.TextView && day.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = dayCell(((android.view.ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aDatePickedInTheCalendarLoads() throws Exception {
        LocationHistoryMapActivity activity = signedIn();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Opening the calendar from the drawer item goes straight through the activity's selection
        // handler.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_calendar));
        ShadowLooper.idleMainLooper();
        dayCell(activity.findViewById(R.id.calendar), "2").performClick();
        GoogleMap map = mapOf(activity);
        // The day tapped in the calendar is the second request after the first load, and its track
        // has exactly 2 points from the server's data.
        waitFor(() -> server.requests() == 2 && map.polylines.size() == 1);
        assertEquals(2, map.polylines.get(0).points.size());
    }

    @Test
    public void refreshLoadsTheDayAgain() throws Exception {
        LocationHistoryMapActivity activity = signedIn();
        // Only the load started by signedIn has reached the server so far.
        assertEquals(1, server.requests());
        activity.findViewById(R.id.toolbar_progress_view).performClick();
        waitFor(() -> server.requests() == 2);

        android.net.ConnectivityManager network = context.getSystemService(android.net.ConnectivityManager.class);
        // With no active network, refresh must show the network error toast without sending a
        // request. The check comes right after the click, so the toast is expected to show without
        // any waiting.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(R.id.toolbar_progress_view).performClick();
        assertEquals(context.getString(R.string.network_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsSetTheMapTypeAndOpenTheirScreens() throws Exception {
        LocationHistoryMapActivity activity = signedIn();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_terrain));
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, mapOf(activity).mapType);
        // The chosen map type is also kept as R.id.terrain, the id of the remembered menu item.
        assertEquals(R.id.terrain, AccountUtils.getMenuItemClicked(context));
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_satellite));
        // The satellite item selects the hybrid type, not the plain satellite type.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(activity).mapType);

        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        // The settings screen is named by the intent action that SettingsTest also uses to open
        // the General screen.
        assertEquals("com.dalrotra.locationhistory.settings.General", settings.getAction());
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_feedback));
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_rate));
        // Rating opens a URI with the market scheme.
        assertEquals("market", Shadows.shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void backClosesTheDrawerThenTheCalendarThenLeaves() throws Exception {
        LocationHistoryMapActivity activity = signedIn();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation and the listener is added after that, so only the
        // state changes caused by back are recorded.
        drawer.openDrawer(Gravity.START, false);
        java.util.List<Integer> states = new java.util.ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        });
        activity.onBackPressed();
        // A single SETTLING state shows that back started an animated close of the drawer, and the
        // activity keeps running.
        assertEquals(java.util.List.of(DrawerLayout.STATE_SETTLING), states);
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(Gravity.START, false);
        activity.findViewById(R.id.calendar_btn).performClick();
        ShadowLooper.idleMainLooper();
        // With the drawer closed and the calendar open, back hides the calendar's spinner.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.calendar_spinner).getVisibility());
        activity.onBackPressed();
        // The third back leaves the activity and resets the saved day to the start of today.
        assertTrue(activity.isFinishing());
        assertEquals(util.DateFormatter.startOfDay(new Date()), AccountUtils.getSavedDate(context));
    }

    @Test
    public void adsAreRequestedUnlessDisabled() throws Exception {
        LocationHistoryMapActivity activity = signedIn();
        AdView banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The signed-in activity shows the banner and has sent it an ad request.
        assertNotNull(banner.getLastRequest());

        AccountUtils.saveAdsDisabled(context, true);
        // The flag is read when an activity is built, so a new activity is needed to see the
        // banner hidden.
        LocationHistoryMapActivity adFree = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        assertEquals(View.GONE, adFree.findViewById(R.id.adView).getVisibility());
    }
}
