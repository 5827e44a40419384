package com.zalvinix.weather.forecast.channel.models.weather;

/**
 * The forecast reply (Dark Sky shape, "us" units: °F, mph, mbar, inches, times in Unix seconds)
 * plus two fields the app adds before caching it: the address name and the update time (ms).
 * offset is the time zone's offset in hours, e.g. "-5" or "5.5".
 */
public class WeatherEntity {
    private String timezone;
    /**
     * Text, so parse it before use: "5.5" is 5 h 30 min, 5.5 × 3,600,000 = 19,800,000 ms.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Null on a fresh reply until setAddressFormatted runs.
     */
    private String addressFormatted;
    /**
     * Milliseconds, unlike the reply's seconds; compare it with System.currentTimeMillis().
     */
    private long updatedTime;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
