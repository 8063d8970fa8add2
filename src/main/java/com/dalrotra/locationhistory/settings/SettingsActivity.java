/*
 * Hosts one of two preference screens in a single activity, picked by the launching intent's
 * action. The general screen repairs the stored distance unit, defaults the first day of week,
 * offers ad removal, and starts or stops LocationService behind a fine-location check, setting the
 * GPS checkbox by hand. The places screen shows saved home and work addresses, opens MapsActivity
 * with the saved coordinates on a tap, and stores the address and LatLng that come back for the
 * current user. Activity results reaching the activity are passed on to the shown fragment.
 */
package com.dalrotra.locationhistory.settings;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.main.LocationHistoryApplication;
import com.dalrotra.locationhistory.main.LocationService;

import ads.AdListener;
import ads.AdManager;
import ads.PurchaseListener;

import app.locationhistory.AccountUtils;
import places.PlaceRecorder;
import util.AnalyticsTracker;
import util.Logger;
import notification.LocationAlarmScheduler;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The shown preference screen; set in initContent and used by onActivityResult to forward
     * results.
     */
    protected PreferenceFragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(getClass(), "onActivityResult() ");
        // Results go to the shown fragment first, then to the default handling.
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent();
    }

    /**
     * Initializes the content of the Activity.
     */
    protected void initContent() {
       setContentView(R.layout.settings_activity_layout);
	        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // The "Places" action shows the places screen titled with R.string.places, the "General"
        // action the general screen, and a start with no intent falls back to places.
        if (getIntent() != null) {
            if ("com.dalrotra.locationhistory.settings.Places".equals(getIntent().getAction())) {
                this.fragment = new PlacesSettingsFragment();
                getSupportActionBar().setTitle(R.string.places);
            } else if ("com.dalrotra.locationhistory.settings.General".equals(getIntent().getAction()))
                this.fragment = new GeneralSettingsFragment();
        } else this.fragment = new PlacesSettingsFragment();
        // Uses the framework fragment manager because PreferenceFragment is a framework fragment,
        // not a support one; replace keeps a single screen in the container.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, this.fragment)
                .commit();

    }

    /**
     * Handles the general settings.
     */
    public static class GeneralSettingsFragment extends PreferenceFragment {

       /**
        * The group the ads option is taken out of once ads are disabled.
        */
       private PreferenceCategory categoryPreference;
	   private Preference adsPreference;
        PurchaseListener purchaseCallback = new PurchaseListener() {
        };
        AdListener adCallback = new AdListener() {
        };


        /**
         * Toggles the GPS service on/off.
         *
         * @param on <code>true</code> to turn on the GPS service
         */
        private void toggleGpsService(boolean on) {
            Intent serviceIntent = new Intent(getActivity(), LocationService.class);
            Activity activity = getActivity();
            // Turning on starts LocationService and shows the collection notification; turning off
            // stops the service and cancels notification id 7777. The checkbox is set by hand at
            // the end because the change listener returns false and never lets the framework check
            // it.
            if (on) {
                activity.startService(serviceIntent);
                LocationAlarmScheduler scheduler = new LocationAlarmScheduler();
                scheduler.showCollectionNotification(getActivity());
            } else {
                activity.stopService(serviceIntent);
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(7777);
            }
            ((CheckBoxPreference) findPreference("pref_key_gps_enabling")).setChecked(on);
        }

        /**
         * Only logs the call; no request code is handled on this screen.
         */
        @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Logger.info(getClass(), "onActivityResult() ");
            }
            @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // Repairs the stored distance unit: null becomes the R.string.km value, and a stored
            // value that does not parse as an integer is replaced by entry 0. For example "1" is
            // kept, while "km" resets to index 0.
            final ListPreference distanceUnitsPreference = (ListPreference) findPreference("pref_key_distance_unit");
            Logger.debug("Pref = " + distanceUnitsPreference.getValue());

            if (distanceUnitsPreference.getValue() == null)
                distanceUnitsPreference.setValue(getString(R.string.km));
            else {
                try {
                    Integer.parseInt(distanceUnitsPreference.getValue());
                } catch (NumberFormatException e) {
                    distanceUnitsPreference.setValueIndex(0);
                }
            }
            final ListPreference firstDayOfWeekPreference = (ListPreference) findPreference("calendar_start_day_of_week");
            // Only defaulted to R.string.sunday when unset; an existing value is not checked.
            if (firstDayOfWeekPreference.getValue() == null)
                firstDayOfWeekPreference.setValue(getString(R.string.sunday));
	     	categoryPreference = (PreferenceCategory) findPreference("pref_key_general_category");
            adsPreference = findPreference("pref_key_disable_ads");
			// While ads are still on, the AdManager loads up front so a tap can show it at once;
			// otherwise the ads option is removed from the general category.
			if (!AccountUtils.isAdsDisabled(getActivity())) {
                final AdManager adManager = new AdManager(getActivity().getBaseContext());
                adManager.load();
                adsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        adManager.show(getActivity());
                        // False leaves the rest of click handling to the framework.
                        return false;
                    }
                });
            } else {
                categoryPreference.removePreference(adsPreference);
            }


            ((CheckBoxPreference) findPreference("pref_key_gps_enabling")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the checkbox's proposed Boolean, compared through its text.
                    boolean value = newValue.toString().equals("true");
                    // Without fine location the toggle waits for the permission result; with it
                    // the service switches at once. Either way false is returned, so the checkbox
                    // changes only through toggleGpsService.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
                    } else {
                        toggleGpsService(value);
                    }
                    return false;
                }
            });

        }


        @Override
        public void onDestroy() {
            super.onDestroy();
        }


        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            // Code 5 is the request from the GPS checkbox. On a grant the service is set to the
            // opposite of the stored checkbox state, which the rejected change left as it was; for
            // example a stored false turns the service on.
            switch (requestCode) {
                case 5:
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        toggleGpsService(!sharedPref.getBoolean("pref_key_gps_enabling", false));
                    }
                    break;

            }
        }
    }

    /**
     * Handles the settings related to the work and home locations.
     */
    public static class PlacesSettingsFragment extends PreferenceFragment {

        /**
         * Their summaries show the saved addresses and are refreshed when a pick comes back.
         */
        private Preference homePreference;
        private Preference workPreference;
        private AnalyticsTracker tracker;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
           Logger.info(getClass(), "onActivityResult() ");
            // 1010 marks a home result and 1011 a work result, matching the request codes passed
            // to startActivityForResult below.
            if (resultCode == Activity.RESULT_OK) {
                // Extras set by the save button of MapsActivity's confirm dialog.
                String address = data.getStringExtra("address_key");
                LatLng location = data.getParcelableExtra("latlang_key");
                final String accountKey = AccountUtils.getUserId(getActivity());
                // The account is recorded on every successful pick, before the home or work branch
                // runs.
                PlaceRecorder recorder = new PlaceRecorder(getActivity());
                recorder.record(accountKey);
                // Each handled branch returns early and skips the superclass call; other request
                // codes and non-OK results fall through to it.
                if (requestCode == 1010) {
                    homePreference.setSummary(address);
                    AccountUtils.saveLocation(getActivity(), accountKey, "pref_key_places_home", address, location);
                    tracker.trackEvent("Preference", "saved", "home");
                    return;
                } else if (requestCode == 1011) {
                    workPreference.setSummary(address);
                    AccountUtils.saveLocation(getActivity(), accountKey, "pref_key_places_work", address, location);
                    tracker.trackEvent("Preference", "saved", "work");
                    return;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.places_settings);
            tracker = ((LocationHistoryApplication) getActivity().getApplication()).getTracker();
            tracker.trackScreen(PlacesSettingsFragment.class.getSimpleName());
            // The user id keys every place this screen reads and writes.
            final String accountKey = AccountUtils.getUserId(getActivity());
            homePreference = findPreference("pref_key_places_home");
            homePreference.setSummary(AccountUtils.getSavedAddress(getActivity(), accountKey, "pref_key_places_home"));
            homePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Saved coordinates go to MapsActivity, which treats either one equal to 0 as
                    // no saved place and centers on the device instead.
                    double lat = AccountUtils.getSavedLatitude(getActivity(), accountKey, "pref_key_places_home");
                    double lng = AccountUtils.getSavedLongitude(getActivity(), accountKey, "pref_key_places_home");
                    Intent intent = new Intent(getActivity(), MapsActivity.class);
                    intent.putExtra("title_key", getActivity().getString(R.string.home));
                    intent.putExtra("latitude_key", lat);
                    intent.putExtra("longitude_key", lng);
                    intent.putExtra("place_data_key", "pref_key_places_home");
                    // Request code 1010 marks the result as home for onActivityResult.
                    startActivityForResult(intent, 1010);
                    tracker.trackEvent("Preference", "clicked", "home");
                    // False lets the framework go on with its default click handling after the map
                    // opens.
                    return false;
                }
            });
            workPreference = findPreference("pref_key_places_work");
            workPreference.setSummary(AccountUtils.getSavedAddress(getActivity(), accountKey, "pref_key_places_work"));
            // Same flow as home, under the work key and request code 1011.
            workPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    double lat = AccountUtils.getSavedLatitude(getActivity(), accountKey, "pref_key_places_work");
                    double lng = AccountUtils.getSavedLongitude(getActivity(), accountKey, "pref_key_places_work");
                    Intent intent = new Intent(getActivity(), MapsActivity.class);
                    intent.putExtra("title_key", getActivity().getString(R.string.work));
                    intent.putExtra("latitude_key", lat);
                    intent.putExtra("longitude_key", lng);
                    intent.putExtra("place_data_key", "pref_key_places_work");
                    startActivityForResult(intent, 1011);
                    tracker.trackEvent("Preference", "clicked", "work");
                    return false;
                }
            });

        }

    }

    /**
     * Possible choices for first day of the week.
     *
     */
    public enum FirstDayOfWeek {
        SUNDAY,
        MONDAY
    }

    /**
     * Possible choices for distance units.
     */
    public enum DistanceUnit {
        KM,
        ML
    }



}
