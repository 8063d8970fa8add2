/*
 * Wraps one Google Analytics tracker, created from the tracking id in the app's string resources,
 * and sends screen-view and event hits through it.
 */
package util;

import android.content.Context;

import com.dalrotra.locationhistory.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the app's screen views and events to Google Analytics.
 */
public class AnalyticsTracker {

    private final Tracker tracker;

    public AnalyticsTracker(Context context) {
        tracker = GoogleAnalytics.getInstance(context)
                .newTracker(context.getString(R.string.ga_tracking_id));
    }

    public void trackScreen(String screenName) {
        // The screen name stays set on the tracker, so later hits from this tracker carry it too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        // Category and action are given to the builder; the label is set separately.
        tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
    }
}
