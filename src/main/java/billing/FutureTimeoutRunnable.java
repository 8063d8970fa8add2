package billing;

import com.google.android.gms.internal.play_billing.zza;

import java.util.concurrent.Future;

/**
 * Cancels the given future if it has not finished yet, then runs the optional timeout callback.
 */
public final class FutureTimeoutRunnable
        implements Runnable {
    public final Future future;
    public final Runnable timeoutCallback;

    public FutureTimeoutRunnable(Future future, Runnable timeoutCallback) {
        this.future = future;
        this.timeoutCallback = timeoutCallback;
    }

    /**
     * Meant to run after a delay: only a task that is neither done nor cancelled is interrupted.
     */
    @Override
    public final void run() {
        // If the task already finished, the timeout callback never runs.
        if (!future.isDone() && !future.isCancelled()) {
            // Passing true interrupts the running thread as well as marking the future cancelled.
            future.cancel(true);
            zza.zzk("BillingClient", "Async task is taking too long, cancel it!");
            if (timeoutCallback != null) {
                timeoutCallback.run();
            }
        }

    }
}
