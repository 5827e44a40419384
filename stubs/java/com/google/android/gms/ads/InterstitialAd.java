/*
 * Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads), which is not served here.
 * It never fills: loadAd is answered, on the main looper, with a failed load (no fill) to its
 * listener; isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No check for an unset unit id here, unlike Google's InterstitialAd, which throws.
     */
    public void loadAd(AdRequest request) {
        AdListener.reportNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
