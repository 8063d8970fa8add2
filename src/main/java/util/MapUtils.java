package util;

import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.dalrotra.locationhistory.settings.SettingsActivity;

/**
 * Distances in the chosen unit, and the screen size the camera fits the track into.
 */
public final class MapUtils {

    /** Miles in a kilometre. */
    public static final double MILES_FACTOR = 0.621371;

    private MapUtils() {
    }

    /** Metres in kilometres (factor 1) or in miles (MILES_FACTOR). */
    public static float convertDistance(float metres, double factor) {
        // Metres to kilometres, then times the factor. For example, 5000 m with MILES_FACTOR gives
        // 5000 / 1000 * 0.621371 = 3.106855, about 3.11 miles.
        return (float) (metres / 1000 * factor);
    }

    /** The factor of the distance unit chosen in the settings. */
    public static double getScaleFactor(Context context) {
        // The unit is stored as the string of an ordinal, and the KM ordinal is also the default,
        // so a missing value means kilometres.
        String unit = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_distance_unit", String.valueOf(SettingsActivity.DistanceUnit.KM.ordinal()));
        // Any stored value other than the KM ordinal's string gives miles.
        return unit.equals(String.valueOf(SettingsActivity.DistanceUnit.KM.ordinal())) ? 1 : MILES_FACTOR;
    }

    /**
     * Whole display size in pixels from the display metrics.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
