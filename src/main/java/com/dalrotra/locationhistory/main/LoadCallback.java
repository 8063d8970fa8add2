/*
 * Receives DataLoader outcomes for one date and forwards them to LocationHistoryMapActivity. Each
 * callback first logs the outcome to the activity's event log and, except for cancellation, to
 * AdAnalytics. It then drops the result when accountId differs from the current user's id, so a
 * load finished for another account never reaches the screen. Results that pass are wrapped in a
 * matching Show*Runnable and posted with runOnUiThread, because the runnables touch views and
 * toasts.
 */
package com.dalrotra.locationhistory.main;

import android.widget.Toast;

import androidx.collection.LongSparseArray;

import java.util.Date;
import java.util.List;

import app.locationhistory.LocationPoint;
import app.locationhistory.AccountUtils;

import stats.AdAnalytics;

import history2.DataLoader;

/**
 * Callback for loading the location history
 */
class LoadCallback implements DataLoader.DataLoaderListener {
    final LocationHistoryMapActivity activity;
    /**
     * The day this load is for; the runnables pass it back to onDataLoaded together with the
     * series.
     */
    final Date date;
    /**
     * Most recent loading toast, kept here so ShowLoadingToastRunnable can cancel it before
     * showing the next one.
     */
    Toast loadingToast;

    LoadCallback(LocationHistoryMapActivity activity, Date date) {
        this.activity = activity;
        this.date = date;
    }

    @Override
    public void onLoadCancelled(String accountId, LongSparseArray<List<LocationPoint>> partialSeries) {
        activity.logEvent("Load", "load_cancel");
        // Throws if getUserId returns null; the accountId argument may be null without harm.
        if (!AccountUtils.getUserId(activity.getBaseContext()).equals(accountId)) {
            return;
        }
        // A cancelled load only shows the loading message; the partial series is not used.
        activity.runOnUiThread(new ShowLoadingToastRunnable(this));
    }

    @Override
    public void onFetchError(String accountId, LongSparseArray<List<LocationPoint>> partialSeries) {
        AdAnalytics.INSTANCE.onFetchError();
        activity.logEvent("Load", "fetch_error");
        if (!AccountUtils.getUserId(activity.getBaseContext()).equals(accountId)) {
            return;
        }
        // The partial series goes along so any points fetched before the error can still be drawn.
        activity.runOnUiThread(new ShowErrorToastRunnable(this, partialSeries));
    }

    @Override
    public void onFetchErrorWithCode(String accountId, LongSparseArray<List<LocationPoint>> partialSeries, int errorCode) {
        AdAnalytics.INSTANCE.onLoadError();
        // Unlike onFetchError, the numeric code is tracked here and later shown in a retry
        // snackbar instead of a toast.
        activity.trackEvent("Load", "fetch_error", "error_code-" + errorCode);
        if (!AccountUtils.getUserId(activity.getBaseContext()).equals(accountId)) {
            return;
        }
        activity.runOnUiThread(new ShowErrorWithCodeRunnable(this, partialSeries, errorCode));
    }

    @Override
    public void onLoadSuccess(String accountId, LongSparseArray<List<LocationPoint>> series) {
        AdAnalytics.INSTANCE.onLoadSuccess();
        activity.logEvent("Load", "load_successful");
        if (!AccountUtils.getUserId(activity.getBaseContext()).equals(accountId)) {
            return;
        }
        // Only this path hands over a complete series.
        activity.runOnUiThread(new ShowDataRunnable(this, series));
    }

    @Override
    public void onSignError(String accountId, LongSparseArray<List<LocationPoint>> partialSeries) {
        AdAnalytics.INSTANCE.onSignError();
        activity.logEvent("Load", "load_sign_error");
        if (!AccountUtils.getUserId(activity.getBaseContext()).equals(accountId)) {
            return;
        }
        // A sign error shows the sign-in dialog instead of any data.
        activity.runOnUiThread(new ShowSignInRunnable(this));
    }
}
