/*
 * Tests the settings screens and what they control: the step-accuracy dialog, the week start
 * passed to the calendar, GPS tracking with its service, notification and boot restart, picking a
 * place on a map with address lookup, and removing ads after a purchase. Before each test "anna"
 * is selected, because per-user values such as saved places are stored under that id. The open
 * helper starts the settings activity with an action that names the screen, and each test then
 * works on that screen's fragment. Map helpers and polling mirror those in SignInAndLoadTest.
 */
package com.dalrotra.locationhistory.settings;

import static com.dalrotra.locationhistory.main.SignInAndLoadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationRequest;
import android.location.LocationManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalrotra.locationhistory.main.BootReceiver;
import com.dalrotra.locationhistory.main.DrawingAndSharingTest;
import com.dalrotra.locationhistory.main.LocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ads.AdManager;
import app.locationhistory.AccountUtils;
import app.locationhistory.MonthlyLog;
import storage.LocationStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        AccountUtils.saveUserId(context, "anna");
    }

    private SettingsActivity open(String screen) {
        // The action is the fixed prefix plus the screen name; for example, "General" gives the
        // action that the map screen's settings item also sends.
        Intent intent = new Intent(context, SettingsActivity.class).setAction("com.dalrotra.locationhistory.settings." + screen);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void theStepAccuracyDialogKeepsItsValueWithAFloorOfFive() {
        SettingsActivity settings = open("General");
        StepAccuracySettingsDialog step = (StepAccuracySettingsDialog) settings.fragment.findPreference("pref_key_accuracy_step");
        android.view.View dialog = step.onCreateDialogView();
        android.widget.SeekBar bar = dialog.findViewById(com.dalrotra.locationhistory.R.id.seek_bar);
        // setProgress does not call the stop-tracking callback, so the test calls it by hand
        // before closing the dialog with a positive result.
        bar.setProgress(2);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        step.onDialogClosed(true);
        // A progress of 2 is stored as 5, the floor.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_accuracy_step", 0));
        bar.setProgress(40);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        step.onDialogClosed(true);
        // A value above the floor, 40, is stored unchanged.
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_accuracy_step", 0));
    }

    @Test
    public void theWeekStartReachesTheCalendar() {
        // The stored value "1" must reach the calendar fragment's arguments as START_MONDAY.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("calendar_start_day_of_week", "1").commit();
        com.dalrotra.locationhistory.main.LocationHistoryMapActivity map =
                Robolectric.buildActivity(com.dalrotra.locationhistory.main.LocationHistoryMapActivity.class).setup().get();
        map.findViewById(com.dalrotra.locationhistory.R.id.calendar_btn).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment calendarPage = map.getSupportFragmentManager().findFragmentByTag("CalendarFragment");
        assertEquals(calendar.CalendarFragment.START_MONDAY, calendarPage.getArguments().getInt("startDayOfWeek"));
    }

    @Test
    public void gpsTrackingAsksForPermissionThenRunsTheServiceAndItsNotification() {
        SettingsActivity settings = open("General");
        CheckBoxPreference gps = (CheckBoxPreference) settings.fragment.findPreference("pref_key_gps_enabling");
        // The change listener is called directly, as a tap on the checkbox would call it.
        gps.getOnPreferenceChangeListener().onPreferenceChange(gps, true);
        // Without the fine location permission, enabling tracking starts no service.
        assertNull(Shadows.shadowOf(context).getNextStartedService());

        Shadows.shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.getOnPreferenceChangeListener().onPreferenceChange(gps, true);
        assertEquals(LocationService.class.getName(), Shadows.shadowOf(context).getNextStartedService().getComponent().getClassName());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Once the service is running, the notification is expected under id 7777.
        Notification shown = Shadows.shadowOf(notifications).getNotification(7777);
        assertNotNull(shown);
        // The notification has no channel: it only shows for a pre-Oreo target.
        assertTrue(context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
        Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntents()[0];
        // Tapping the notification opens the General settings screen.
        assertEquals("com.dalrotra.locationhistory.settings.General", opens.getAction());
        assertTrue(gps.isChecked());

        gps.getOnPreferenceChangeListener().onPreferenceChange(gps, false);
        // Turning tracking off stops the same service, cancels the notification under that id, and
        // leaves the box unchecked.
        assertEquals(LocationService.class.getName(), Shadows.shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNull(Shadows.shadowOf(notifications).getNotification(7777));
        assertFalse(gps.isChecked());
    }

    @Test
    public void theServiceFollowsGpsEveryMinuteAndHundredMetres() {
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        LocationManager locations = context.getSystemService(LocationManager.class);
        List<LocationRequest> requests = Shadows.shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
        // Creating the service registers exactly one GPS request, every 60,000 ms with a minimum
        // move of 100 m.
        assertEquals(1, requests.size());
        assertEquals(60_000L, requests.get(0).getIntervalMillis());
        assertEquals(100f, requests.get(0).getMinUpdateDistanceMeters(), 0f);
        service.destroy();
        // Destroying the service removes every location listener.
        assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bootRestartsTrackingOnlyWhenItIsOn() {
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // While the tracking preference is unset, boot starts nothing.
        assertNull(Shadows.shadowOf(context).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_gps_enabling", true).commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the preference stored as true, boot starts the service and posts its notification.
        assertNotNull(Shadows.shadowOf(context).getNextStartedService());
        assertNotNull(Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7777));
    }

    @Test
    @Config(shadows = DrawingAndSharingTest.BerlinGeocoder.class)
    public void aPlaceIsPickedOnTheMapSavedShownAndMakesTheMonthsRecompute() throws Exception {
        SettingsActivity settings = open("Places");
        Preference home = settings.fragment.findPreference("pref_key_places_home");
        home.getOnPreferenceClickListener().onPreferenceClick(home);
        // The place preference starts the map picker for a result rather than as a plain activity.
        Intent pick = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MapsActivity.class.getName(), pick.getComponent().getClassName());

        // Starting coordinates are passed as extras, and the map must both mark them and centre
        // the camera on them.
        Activity maps = Robolectric.buildActivity(MapsActivity.class, pick.putExtra("latitude_key", 52.5).putExtra("longitude_key", 13.4)).setup().get();
        ShadowLooper.idleMainLooper();
        GoogleMap map = mapOf((MapsActivity) maps);
        assertEquals(new LatLng(52.5, 13.4), map.markers.get(0).getPosition());
        assertEquals(new LatLng(52.5, 13.4), map.camera.position.target);
        map.mapLongClickListener.onMapLongClick(new LatLng(52.52, 13.405));
        // A progress dialog shows during the address lookup; the wait ends once a newer dialog
        // replaces it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Unter den Linden 1, Berlin"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog finishes the picker with the address in its result.
        assertTrue(maps.isFinishing());
        Intent result = Shadows.shadowOf(maps).getResultIntent();
        assertEquals("Unter den Linden 1, Berlin", result.getStringExtra("address_key"));

        LocationStore months = new LocationStore(context);
        // A monthly log is stored first, so the test can see whether saving a place marks it as no
        // longer valid.
        months.save(new MonthlyLog(1L, 2L, 3L, 4f, true, "anna", 5, 0L, 10L, 0, 0, 0, 0, "", "", 1));
        // The result goes straight to the fragment, under the request code it handles for this
        // pick.
        settings.fragment.onActivityResult(1010, Activity.RESULT_OK, result);
        assertEquals("Unter den Linden 1, Berlin", home.getSummary().toString());
        // The picked latitude is kept per user and per place key, within 1e-4.
        assertEquals(52.52f, AccountUtils.getSavedLatitude(context, "anna", "pref_key_places_home"), 1e-4f);
        assertFalse(months.getMonthlyLog(0L).isValid());
    }

    /**
     * The same lookup as the shared helper, but for the map picker's fragment.
     */
    private static GoogleMap mapOf(MapsActivity maps) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(com.dalrotra.locationhistory.R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void withoutASavedPlaceTheGrantFollowsTheDeviceUntilTheMapCloses() {
        LocationManager locations = context.getSystemService(LocationManager.class);
        // With location off and no coordinates in the intent, the picker has no saved place to
        // show.
        Shadows.shadowOf(locations).setLocationEnabled(false);
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(mapOf(maps.get()));
        // the platform cancels the second of two pending requests, so the grant comes under the first
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps.get().onRequestPermissionsResult(8, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant makes the picker follow the device with exactly one listener, and closing the
        // picker removes it.
        assertEquals(1, Shadows.shadowOf(locations).getLocationUpdateListeners().size());
        maps.pause().stop().destroy();
        assertTrue(Shadows.shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aPointWithoutAnAddressIsOfferedByItsCoordinatesAndLeavingCancelsTheLookup() throws Exception {
        // No geocoder shadow is set here, so the lookup finds no address.
        Intent place = new Intent().putExtra("latitude_key", 52.5).putExtra("longitude_key", 13.4);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, place).setup().get();
        mapOf(maps).mapLongClickListener.onMapLongClick(new LatLng(52.52, 13.405));
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Without an address, the dialog offers the coordinates joined by " : ", and that same
        // text becomes the result.
        assertEquals("Save 52.52 : 13.405 as this place?",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("52.52 : 13.405", Shadows.shadowOf(maps).getResultIntent().getStringExtra("address_key"));

        ActivityController<MapsActivity> left = Robolectric.buildActivity(MapsActivity.class, place).setup();
        mapOf(left.get()).mapLongClickListener.onMapLongClick(new LatLng(52.52, 13.405));
        // This is the progress dialog of a lookup that is still running.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is destroyed while the lookup runs, and the sleep gives the lookup time to
        // finish.
        left.pause().stop().destroy();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // No dialog appears after the picker is gone, and the progress dialog is dismissed.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void disablingAdsNeedsAPurchase() throws Exception {
        SettingsActivity settings = open("General");
        Preference ads = settings.fragment.findPreference("pref_key_disable_ads");
        ads.getOnPreferenceClickListener().onPreferenceClick(ads);
        ShadowLooper.idleMainLooper();
        // Tapping the preference on its own does not disable ads.
        assertFalse(AccountUtils.isAdsDisabled(context));

        // A successful purchase update for the disable_ads product sets the flag.
        new AdManager(context).onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"disable_ads\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig")));
        assertTrue(AccountUtils.isAdsDisabled(context));
        // A newly opened General screen no longer offers the preference.
        assertNull(open("General").fragment.findPreference("pref_key_disable_ads"));
    }
}
