package com.zalvinix.weather.forecast.channel.models;

/**
 * The user's settings, stored as JSON in preferences under KEY_SETTINGS.
 */
public class Settings {
    /**
     * A new Settings has every option off.
     */
    public boolean isTemperatureF;
    public boolean isTimeFormat12;
    public boolean isLockScreen;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
}
