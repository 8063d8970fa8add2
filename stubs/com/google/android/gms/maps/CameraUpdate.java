/*
 * Stand-in for Google Maps (the Maps SDK draws its map on the Play services host, which is not
 * here). It draws no tiles; it keeps what the app adds so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Where the camera goes: a position, or bounds fitted into a width and height with padding. */
public final class CameraUpdate {
    public final CameraPosition position;
    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
