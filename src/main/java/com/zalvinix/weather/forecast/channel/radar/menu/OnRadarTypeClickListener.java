package com.zalvinix.weather.forecast.channel.radar.menu;

import com.zalvinix.weather.forecast.channel.models.radar.RadarType;

/**
 * Row click callback from the adapter to its owning menu.
 */
public interface OnRadarTypeClickListener {
    /**
     * Notify selected radar type
     * @param type - data
     */
    void onRadarTypeSelected(RadarType type);
}
