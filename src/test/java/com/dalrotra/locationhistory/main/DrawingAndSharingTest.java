/*
 * Runs the map activity against a TimelineServer started for each test and checks what it draws
 * and shares. The checks cover the day's track as one polyline with a marker per point, point
 * spacing and distance unit taken from preferences, the marker info window filled by the geocoder,
 * KML and JPEG sharing through a content URI, and the timeline panel's zoom, playback and seek.
 * Before each test, anna is signed in with a session cookie named by the server. loaded() waits
 * until the map holds one polyline, so that later checks see a finished drawing.
 */
package com.dalrotra.locationhistory.main;

import static com.dalrotra.locationhistory.main.SignInAndLoadTest.december;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.mapOf;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.startTimeline;
import static com.dalrotra.locationhistory.main.SignInAndLoadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrotra.locationhistory.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.locationhistory.Account;
import app.locationhistory.AccountUtils;
import storage.AccountStore;
import timeline.TimelineServer;

@RunWith(RobolectricTestRunner.class)
public class DrawingAndSharingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started before each test and stopped after it, so no test reuses another's server.
     */
    private TimelineServer server;

    @Before
    public void signIn() throws Exception {
        server = startTimeline(context);
        AccountUtils.saveDate(context, december(1));
        new AccountStore(context).add(new Account("anna", "Anna", "", ""));
        AccountUtils.saveUserId(context, "anna");
        // The session string is stored under TimelineServer.SESSION_COOKIE, so the activity's
        // requests carry anna's session to the server.
        AccountUtils.saveString(context, "anna", TimelineServer.SESSION_COOKIE + "=anna");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private LocationHistoryMapActivity loaded() throws InterruptedException {
        LocationHistoryMapActivity activity = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        // The track is loaded in the background, and one polyline on the map means the day has
        // been drawn.
        waitFor(() -> map.polylines.size() == 1);
        return activity;
    }

    private String distanceText(LocationHistoryMapActivity activity) {
        return ((TextView) activity.findViewById(R.id.graph_layout_tv)).getText().toString();
    }

    @Test
    public void theDayIsOnePolylineWithATimedMarkerPerPoint() throws Exception {
        LocationHistoryMapActivity activity = loaded();
        GoogleMap map = mapOf(activity);
        // The served day has six points, and each gets a marker. The first marker sits on the
        // first polyline point.
        assertEquals(6, map.polylines.get(0).points.size());
        assertEquals(6, map.markers.size());
        assertEquals(map.polylines.get(0).points.get(0), map.markers.get(0).getPosition());
        String title = map.markers.get(0).getTitle();
        // The title is parsed as a medium date plus a short time, and its time part is formatted
        // again. The title must end with that text, so it is a date and time in the default
        // locale's format.
        assertTrue(title, title.endsWith(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).parse(title))));
        // The camera was moved to bounds that fit the track.
        assertNotNull(map.camera.bounds);
        // With no unit preference stored, the distance text ends with the kilometre label.
        assertTrue(distanceText(activity).endsWith(context.getString(R.string.km)));
        View graph = activity.findViewById(R.id.customGraphView);
        ViewGroup layout = (ViewGroup) graph.getParent();
        // The distance text comes after the graph in their shared parent, so it is drawn over the
        // graph.
        assertTrue(layout.indexOfChild(activity.findViewById(R.id.graph_layout_tv)) > layout.indexOfChild(graph));
    }

    @Test
    public void pointsAreSpacedByThePreferenceForOneDayAndBy100MetresForSeveral() throws Exception {
        // A step of 100,000 thins a single day to one point. Any unit value other than the string
        // of the KM ordinal makes getScaleFactor choose miles.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_key_accuracy_step", 100_000)
                .putString("pref_key_distance_unit", "1").commit();
        LocationHistoryMapActivity activity = loaded();
        assertEquals(1, mapOf(activity).polylines.get(0).points.size());
        assertTrue(distanceText(activity).endsWith(context.getString(R.string.ml)));

        // Saving December 3 as the chosen date gives a later day, so the calendar spinner can
        // offer a range of several days.
        AccountUtils.saveDate(context, december(3));
        LocationHistoryMapActivity severalDays = Robolectric.buildActivity(LocationHistoryMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        severalDays.findViewById(R.id.calendar_btn).performClick();
        // Spinner position 2 selects a range of several days here.
        ShadowLooper.idleMainLooper();
        ((android.widget.Spinner) severalDays.findViewById(R.id.calendar_spinner)).setSelection(2);
        GoogleMap map = mapOf(severalDays);
        // For several days the large step preference is not used, so the track keeps more than
        // three points.
        waitFor(() -> map.polylines.size() == 1 && map.polylines.get(0).points.size() > 3);
    }

    /** The geocoder service: every position is on Unter den Linden. */
    @Implements(Geocoder.class)
    public static class BerlinGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Unter den Linden 1, Berlin");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = BerlinGeocoder.class)
    public void aTappedMarkerShowsItsAddressTimeAndPosition() throws Exception {
        LocationHistoryMapActivity activity = loaded();
        GoogleMap map = mapOf(activity);
        Marker marker = map.markers.get(1);
        // The listener returns false, which leaves the map's default marker handling in place.
        assertFalse(map.markerClickListener.onMarkerClick(marker));
        // The address is looked up in the background and written into the marker's snippet, so the
        // test polls for it.
        waitFor(() -> "Unter den Linden 1, Berlin".equals(marker.getSnippet()));
        View info = map.infoWindowAdapter.getInfoContents(marker);
        assertEquals(marker.getTitle(), ((TextView) info.findViewById(R.id.info_window_time)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_window_address).getVisibility());
        // The position line is the latitude and longitude joined by " : ".
        assertEquals(marker.getPosition().latitude + " : " + marker.getPosition().longitude,
                ((TextView) info.findViewById(R.id.info_window_latlang)).getText().toString());
    }

    @Test
    public void theTrackIsSharedAsKmlAndAsImageAndOldFilesGo() throws Exception {
        LocationHistoryMapActivity activity = loaded();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.as_kml_file));
        // Sharing starts a chooser, and the actual send intent is stored inside it under
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.google-earth.kml+xml", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri kml = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dalrotra.locationhistory", kml.getAuthority());
        // The shared file lives in the app's files/tmp folder under the URI's last path segment.
        File tmp = new File(activity.getFilesDir(), "tmp");
        File kmlFile = new File(tmp, kml.getLastPathSegment());
        String text = new String(Files.readAllBytes(kmlFile.toPath()));
        // Splitting on the opening tag gives one more piece than the number of tags, so six pieces
        // after the first means one coordinate per point.
        assertEquals(6, text.split("<gx:coord>").length - 1);
        // Coordinates are written longitude first, then latitude with seven decimals, then an
        // altitude of 0.
        assertTrue(text.contains("<gx:coord>13.3777041 52.5162746 0</gx:coord>"));
        // Each time is ISO 8601 with milliseconds and a numeric zone offset.
        assertTrue(text.matches(".*<when>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d\\d:\\d\\d</when>.*"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.as_image));
        Intent image = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("image/jpeg", ((Intent) image.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri jpeg = ((Intent) image.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(jpeg.getLastPathSegment().endsWith(".jpeg"));
        assertTrue(new File(tmp, jpeg.getLastPathSegment()).length() > 0);

        // Creating a new map activity removes the temporary files left by earlier shares.
        Robolectric.buildActivity(LocationHistoryMapActivity.class).setup();
        assertFalse(kmlFile.exists());
    }

    @Test
    public void theGraphButtonZoomsToFitThenPlaysTheTimeline() throws Exception {
        LocationHistoryMapActivity activity = loaded();
        GoogleMap map = mapOf(activity);
        // The camera is cleared so that the next check sees only the move made by the graph
        // button.
        map.camera = null;
        View button = activity.findViewById(R.id.graph_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Idles one second of looper time so that the slide animation can finish.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(map.camera.bounds);
        View timeline = activity.findViewById(R.id.customGraphLayout);
        // The panel slides up by its own height plus the ad banner's height.
        assertEquals(-timeline.getHeight() - activity.findViewById(R.id.adView).getHeight(), timeline.getTranslationY(), 1f);
    }

    /** Slides the timeline up with the graph button and draws it, which places its points. */
    private View showTimeline(LocationHistoryMapActivity activity) {
        View button = activity.findViewById(R.id.graph_btn);
        button.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return button;
    }

    @Test
    public void playRunsTheTimelineToItsEndAtTheChosenSpeed() throws Exception {
        // The speed is stored before the activity loads, so the activity reads this value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_playback_speed", "2000").commit();
        LocationHistoryMapActivity activity = loaded();
        GoogleMap map = mapOf(activity);
        showTimeline(activity).performClick();
        // At the end the whole track is drawn again with its point markers and the moving one.
        waitFor(() -> map.markers.size() == 7);
        // The last polyline drawn holds all six points of the day.
        assertEquals(6, map.polylines.get(map.polylines.size() - 1).points.size());
    }

    @Test
    public void aSeekDrawsTheTrackUpToThatPointAndStopHaltsPlayback() throws Exception {
        // This test uses a speed value of 1, and playback is started later only to check that it
        // can be stopped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_playback_speed", "1").commit();
        LocationHistoryMapActivity activity = loaded();
        GoogleMap map = mapOf(activity);
        View play = showTimeline(activity);
        View picker = activity.findViewById(R.id.customPickerView);
        float last = 0;
        // The finger sweeps right in 4 px steps and stops as soon as the track is drawn up to its
        // third point.
        for (int x = 0; x < picker.getWidth(); x += 4) {
            picker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, x, 10, 0));
            if (map.polylines.size() == 1 && map.polylines.get(0).points.size() == 3) {
                break;
            }
        }
        assertEquals(3, map.polylines.get(0).points.size());
        // A seek leaves a single marker at the last drawn point, with its info window open.
        assertEquals(1, map.markers.size());
        assertTrue(map.markers.get(0).infoWindowShown);
        assertEquals(map.polylines.get(0).points.get(2), map.markers.get(0).getPosition());

        // The first click starts playback, and idling lets it begin. The second click stops it,
        // and the marker count is noted at that moment.
        play.performClick();
        ShadowLooper.idleMainLooper();
        play.performClick();
        int stoppedAt = map.markers.size();
        // Six idles 100 ms apart give a stopped playback time to add markers. The count must not
        // change.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(stoppedAt, map.markers.size());
    }
}
