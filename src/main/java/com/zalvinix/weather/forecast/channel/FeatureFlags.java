/*
 * Static boolean switches, parsed from string literals when the class loads; the ads and
 * native-app flags are off and flagC is on.
 */
package com.zalvinix.weather.forecast.channel;

public final class FeatureFlags {
    public static final boolean adsEnabled = Boolean.parseBoolean("false");
    public static final boolean bannerAdsEnabled = Boolean.parseBoolean("false");
    public static final boolean flagC = Boolean.parseBoolean("true");
    public static final boolean isNativeApp = Boolean.parseBoolean("false");
}
