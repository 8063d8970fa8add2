package com.dalrotra.locationhistory.main;

import androidx.collection.SparseArrayCompat;

import java.util.List;

import o3.LocationPoint;

/**
 * Passes the full loaded series to the activity for the requested date.
 */
class ShowDataRunnable implements Runnable {
    final LoadCallback callback;
    final SparseArrayCompat<List<LocationPoint>> data;

    ShowDataRunnable(LoadCallback callback, SparseArrayCompat<List<LocationPoint>> data) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {
        callback.activity.onDataLoaded(callback.date, data);
    }
}
