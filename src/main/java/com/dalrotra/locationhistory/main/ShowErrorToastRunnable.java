/*
 * Runs on the UI thread after a fetch error. It draws any partial series, makes the toolbar
 * visible, shows a short error toast and hides the progress indicator.
 */
package com.dalrotra.locationhistory.main;

import android.view.View;
import android.widget.Toast;

import androidx.collection.LongSparseArray;

import com.dalrotra.locationhistory.R;

import java.util.List;

import app.locationhistory.LocationPoint;

class ShowErrorToastRunnable implements Runnable {
    final LoadCallback callback;
    final LongSparseArray<List<LocationPoint>> data;

    ShowErrorToastRunnable(LoadCallback callback, LongSparseArray<List<LocationPoint>> data) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {
        // onDataLoaded is called only when the partial series has at least one key; a size of 0
        // skips it.
        if (data.size() != 0) {
            callback.activity.onDataLoaded(callback.date, data);
        }
        callback.activity.toolbar.setVisibility(View.VISIBLE);
        Toast.makeText(callback.activity.getBaseContext(), callback.activity.getString(R.string.data_fetch_error), Toast.LENGTH_SHORT).show();
        callback.activity.hideProgress();
    }
}
