package com.dalrotra.locationhistory.main;

/**
 * Reverts the selected date to the last successful date, then asks the user to sign in.
 */
class ApplyPendingRunnable implements Runnable {
    final LoadCallback callback;

    ApplyPendingRunnable(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.selectedDate = callback.activity.lastDate;
        callback.activity.showSignInDialog();
        callback.activity.hideProgress();
    }
}
