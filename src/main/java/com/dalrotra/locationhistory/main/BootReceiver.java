/*
 * Restarts location collection after the device boots, but only when the stored boolean
 * "pref_key_gps_enabling" is true: it then starts LocationService and has LocationAlarmScheduler
 * show the collection notification.
 */
package com.dalrotra.locationhistory.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import util.Logger;

import notification.LocationAlarmScheduler;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as false, so a fresh install stays off after boot.
        boolean gpsEnabling = preferences.getBoolean("pref_key_gps_enabling", false);
        Logger.d("OnBootReceive() " + gpsEnabling);
        if (gpsEnabling) {
            Intent serviceIntent = new Intent(context, LocationService.class);
            context.startService(serviceIntent);
            new LocationAlarmScheduler().showCollectionNotification(context);
        }
    }
}
