/*
 * Runs on the UI thread after a cancelled load and shows a short loading message through the toast
 * kept in the callback.
 */
package com.dalrotra.locationhistory.main;

import android.widget.Toast;

import com.dalrotra.locationhistory.R;

class ShowLoadingToastRunnable implements Runnable {
    final LoadCallback callback;

    ShowLoadingToastRunnable(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The previous toast is cancelled first, so repeated cancellations replace the message
        // instead of queueing several toasts.
        if (callback.loadingToast != null) {
            callback.loadingToast.cancel();
        }
        callback.loadingToast = Toast.makeText(callback.activity.getBaseContext(), R.string.loading_task_message, Toast.LENGTH_SHORT);
        callback.loadingToast.show();
    }
}
