package com.zalvinix.weather.forecast.channel.radar;

import com.zalvinix.weather.forecast.channel.models.radar.RadarType;

/**
 * Callback for a radar type chosen from the drop menu.
 */
public interface RadarTypeListener {
    /**
     * Notify selected radar type
     * @param type - data
     */
    void onRadarTypeSelected(RadarType type);
}
