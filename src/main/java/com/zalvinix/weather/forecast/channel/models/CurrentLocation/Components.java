package com.zalvinix.weather.forecast.channel.models.CurrentLocation;

import java.util.List;

/**
 * One address component, e.g. {"long_name": "Bavaria", "types": ["administrative_area_level_1"]}.
 */
public class Components {
    public String long_name;
    /**
     * Test it with contains(), since the list may hold more than one type.
     */
    public List<String> types;
}
