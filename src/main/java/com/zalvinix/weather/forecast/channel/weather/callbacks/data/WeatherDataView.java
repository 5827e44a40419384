package com.zalvinix.weather.forecast.channel.weather.callbacks.data;

/**
 * A weather screen showing the time of day; called on each minute tick.
 */
public interface WeatherDataView {
    /**
     * Called for TIME_TICK on dataListeners and for TIME_FORMAT on unitEvents.
     */
    void updateTimeText();
}
