/*
 * Stand-in for the Google Mobile Ads SDK (not served here, and there is no ad server to reach):
 * every load fails with "no fill", so no ad is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner's place: it stays empty, as no ad ever loads. */
public final class AdView extends View {
    private AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; the SDK loads an ad.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    /** The last request made, or null when none was. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
