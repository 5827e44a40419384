/*
 * Keeps the header view given at construction in a final field, so each controller stays tied to
 * one view.
 */
package com.zalvinix.weather.forecast.channel.weather.controller;

import com.zalvinix.weather.forecast.channel.weather.callbacks.header.WeatherHeaderView;

/**
 * Controller of one weather screen.
 */
public class WeatherController {
    private final WeatherHeaderView view;

    public WeatherController(WeatherHeaderView view) {
        this.view = view;
    }
}
