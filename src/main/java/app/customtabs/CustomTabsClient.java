package app.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.text.TextUtils;

/**
 * Exposes the interface to interact with a Custom Tabs provider. Can be
 * used to create new Custom Tabs sessions.
 */
public class CustomTabsClient {

    /**
     * Held for the client's lifetime. Every call below goes through it.
     */
    private final ICustomTabsService service;
    private final ComponentName componentName;

    /* package */ CustomTabsClient(ICustomTabsService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }

    /**
     * Asks the Custom Tabs provider to warm up.
     * Returns false if the remote call fails.
     */
    public boolean warmUp(long flags) {
        try {
            // Flags are passed through unchanged.
            return service.warmup(flags);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * @return a {@link CustomTabsSession} to interact with the Custom Tabs
     *         provider or null.
     */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        // Every callback from the provider is ignored by this session.
        ICustomTabsCallback.Stub wrapper = new ICustomTabsCallback.Stub() {
            private Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void onMessageChannelReady(Bundle extras) {

            }

            @Override
            public void onNavigationEvent(final int navigationEvent, final Bundle extras) {

            }

            @Override
            public void extraCallback(String relation, Bundle extras) {

            }

            @Override
            public void onPostMessage(String messageChannelUri, Bundle extras) {

            }

            @Override
            public void onRelationshipValidationResult(int originType, Uri origin, boolean savePreference, Bundle extras) {

            }
        };

        try {
            // Returns null, with no session built, when the provider rejects the wrapper or the
            // remote call fails.
            if (!service.newSession(wrapper)) return null;
        } catch (RemoteException e) {
            return null;
        }

        // The session keeps the same wrapper, so the provider identifies it by that object.
        CustomTabsSession session = new CustomTabsSession(service, wrapper, componentName);

        return session;
    }

    /**
     * Binds to a Custom Tabs Service implemented by the given package.
     *
     * @param context {@link Context} to use while connecting to the service.
     * @param packageName The package name of the target service, {@code null} if it is okay to
     *        bind to any service that responds to the specific intent.
     * @param connection Connection object to be used to get a {@link CustomTabsClient}.
     * @return true for success.
     */
    public static boolean bindCustomTabsService(
        Context context,
        String packageName,
        CustomTabsServiceConnection connection) {

        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        // A null or empty package leaves the intent implicit, so any provider that handles the
        // action may be bound.
        if (!TextUtils.isEmpty(packageName)) intent.setPackage(packageName);
        // BIND_AUTO_CREATE starts the service if needed. BIND_WAIVE_PRIORITY keeps the binding
        // from raising the provider's process priority. Returns false when nothing could be bound.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }
}
