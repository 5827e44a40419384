package com.zalvinix.weather.forecast.channel.weather.callbacks.alert;

/**
 * A weather screen told when its data or a display setting (the background) changes.
 */
public interface WeatherAlertView {
    void onWeatherDataUpdated();

    /**
     * Called by send() for DISPLAY on the views in alertListeners.
     */
    void onDisplaySettingChanged();
}
