package com.zalvinix.weather.forecast.channel.weather.callbacks.forecast;

/**
 * A weather screen showing wind, pressure and precipitation; told when their unit changes.
 */
public interface WeatherForecastView {
    /**
     * Called by send() for WIND_SPEED, PRESSURE and PRECIPITATION, in that order, on
     * forecastListeners.
     */
    void refreshWindSpeed();

    void updatePressureUnit();

    void updatePrecipitationUnit();
}
