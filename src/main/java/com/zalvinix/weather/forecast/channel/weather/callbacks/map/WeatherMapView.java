package com.zalvinix.weather.forecast.channel.weather.callbacks.map;

/**
 * A weather screen told when the saved places change.
 */
public interface WeatherMapView {
    void onCurrentLocationChanged();

    void onLocationAdded();

    void onLocationRemoved();
}
