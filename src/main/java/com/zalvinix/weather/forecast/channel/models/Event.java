package com.zalvinix.weather.forecast.channel.models;

/**
 * Posted on the EventBus.
 */
public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
