/*
 * Maps radar layer names to their overlay key, title, icons and unit text. getOverlayKey, getTitle
 * and getMetric all go through indexOf, so they agree on the fallback layer. getMetric reads the
 * same unit preferences as the rest of the app and turns them into short unit text, which
 * getMetricParam appends as a query parameter.
 */
package com.zalvinix.weather.forecast.channel.format.radar;

import android.content.Context;
import android.net.Uri;

import com.utility.SharedPreference;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;

import java.util.Arrays;

/**
 * The radar page's overlay layers. A type is the layer's overlay key; an unknown or empty type
 * stands for DEFAULT_TYPE. The metric is the page's unit name for the layer, taken from the app's
 * unit settings ("" for layers without units).
 */
public class RadarTypes {

    public static final String DEFAULT_TYPE = "radar";

    /**
     * TYPES, TITLES, ICONS and ICONS_ACTIVE are parallel: the entries at one index describe one
     * layer, so the arrays must keep the same length and order.
     */
    static final String[] TYPES = {"radar", "rain", "wind", "temp", "clouds", "pressure"};
    static final int[] TITLES = {R.string.radar_type_radar, R.string.radar_type_rain, R.string.radar_type_wind,
            R.string.radar_type_temp, R.string.radar_type_clouds, R.string.radar_type_pressure};
    static final int[] ICONS = {R.drawable.ic_radar_radar, R.drawable.ic_radar_rain, R.drawable.ic_radar_wind,
            R.drawable.ic_radar_temp, R.drawable.ic_radar_clouds, R.drawable.ic_radar_pressure};
    static final int[] ICONS_ACTIVE = {R.drawable.ic_radar_radar_active, R.drawable.ic_radar_rain_active,
            R.drawable.ic_radar_wind_active, R.drawable.ic_radar_temp_active, R.drawable.ic_radar_clouds_active,
            R.drawable.ic_radar_pressure_active};

    private static int indexOf(String type) {
        // indexOf returns -1 for null or an unknown name, which max turns into 0; for example,
        // "snow" maps to "radar".
        return Math.max(0, Arrays.asList(TYPES).indexOf(type));
    }

    public static String getOverlayKey(String type) {
        return TYPES[indexOf(type)];
    }

    public static String getTitle(Context context, String type) {
        return context.getString(TITLES[indexOf(type)]);
    }

    public static String getMetric(Context context, String type) {
        // Switches on the resolved key, so an unknown type reaches the default case and gives "".
        switch (getOverlayKey(type)) {
            case "temp":
                return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "°F" : "°C";
            case "wind":
                String wind = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                // Mph gives mph, Knot gives kt and Kmh gives km/h; every other stored unit,
                // including Ms and Fts, gives m/s.
                return wind.equals(WindSpeed.Mph.toString()) ? "mph" : wind.equals(WindSpeed.Knot.toString()) ? "kt"
                        : wind.equals(WindSpeed.Kmh.toString()) ? "km/h" : "m/s";
            case "rain":
                return Precipitation.in.toString().equals(SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())) ? "in" : "mm";
            case "pressure":
                String pressure = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
                // mmHg and inHg are returned by their stored names; mbar and every other value
                // give hPa, which is numerically the same as mbar.
                return pressure.equals(Pressure.mmHg.toString()) || pressure.equals(Pressure.inHg.toString()) ? pressure : "hPa";
            default:
                return "";
        }
    }

    /**
     * The metric as a URL parameter for the page's start address, or "" when the layer has none.
     */
    public static String getMetricParam(Context context, String type) {
        String metric = getMetric(context, type);
        // Uri.encode percent-encodes the value: "km/h" becomes "km%2Fh", and the degree sign
        // becomes its UTF-8 bytes.
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }
}
