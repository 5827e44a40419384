package com.zalvinix.weather.forecast.channel.format;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalvinix.weather.forecast.channel.R;

/**
 * Builds the ads, starts their loading, and moves an ad view into the container that shows it.
 */
public class AdHelper {

    private static AdView createAdView(Context context, String adUnitId, AdSize size, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        // The listener is set before loading starts, so no load event is missed.
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static AdView createBannerAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView createLargeBannerAd(Context context, String adUnitId, AdListener listener) {
        // MEDIUM_RECTANGLE is the 300x250 size, larger than BANNER.
        return createAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /**
     * A banner with the main banner id from the resources.
     */
    public static AdView createResourceBannerAd(Context context, AdListener listener) {
        return createBannerAd(context, context.getString(R.string.banner_id_main), listener);
    }

    public static InterstitialAd createInterstitialAd(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        // Loading starts at creation, as for the banners above.
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * Shows the ad alone in the container, taking it out of the container it was in before. Does
     * nothing while the ad has not been built.
     */
    public static void attachAdView(ViewGroup container, View adView) {
        if (container == null || adView == null) {
            return;
        }
        // A view can have only one parent, and addView throws IllegalStateException if the ad is
        // still attached elsewhere.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clearing first leaves this ad as the container's only child.
        container.removeAllViews();
        container.addView(adView);
    }
}
