package com.zalvinix.weather.forecast.channel.models.weather;

/**
 * One entry of the reply's "hourly" data: the fields of "currently" and the ozone; passed in Bundles.
 */
public class DataHour extends Currently {
    /**
     * Serializable through Currently, which is what lets it go in Bundles.
     */
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
