/*
 * Checks under Robolectric that the analytics connector and the Kotlin-extension FirebaseAnalytics
 * accessor each return one shared instance. A FirebaseApp is started from hand-built options
 * first, because both lookups resolve against an initialised app.
 */
package analytics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.events.Subscriber;
import com.google.firebase.ktx.Firebase;

import firebase.FirebaseAnalyticsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsApiImplTest {

    @Test
    public void theConnectorAndFirebaseAnalyticsAreShared() {
        Context context = RuntimeEnvironment.getApplication();
        // The builder is given only an application id, an API key and a project id, which are
        // enough for initializeApp here.
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        Subscriber subscriber = app.get(Subscriber.class);
        AnalyticsApi first = AnalyticsApiImpl.getInstance(app, context, subscriber);
        assertNotNull(first);
        // A second call with the same app, context and subscriber must return the very object from
        // the first call, not a new connector.
        assertSame(first, AnalyticsApiImpl.getInstance(app, context, subscriber));

        // Two calls on the same Firebase entry point must also yield one FirebaseAnalytics object.
        assertSame(FirebaseAnalyticsKt.getOrInitAnalytics(Firebase.INSTANCE),
                FirebaseAnalyticsKt.getOrInitAnalytics(Firebase.INSTANCE));
    }
}
