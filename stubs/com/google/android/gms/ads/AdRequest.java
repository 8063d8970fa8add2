/*
 * Stand-in for the Google Mobile Ads SDK (not served here, and there is no ad server to reach):
 * every load fails with "no fill", so no ad is ever shown.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
