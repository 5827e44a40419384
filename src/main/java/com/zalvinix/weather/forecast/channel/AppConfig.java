package com.zalvinix.weather.forecast.channel;

/**
 * App settings fixed at build time.
 */
public final class AppConfig {
    /** Whether the home screen loads its banners and interstitials. */
    public static final boolean adsEnabled = true;
    /** When set, the splash does not wait the extra time for the open-app ad. */
    public static final boolean skipSplashDelay = false;
}
