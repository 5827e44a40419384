/*
 * Marker interface for component views, adding nothing to ActivityView.
 */
package com.zalvinix.weather.forecast.channel.base;

public interface ComponentView extends ActivityView{
}
