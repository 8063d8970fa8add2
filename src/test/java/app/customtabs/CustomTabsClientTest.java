/*
 * Binds a CustomTabsClient to a fake browser service that Robolectric hands back for the bind,
 * then drives warm-up and session creation through the client. The fake records the flags passed
 * to warmup and grants sessions only while its open field is true. This lets the test check that
 * the client forwards calls across the binder and reports a refused session as null.
 */
package app.customtabs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsClientTest {

    /** A browser's Custom Tabs service that accepts sessions while open is true. */
    static class Provider extends ICustomTabsService.Stub {
        /**
         * newSession returns this field, so setting it to false makes the service refuse every new
         * session.
         */
        boolean open = true;
        /**
         * Holds the flags of the last warmup call; -1 shows that warmup has not been called yet.
         */
        long warmedUp = -1;

        public boolean warmup(long flags) { warmedUp = flags; return true; }
        public boolean newSession(ICustomTabsCallback callback) { return open; }
        public boolean mayLaunchUrl(ICustomTabsCallback c, Uri url, Bundle extras, List<Bundle> others) { return false; }
        public Bundle extraCommand(String command, Bundle args) { return null; }
        public boolean updateVisuals(ICustomTabsCallback c, Bundle bundle) { return false; }
        public boolean requestPostMessageChannel(ICustomTabsCallback c, Uri origin) { return false; }
        public int postMessage(ICustomTabsCallback c, String message, Bundle extras) { return 0; }
        public boolean validateRelationship(ICustomTabsCallback c, int relation, Uri origin, Bundle extras) { return false; }
    }

    @Test
    public void bindsWarmsUpAndOpensASession() {
        Context context = RuntimeEnvironment.getApplication();
        Provider provider = new Provider();
        ComponentName browser = new ComponentName("org.browser", "org.browser.TabsService");
        // Robolectric returns this binder to any bindService aimed at this component, so the
        // client talks to the provider object directly.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(browser, provider);
        // One-slot array, because the anonymous callback can only store the client it receives
        // into an effectively final holder.
        CustomTabsClient[] bound = new CustomTabsClient[1];
        // The return value only says that binding began; the connected callback runs later, once
        // the main looper is idled.
        assertTrue(CustomTabsClient.bindCustomTabsService(context, "org.browser", new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                bound[0] = client;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }));
        // Delivers the posted service connection, which fills bound[0]; without it the next line
        // would dereference null.
        ShadowLooper.idleMainLooper();

        // The flags value 7 must reach the service unchanged, which the following check reads
        // back.
        assertTrue(bound[0].warmUp(7));
        assertTrue(provider.warmedUp == 7);
        assertNotNull(bound[0].newSession(new CustomTabsCallback()));
        provider.open = false;
        // Once the service refuses, newSession gives null instead of a session object.
        assertNull(bound[0].newSession(new CustomTabsCallback()));
    }
}
