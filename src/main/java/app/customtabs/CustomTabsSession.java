package app.customtabs;

import android.content.ComponentName;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

/**
 * A session opened with a Custom Tabs provider: the provider's service, the callback it knows the
 * session by, and the provider's component.
 */
public final class CustomTabsSession {

    private final ICustomTabsService service;
    private final ICustomTabsCallback callback;
    private final ComponentName componentName;

    /**
     * Package-private, so only app.customtabs opens sessions. The callback is what the provider's
     * service knows this session by.
     */
    CustomTabsSession(ICustomTabsService service, ICustomTabsCallback callback, ComponentName componentName) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
    }
}
