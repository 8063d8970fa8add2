/*
 * Wraps the measurement SDK behind AnalyticsApi and keeps one process-wide instance, created on
 * the first getInstance call under a class-level lock. For the default app, the first call also
 * subscribes to data-collection default changes and forwards each new value to the SDK. It passes
 * the current default setting to the SDK when the SDK is built.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Wraps the measurement SDK and keeps a single shared instance. */
public class AnalyticsApiImpl implements AnalyticsApi {

    @VisibleForTesting final AppMeasurementSdk sdk;
    @VisibleForTesting final Map listeners;
    private static volatile AnalyticsApi instance;

    AnalyticsApiImpl(AppMeasurementSdk sdk) {
        Preconditions.checkNotNull(sdk);
        this.sdk = sdk;
        this.listeners = new ConcurrentHashMap<>();
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @param app The {@link FirebaseApp}.
     * @param context Android {@link Context}.
     * @param publisher Used to follow changes of the default data collection setting.
     * @return The shared {@link AnalyticsApi} instance.
     */
    @KeepForSdk
    public static AnalyticsApi getInstance(
            FirebaseApp app, Context context, Subscriber publisher) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(publisher);
        // The application context must also be non-null, not just the passed context.
        Preconditions.checkNotNull(context.getApplicationContext());
        // Double-checked locking: the volatile field lets later calls skip the lock once the
        // instance exists.
        if (instance == null) {
            synchronized (AnalyticsApiImpl.class) {
                if (instance == null) {
                    // Sized for the single flag that only the default app writes; other apps pass
                    // it empty.
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        publisher.subscribe(
                                DataCollectionDefaultChange.class,
                                Runnable::run,
                                (event) -> {
                                    boolean enabled = event.getPayload().enabled;
                                    // The handler takes the same class lock, so an event published
                                    // on another thread during this block waits until instance has
                                    // been assigned.
                                    synchronized (AnalyticsApiImpl.class) {
                                            ((AnalyticsApiImpl)
                                                            Preconditions.checkNotNull(instance))
                                                    .sdk.setMeasurementEnabled(enabled);
                                    }
                                });
                        bundle.putBoolean(
                                "dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance =
                            new AnalyticsApiImpl(
                                    AppMeasurementSdk.getInstance(context, null, null, null, bundle));
                }
            }
        }
        return instance;
    }
}
