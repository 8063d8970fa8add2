/*
 * Notifies a listener when a work spec's run starts and finishes.
 */
package app.work;

import androidx.work.ListenableWorker;

public interface WorkCallback {
    void onWorkStarted(String workSpecId);
    void onWorkFinished(String workSpecId, ListenableWorker.Result workResult);
}
