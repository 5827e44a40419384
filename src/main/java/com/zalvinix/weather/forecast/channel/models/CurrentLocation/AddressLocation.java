/*
 * One geocoding result whose field names follow the reply's JSON keys; the formatted address and
 * position have getters, while the components list is public.
 */
package com.zalvinix.weather.forecast.channel.models.CurrentLocation;

import com.zalvinix.weather.forecast.channel.models.Location.Geometry;

import java.util.ArrayList;

public class AddressLocation {
    public ArrayList<Components> address_components;
    private String formatted_address;
    private Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
