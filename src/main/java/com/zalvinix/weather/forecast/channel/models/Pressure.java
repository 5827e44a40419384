package com.zalvinix.weather.forecast.channel.models;

import android.content.Context;

import com.zalvinix.weather.forecast.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pressure units; the forecast gives mbar. The pickers index rows by the declared
 * order; toString() is the name stored in preferences.
 */
public enum Pressure {
    /**
     * hPa and mbar are the same size, so the forecast's mbar carries over unchanged: 1013 mbar is
     * 1013 hPa.
     */
    mmHg(R.string.unit_mmHg), inHg(R.string.unit_inHg), hPa(R.string.unit_hPa), mbar(R.string.unit_mbar);

    private final int label;

    Pressure(int label) {
        this.label = label;
    }

    /** The unit labels in declared order, for the pickers. */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure unit : values()) {
            list.add(context.getString(unit.label));
        }
        return list;
    }
}
