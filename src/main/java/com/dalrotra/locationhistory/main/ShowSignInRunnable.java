package com.dalrotra.locationhistory.main;

/**
 * Reverts the selected date to the last successful date, then asks the user to sign in.
 */
class ShowSignInRunnable implements Runnable {
    final LoadCallback callback;

    ShowSignInRunnable(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The date is reverted before any dialog, so the screen keeps the last date that loaded.
        callback.activity.selectedDate = callback.activity.lastDate;
        // The progress dialog goes first: the sign-in dialog is not shown over it.
        callback.activity.hideProgress();
        callback.activity.showSignInDialog();
    }
}
