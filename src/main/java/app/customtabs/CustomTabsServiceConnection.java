package app.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

/**
 * Callbacks for service connection.
 */
public abstract class CustomTabsServiceConnection implements ServiceConnection {
    /**
     * Called after the custom tabs service has been connected to.
     * @param componentName A {@link ComponentName} object referencing the connected service.
     * @param customTabsClient The Client object that can be used to communicate to the provider.
     */
    public abstract void onCustomTabsServiceConnected(ComponentName componentName,
                                                      CustomTabsClient customTabsClient);

    /**
     * Final so subclasses cannot skip building the client. They get it through
     * onCustomTabsServiceConnected.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ICustomTabsService serviceBinder =  ICustomTabsService.Stub.asInterface(service);
        // The client is built from the same component name that is passed on to the callback.
        CustomTabsClient client = new CustomTabsClient(serviceBinder, name) {
        };

        onCustomTabsServiceConnected(name, client);
    }
}
