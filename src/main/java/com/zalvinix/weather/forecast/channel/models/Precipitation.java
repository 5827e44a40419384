package com.zalvinix.weather.forecast.channel.models;

import android.content.Context;

import com.zalvinix.weather.forecast.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Precipitation units; the forecast gives inches. The pickers index rows by the declared
 * order; toString() is the name stored in preferences.
 */
public enum Precipitation {
    /**
     * Renaming a constant loses saved choices and reordering moves picker rows, so add new units
     * only at the end.
     */
    mm(R.string.unit_mm), in(R.string.unit_in);

    private final int label;

    Precipitation(int label) {
        this.label = label;
    }

    /** The unit labels in declared order, for the pickers. */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation unit : values()) {
            list.add(context.getString(unit.label));
        }
        return list;
    }
}
