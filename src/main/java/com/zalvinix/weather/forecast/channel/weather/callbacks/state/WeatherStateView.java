package com.zalvinix.weather.forecast.channel.weather.callbacks.state;

/**
 * A weather view that is started and stopped.
 */
public interface WeatherStateView {
    void onStarted();

    void onStopped();
}
