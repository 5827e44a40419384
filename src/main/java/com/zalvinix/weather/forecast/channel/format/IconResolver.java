package com.zalvinix.weather.forecast.channel.format;

import com.zalvinix.weather.forecast.channel.R;

/**
 * Background pictures for the forecast's icon codes (clear-day, rain, ...). An unknown or empty
 * code gives the default background.
 */
public class IconResolver {

    /** The forecast's icon codes; WeatherUtils maps the same codes to the weather icons. */
    static final String[] ICON_CODES = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind",
            "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night"};

    /**
     * This must keep the length and order of ICON_CODES, because an index from indexOf picks from
     * here.
     */
    private static final int[] BACKGROUNDS = {R.drawable.bg_weather_clear_day, R.drawable.bg_weather_clear_night,
            R.drawable.bg_weather_rain, R.drawable.bg_weather_snow, R.drawable.bg_weather_sleet,
            R.drawable.bg_weather_wind, R.drawable.bg_weather_fog, R.drawable.bg_weather_cloudy,
            R.drawable.partly_cloudy_day_widget_bg, R.drawable.bg_weather_partly_cloudy_night};

    /** Index of the icon code in ICON_CODES, or -1. */
    static int indexOf(String icon) {
        for (int i = 0; i < ICON_CODES.length; i++) {
            // Calling equals on the array entry makes a null icon give -1 instead of throwing.
            if (ICON_CODES[i].equals(icon)) {
                return i;
            }
        }
        return -1;
    }

    public static int getBackgroundResource(String icon) {
        int index = indexOf(icon);
        // Unknown codes get the same picture as partly-cloudy-day.
        return index < 0 ? R.drawable.partly_cloudy_day_widget_bg : BACKGROUNDS[index];
    }
}
