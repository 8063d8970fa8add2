/*
 * Runs on the UI thread after a successful load and hands the full series and the callback's date
 * to the activity's onDataLoaded.
 */
package com.dalrotra.locationhistory.main;

import androidx.collection.LongSparseArray;

import java.util.List;

import app.locationhistory.LocationPoint;

class ShowDataRunnable implements Runnable {
    final LoadCallback callback;
    final LongSparseArray<List<LocationPoint>> data;

    ShowDataRunnable(LoadCallback callback, LongSparseArray<List<LocationPoint>> data) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {
        callback.activity.onDataLoaded(callback.date, data);
    }
}
