/*
 * Lets the user pick a place on a Google map and returns it to the caller as an address and a
 * LatLng. onCreate titles the toolbar from the "title_key" extra and asks for the map
 * asynchronously. onMapReady stores the map, then either marks the point passed in "latitude_key"
 * and "longitude_key" or centers on the device's last known location, and listens for long
 * presses. A long press runs a GeocodeTask, which shows a progress dialog, reverse-geocodes the
 * point off the main thread and asks the user to confirm; confirming sets RESULT_OK with
 * "address_key" and "latlang_key" extras and finishes. mMap is set in onMapReady before any method
 * that uses it is reached.
 */
package com.dalrotra.locationhistory.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalrotra.locationhistory.R;
import com.dalrotra.locationhistory.main.LocationHistoryApplication;

import java.io.IOException;
import java.util.List;

import util.AnalyticsTracker;
import util.Logger;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady and null until then, so setupInitialLocation, centerOnLastLocation and
     * animateToLocation must not run before it.
     */
    private GoogleMap mMap;
    private ProgressDialog progressDialog;
    /**
     * Marker drawn at the caller's point; each long press removes it.
     */
    private Marker mMarker;
    private AnalyticsTracker tracker;
    /**
     * Kept only so onDestroy can unregister the update request made in centerOnLastLocation.
     */
    private LocationListener locationListener;
    /**
     * Latest lookup started by a long press, held so onDestroy can cancel it.
     */
    private GeocodeTask geocodeTask;
    /**
     * Chooses the starting view: the caller's point when both coordinates are non-zero, otherwise
     * the device location. An absent extra reads as 0, and either coordinate being exactly 0 takes
     * the device path, so latitude 0 with longitude 10 also centers on the device.
     */
    private void setupInitialLocation() {
        double latitude = getIntent().getDoubleExtra("latitude_key", 0);
        double longitude = getIntent().getDoubleExtra("longitude_key", 0);
        if (latitude == 0 || longitude == 0) {
            Toast.makeText(getBaseContext(), R.string.select_location_info, Toast.LENGTH_LONG).show();
            // Permission is asked only on API 23 and later, and only when both fine and coarse
            // location are denied; holding either one, or running below API 23, goes straight to
            // centerOnLastLocation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Two permission requests go out here with codes 8 and 5. While the first is
                // pending the second is cancelled, so the grant may come under either code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
            } else  centerOnLastLocation();

        } else {
            LatLng location = new LatLng(latitude,longitude);
            animateToLocation(location);
            MarkerOptions markerOptions = new MarkerOptions();
            // Anchoring at (0.5, 0.5) centers the point drawable on the coordinate instead of
            // standing its bottom edge there.
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.point));
            mMarker = mMap.addMarker(markerOptions.position(location));
        }
    }
    /**
     * Reached only from the else branch above, where a location permission is held or the API
     * predates runtime permissions, or after a grant in onRequestPermissionsResult, which is why
     * the missing-permission lint is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void centerOnLastLocation() {
        // Turns on the map's my-location layer before looking for a cached fix.
        mMap.setMyLocationEnabled(true);
     LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
            // getBestProvider with enabled-only set returns null when no provider is enabled,
            // and then there is no last known location.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
 
            if (location == null) {
                // The listener's callbacks are empty, so this request moves nothing on the map;
                // the camera stays where it was until a later call to this method finds a last
                // known location. The updates are removed in onDestroy.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
 
                            }
 
                            @Override
                            public void onStatusChanged(String provider,
                                    int status, Bundle extras) {
 
                            }
 
                            @Override
                            public void onProviderEnabled(String provider) {
 
                            }
 
                            @Override
                            public void onProviderDisabled(String provider) {
 
                            }
                        });
                
            } else {
            LatLng loct = new LatLng(location.getLatitude(), location.getLongitude());
       
            // With a cached fix the camera moves there, but unlike the caller's point no marker is
            // added.
            animateToLocation(loct);
            
          }
    }
        
    /**
     * Animates rather than jumps to the point at zoom 14 with bearing 0, so north stays up; shared
     * by the caller's point and the device location.
     */
    private void animateToLocation(LatLng location) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(14).bearing(0).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The screen view is reported once per creation.
        tracker = ((LocationHistoryApplication) getApplication()).getTracker();
        tracker.trackScreen(MapsActivity.class.getSimpleName());
        Toolbar toolbar  = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar's up arrow acts as Back, so the activity closes without
                        // setResult and the caller receives RESULT_CANCELED.
                        onBackPressed();
                    }
                });
        if (getIntent() != null) {

            // The caller names the place being picked; the places settings screen passes its home
            // or work string.
            getSupportActionBar().setTitle(getIntent().getStringExtra("title_key"));
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs once the map has loaded; nothing touches mMap before that callback.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Must be assigned before setupInitialLocation, which draws on the map.
        mMap = googleMap;
        setupInitialLocation();
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng location) {
                // Clears the caller's marker; the pressed point itself appears only as text in the
                // confirm dialog.
                if (mMarker != null) {
                    mMarker.remove();
                }
                // A fresh dialog per press is stored in the field so onDestroy can dismiss
                // whichever one is current.
                progressDialog = new ProgressDialog(MapsActivity.this);
            
                geocodeTask = new GeocodeTask(MapsActivity.this, progressDialog, location);
                geocodeTask.execute();
            }
        });
    }

    /**
     * A lookup still running is cancelled, so its dialogs never go to the finished window.
     */
    @Override
    protected void onDestroy() {
        if (geocodeTask != null) geocodeTask.cancel(true);
        if (progressDialog != null) progressDialog.dismiss();
        // Only set when centerOnLastLocation found no cached fix and asked for updates.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 8 and 5 are the two requests made in setupInitialLocation and are handled alike.
        // Only the first result, fine location, is checked; a denial leaves the camera at the
        // map's default view.
        switch (requestCode) {
            case 8:
            case 5:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    centerOnLastLocation();
                }
                break;
        }
    }

    /**
     * Carries the activity, the dialog it shows and hides, and the pressed point; a new instance
     * is made for each long press, since an AsyncTask can execute only once.
     */
    class GeocodeTask extends AsyncTask<Void, Void, String> {
        private final MapsActivity activity;
        private ProgressDialog progressDialog;
        private final LatLng location;

        public GeocodeTask(MapsActivity activity, ProgressDialog progressDialog, LatLng location) {
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.location = location;
        }

        /**
         * Returns the first address line of the single best match, or the coordinates as text when
         * there is none.
         */
        @Override
        protected String doInBackground(Void... params) {
            List<Address> addresses = null;
            StringBuilder address = new StringBuilder();
            Geocoder geoCoder = new Geocoder(this.activity);
            // A task cancelled by onDestroy gets onCancelled instead of onPostExecute, so this
            // empty string only stops work early and is never shown.
            if (isCancelled()) {
                return "";
            }
            try {
                // An IOException is only logged, so the task falls through to the coordinates just
                // as when no address matches.
                addresses = geoCoder.getFromLocation(location.latitude, location.longitude, 1);
            } catch (IOException e) {
                Logger.error("", e);
            }
            // Checked again because getFromLocation blocks during the lookup, and the activity may
            // be destroyed meanwhile.
            if (isCancelled()) {
                return "";
            }
            if (addresses != null && addresses.size() > 0) {
                address.append(addresses.get(0).getAddressLine(0));
                return address.toString();
            } else {
                // Without an address the point is named by its coordinates.
                return location.latitude + " : " + location.longitude;
            }
        }

        /**
         * Runs on the main thread after the lookup: hides the progress dialog, then asks the user
         * to keep or reject the point.
         */
        @Override
        protected void onPostExecute(final String address) {
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.home);
            // The address fills the format placeholder in the choose_location string.
            builder.setMessage(String.format(activity.getResources().getString(R.string.choose_location), address))
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // These keys are the ones PlacesSettingsFragment.onActivityResult
                            // reads; the LatLng travels as a Parcelable.
                            intent.putExtra("address_key", address);
                            intent.putExtra("latlang_key", location);
                            GeocodeTask.this.activity.setResult(Activity.RESULT_OK, intent);
                            // Finishing delivers RESULT_OK and the extras to the caller.
                            GeocodeTask.this.activity.finish();
                        }
                    })
                    .setNegativeButton(R.string.choose_another_location, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Rejecting only closes the dialog, leaving the map open for another
                            // long press.
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

}
