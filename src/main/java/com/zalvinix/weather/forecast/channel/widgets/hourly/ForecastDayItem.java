package com.zalvinix.weather.forecast.channel.widgets.hourly;

/**
 * One row of a widget list. time is in ms; temperatures in °F.
 */
public class ForecastDayItem {
    /**
     * Public fields filled by the caller; none of the values is checked.
     */
    public String icon;
    public long time;
    public double temperatureMin;
    public double temperatureMax;
}
