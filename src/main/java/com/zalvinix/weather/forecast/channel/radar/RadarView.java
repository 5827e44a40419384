package com.zalvinix.weather.forecast.channel.radar;

import com.zalvinix.weather.forecast.channel.base.MvpView;
import com.zalvinix.weather.forecast.channel.models.AppSettings;

/**
 * Screen contract. It also takes radar type selections, so the drop menu can report to the view
 * directly.
 */
public interface RadarView extends MvpView, RadarTypeListener {
    /**
     * Show radar from url
     * @param url for show
     */
    void showUrl(String url);

    /**
     * Show app settings
     * @param settings for forecast
     */
    void showSettings(AppSettings settings);
}
