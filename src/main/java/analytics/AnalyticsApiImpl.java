package analytics;

import android.content.Context;
import android.os.Bundle;

import appcore.AppInstance;
import appcore.DataCollectionChange;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.measurement.zzee;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import events.EventSubscriber;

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
     * @param app The {@link AppInstance}.
     * @param context Android {@link Context}.
     * @param publisher Used to follow changes of the default data collection setting.
     * @return The shared {@link AnalyticsApi} instance.
     */
    @KeepForSdk
    public static AnalyticsApi getInstance(
            AppInstance app, Context context, EventSubscriber publisher) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(publisher);
        // A context whose application context is null is rejected before anything is created.
        Preconditions.checkNotNull(context.getApplicationContext());
        // Double-checked locking: the volatile field lets later calls skip the lock, and the inner
        // check stops two threads from both creating an instance.
        if (instance == null) {
            synchronized (AnalyticsApiImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only the default app follows data collection changes and passes its default
                    // setting. Other apps get an empty bundle.
                    if (app.isDefaultApp()) {
                        publisher.subscribe(
                                DataCollectionChange.class,
                                Runnable::run,
                                (event) -> {
                                    boolean enabled = ((DataCollectionChange) event.getPayload()).enabled;
                                    // Taking the class lock makes an event from another thread
                                    // wait until the outer block has assigned instance. The new
                                    // flag is then forwarded to that instance's sdk.
                                    synchronized (AnalyticsApiImpl.class) {
                                            ((AnalyticsApiImpl)
                                                            Preconditions.checkNotNull(instance))
                                                    .sdk.zza(enabled);
                                    }
                                });
                        bundle.putBoolean(
                                "dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance =
                            new AnalyticsApiImpl(
                                    zzee.zzg(context, null, null, null, bundle)
                                            .zzd());
                }
            }
        }
        return instance;
    }
}
