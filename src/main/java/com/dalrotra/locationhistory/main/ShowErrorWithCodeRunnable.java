/*
 * Runs on the UI thread after a fetch error that carries a code. It draws any partial series,
 * offers a retry snackbar with the error text and hides the progress indicator.
 */
package com.dalrotra.locationhistory.main;

import androidx.collection.LongSparseArray;

import com.dalrotra.locationhistory.R;

import java.util.List;

import app.locationhistory.LocationPoint;

class ShowErrorWithCodeRunnable implements Runnable {
    final LoadCallback callback;
    final LongSparseArray<List<LocationPoint>> data;
    final int errorCode;

    ShowErrorWithCodeRunnable(LoadCallback callback, LongSparseArray<List<LocationPoint>> data, int errorCode) {
        this.callback = callback;
        this.data = data;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (data.size() != 0) {
            callback.activity.onDataLoaded(callback.date, data);
        }
        // errorCode is passed as a format argument to the data_fetch_error string.
        callback.activity.showRetrySnackbar(callback.activity.getString(R.string.data_fetch_error, errorCode));
        callback.activity.hideProgress();
    }
}
