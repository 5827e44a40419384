package com.zalvinix.weather.forecast.channel.models;

import android.content.Context;

import com.zalvinix.weather.forecast.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units; the forecast gives mph. The pickers index rows by the declared
 * order; toString() is the name stored in preferences.
 */
public enum WindSpeed {
    /**
     * The stored name is the constant's name, e.g. "Kmh", not its label. Keep names and order
     * fixed.
     */
    Mph(R.string.distance_mi), Kmh(R.string.distance_km), Ms(R.string.distance_ms),
    Knot(R.string.distance_knot), Fts(R.string.distance_fts);

    private final int label;

    WindSpeed(int label) {
        this.label = label;
    }

    /** The unit labels in declared order, for the pickers. */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed unit : values()) {
            list.add(context.getString(unit.label));
        }
        return list;
    }
}
