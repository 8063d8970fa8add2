/*
 * Stand-in for Google Maps (the Maps SDK draws its map on the Play services host, which is not
 * here). It draws no tiles; it keeps what the app adds so that a run can read it.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
