/*
 * Reads and writes app settings in the private SharedPreferences file LOCATION_HISTORY_PREFS
 * through static helpers. Each call opens the file anew, so no state is held here. Location
 * entries use keys composed as prefs_key + suffix + one of _latitude, _longitude or _address.
 * saveLocation writes all three together, and the getSaved readers read them back one at a time.
 * Every writer commits synchronously before returning.
 */
package app.locationhistory;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.dalrotra.locationhistory.R;

import java.util.Date;

import util.DateFormatter;
import util.Logger;

public class AccountUtils {

    public static String getSavedAddress(Context context, String prefs_key, String suffix) {

        // The no_data string resource is fetched on every call, but it is returned only when the
        // composed address key is absent.
        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        return prefs.getString(prefs_key + suffix + "_address", context.getResources().getString(R.string.no_data));
    }

    public static String loadString(Context context, String key) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // An absent key gives the empty string, not null.
        return prefs.getString(key, "");
    }

    public static long getSavedDate(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // The default is evaluated on each call, so when DATE was never saved the result is
        // DateFormatter's timestamp for the current moment.
        return prefs.getLong("DATE", DateFormatter.toTimestamp(new Date()));
    }

    public static float getSavedLatitude(Context context, String prefs_key, String suffix) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // The key is composed as in saveLocation: for prefs_key "home" and suffix "1" it reads
        // home1_latitude, and it returns 0 when that key is absent.
        return prefs.getFloat(prefs_key + suffix + "_latitude", 0);
    }

    public static float getSavedLongitude(Context context, String prefs_key, String suffix) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // Reads the _longitude key composed the same way; an absent key gives 0, which looks the
        // same as a stored 0.
        return prefs.getFloat(prefs_key + suffix + "_longitude", 0);
    }

    public static int getMenuItemClicked(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // Defaults to the normal map item's id when nothing was saved.
        return prefs.getInt("MENU_ITEM_CLICKED", R.id.normal);
    }

    public static String getUserId(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // Returns the empty string when no id was saved.
        String id = prefs.getString("USER_ID", "");

        Logger.d("SharedPreferencesHelper getUserId() id = " + id);
        return id;
    }

    public static boolean isAdsDisabled(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        // Returns false when the flag was never saved, so ads count as enabled by default.
        return prefs.getBoolean("DISABLE_ADS", false);
    }

    public static void saveString(Context context, String key, String value) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes to storage synchronously before returning; its boolean result is not
        // checked.
        editor.commit();
    }

    public static void saveDate(Context context, long date) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("DATE", date);
        editor.commit();
    }

    public static void saveAdsDisabled(Context context, boolean disabled) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DISABLE_ADS", disabled);
        editor.commit();
    }

    public static void saveLocation(Context context, String prefs_key, String suffix, String address, LatLng latLng) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The coordinates are narrowed from double to float, so the getSaved readers return the
        // float value rather than the original double.
        editor.putFloat(prefs_key + suffix + "_latitude",  (float) latLng.latitude);
        editor.putFloat(prefs_key + suffix + "_longitude", (float) latLng.longitude);
        editor.putString(prefs_key + suffix + "_address", address);

        // A single commit writes all three keys together.
        editor.commit();
    }

    public static void saveMapSettings(Context context, int mapViewMode, int menuItemClicked) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Both values are written in one commit, so they change together.
        editor.putInt("MAP_VIEW_MODE", mapViewMode);
        editor.putInt("MENU_ITEM_CLICKED", menuItemClicked);
        editor.commit();
    }

    public static void saveRangeId(Context context, int rangeId) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("RANGE_ID", rangeId);
        editor.commit();
    }

    public static void saveUserId(Context context, String id) {

        SharedPreferences settings = context.getSharedPreferences("LOCATION_HISTORY_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("USER_ID", id);
        editor.commit();
    }
}
