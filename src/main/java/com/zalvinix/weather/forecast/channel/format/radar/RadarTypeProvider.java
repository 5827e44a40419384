/*
 * Builds the radar menu's entries from the parallel arrays in RadarTypes, pairing each layer type
 * with its title and two icons.
 */
package com.zalvinix.weather.forecast.channel.format.radar;

import android.content.Context;

import com.zalvinix.weather.forecast.channel.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar layers offered in the radar menu, in menu order.
 */
public class RadarTypeProvider {

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (int i = 0; i < RadarTypes.TYPES.length; i++) {
            // TYPES drives the loop, so the other arrays need at least as many entries. Titles
            // come from the current locale.
            types.add(new RadarType(RadarTypes.TYPES[i], context.getString(RadarTypes.TITLES[i]),
                    RadarTypes.ICONS[i], RadarTypes.ICONS_ACTIVE[i]));
        }
        return types;
    }
}
