/*
 * Holds one analytics tracker, one data loader and one background executor for the whole process,
 * each created on the first call to its getter and returned again on every later call.
 */
package com.dalrotra.locationhistory.main;

import android.app.Application;

import task.BackgroundExecutor;

import history2.DataLoader;

import util.AnalyticsTracker;

public class LocationHistoryApplication extends Application {
    /**
     * Each field stays null until its getter first runs, so callers use the getters and not the
     * fields.
     */
    private AnalyticsTracker tracker;
    private DataLoader dataLoader;
    private BackgroundExecutor executor;

    public AnalyticsTracker getTracker() {
        if (tracker == null) {
            tracker = new AnalyticsTracker(this);
        }
        return tracker;
    }

    public DataLoader getDataLoader() {
        if (dataLoader == null) {
            dataLoader = new DataLoader(getApplicationContext());
        }
        return dataLoader;
    }

    public BackgroundExecutor getExecutor() {
        if (executor == null) {
            executor = new BackgroundExecutor();
        }
        return executor;
    }
}
