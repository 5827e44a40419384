/*
 * Wraps the list of hourly entries, and getData hands out the live list itself.
 */
package com.zalvinix.weather.forecast.channel.models.weather;

import java.util.ArrayList;

/**
 * The reply's "hourly" block.
 */
public class Hourly {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
