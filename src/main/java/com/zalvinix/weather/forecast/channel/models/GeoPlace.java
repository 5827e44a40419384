package com.zalvinix.weather.forecast.channel.models;

/**
 * A reverse-geocoded place cached by its position rounded to 4 decimals.
 */
public class GeoPlace {
    /**
     * Coordinates are kept as text rounded to 4 decimals, e.g. 48.137154 becomes "48.1372".
     */
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
