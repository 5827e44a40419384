/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads), which is not served here.
 * The ad stand-ins never fill: they only ever call onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
