/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads), which is not served here.
 * A plain FrameLayout that never fills: every loadAd is answered, on the main looper, with a
 * failed load (no fill) to its listener, so the app's own retry and hide paths run. No ad server
 * is asked, so the size and unit id are not kept.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Google's AdView throws here if the size or unit id is unset; this one does not.
     */
    public void loadAd(AdRequest request) {
        AdListener.reportNoFill(adListener);
    }
}
