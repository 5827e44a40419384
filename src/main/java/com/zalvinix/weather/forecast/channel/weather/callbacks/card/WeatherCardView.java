package com.zalvinix.weather.forecast.channel.weather.callbacks.card;

/**
 * A weather screen or page that is shown and hidden.
 */
public interface WeatherCardView {
    void onVisible();

    void onHidden();
}
