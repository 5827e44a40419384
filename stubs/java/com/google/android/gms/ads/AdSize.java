/*
 * Stand-in for Google Mobile Ads' AdSize (play-services-ads), which is not served here.
 * Sizes in dp; AdView drops the size, as no ad is loaded.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    /**
     * The width and height are dropped here, where Google's AdSize keeps them.
     */
    public AdSize(int width, int height) {
    }
}
