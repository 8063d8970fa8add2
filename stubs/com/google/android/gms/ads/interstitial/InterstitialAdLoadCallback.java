/*
 * Stand-in for the Google Mobile Ads SDK (not served here, and there is no ad server to reach):
 * every load fails with "no fill", so no ad is ever shown.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
