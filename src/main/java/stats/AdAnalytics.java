package stats;

import util.Logger;

/**
 * The events that decide when ads are worth showing: loads, sign-ins and interstitials. Each is
 * logged.
 */
public final class AdAnalytics {

    /**
     * The only instance, since the constructor is private.
     */
    public static final AdAnalytics INSTANCE = new AdAnalytics();

    private AdAnalytics() {
    }

    /**
     * Events go only to the log, under an "AdAnalytics" prefix.
     */
    private void event(String name) {
        Logger.debug("AdAnalytics " + name);
    }

    public void onLoadSuccess() {
        event("load_success");
    }

    public void onFetchError() {
        event("fetch_error");
    }

    public void onLoadError() {
        event("load_error");
    }

    public void onSignError() {
        event("sign_error");
    }

    public void onLoginLoaded() {
        event("login_loaded");
    }

    public void onLoginFailed() {
        event("login_failed");
    }

    public void onInterstitialShow() {
        event("interstitial_show");
    }
}
