/*
 * Marker interface extending MvpView that adds no methods of its own.
 */
package com.zalvinix.weather.forecast.channel.base;

public interface ActivityView extends MvpView{}
