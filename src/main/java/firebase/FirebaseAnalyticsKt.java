/*
 * Lazily creates one shared FirebaseAnalytics from the default app's application context, using
 * double-checked locking on a private lock object.
 */
package firebase;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.ktx.FirebaseKt;

public final class FirebaseAnalyticsKt {

    private static volatile FirebaseAnalytics analyticsInstance;

    private static final Object analyticsLock = new Object();

    public static final FirebaseAnalytics getOrInitAnalytics(Firebase firebase) {
        if (analyticsInstance == null) {
            synchronized (analyticsLock) {
                // Rechecks inside the lock so two racing callers create only one instance.
                if (getAnalyticsInstance() == null) {
                    setAnalyticsInstance(
                        FirebaseAnalytics.getInstance(FirebaseKt.getApp(Firebase.INSTANCE).getApplicationContext())
                    );
                }
            }
        }
        return analyticsInstance;
    }

    public static final FirebaseAnalytics getAnalyticsInstance() {
        return analyticsInstance;
    }

    /**
     * Writes without the lock; a value set here is what later calls return.
     */
    public static final void setAnalyticsInstance(FirebaseAnalytics value) {
        analyticsInstance = value;
    }
}
