package com.zalvinix.weather.forecast.channel.models;

/**
 * The units the radar screen shows: temperature "F" or "C", and a WindSpeed name.
 */
public class AppSettings {
    public String temperatureUnit;
    public String windSpeedUnit;

    /**
     * Both units are stored as given; nothing here checks them against "F", "C" or a WindSpeed
     * name.
     */
    public AppSettings(String temperatureUnit, String windSpeedUnit) {
        this.temperatureUnit = temperatureUnit;
        this.windSpeedUnit = windSpeedUnit;
    }
}
