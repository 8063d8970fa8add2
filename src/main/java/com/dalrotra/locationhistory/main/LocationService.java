/*
 * Keeps GPS location updates registered while the service is running. onCreate registers a
 * listener with the LocationManager if a location permission is held and otherwise stops the
 * service at once. onDestroy removes that same listener. The listener only logs new fixes and
 * ignores provider and status changes.
 */
package com.dalrotra.locationhistory.main;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import util.Logger;

public class LocationService extends Service {

    private LocationManager locationManager;
    private LocationListener locationListener;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("Service onCreate()");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes are only logged here and are not stored.
                Logger.d("Service :: New location detected");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // Either fine or coarse permission is enough; without one, requestLocationUpdates would
        // throw a SecurityException.
        boolean perm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!perm) {
            // With no permission the service stops itself and registers no listener.
            stopSelf();
            return;
        }
        // Updates come from GPS at most once every 60000 ms, which is one minute, and only after
        // the device has moved at least 100 meters.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 100.0F, locationListener);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.d("Service onDestroy()");
        boolean perm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // The same check runs here, so removeUpdates is only reached when a permission is held.
        if (!perm) {
            stopSelf();
            return;
        }
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
}
