package com.zalvinix.weather.forecast.channel;

/**
 * Parsed from strings at runtime, so these are not compile-time constants and their uses are not
 * inlined.
 */
public final class FeatureFlags {
    public static final boolean primaryFlag = Boolean.parseBoolean("false");
    public static final boolean secondaryFlag = Boolean.parseBoolean("false");
    public static final boolean tertiaryFlag = Boolean.parseBoolean("true");
    public static final boolean quaternaryFlag = Boolean.parseBoolean("false");
}
