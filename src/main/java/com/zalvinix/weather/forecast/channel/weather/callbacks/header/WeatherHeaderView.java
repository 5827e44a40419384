package com.zalvinix.weather.forecast.channel.weather.callbacks.header;

/**
 * A weather screen showing temperatures, times and dates; told when their format changes.
 */
public interface WeatherHeaderView {
    /**
     * Called for TEMPERATURE, TIME_FORMAT and DATE_FORMAT on the views in headerListeners.
     */
    void onTemperatureUnitChanged();

    void onTimeFormatChanged();

    void onDateFormatChanged();
}
