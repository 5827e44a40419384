package com.zalvinix.weather.forecast.channel.widgets.hourly;

/**
 * One row of a widget list. time is in ms; temperatures in °F. The hourly factory fills
 * temperatureMin/Max, the transparent widgets' factory minTemp/maxTemp.
 */
public class ForecastDayItem {
    public String icon;
    public long time;
    public double temperatureMin;
    public double temperatureMax;
    public double minTemp;
    public double maxTemp;
}
