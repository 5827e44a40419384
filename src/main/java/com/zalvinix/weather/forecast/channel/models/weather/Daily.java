/*
 * Wraps the list of daily entries, and getData hands out the live list itself.
 */
package com.zalvinix.weather.forecast.channel.models.weather;

import java.util.ArrayList;

/**
 * The reply's "daily" block.
 */
public class Daily {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
