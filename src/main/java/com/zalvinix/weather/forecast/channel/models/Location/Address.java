package com.zalvinix.weather.forecast.channel.models.Location;

import java.io.Serializable;

/**
 * A saved place: its name and position. Stored as JSON in preferences and passed in Bundles and
 * Intents. An "ad view" entry stands in the page list for an ad page and has no position.
 */
public class Address implements Serializable {
    public boolean isCurrentAddress;
    private String formatted_address;
    private Geometry geometry;
    /**
     * True only for the ad page entry. Such entries keep geometry null, so check this before
     * reading a position.
     */
    private boolean isAdView;

    public Address() {
    }

    /**
     * Used for ad view entries; geometry stays null.
     */
    public Address(String formattedAddress, boolean isAdView) {
        this.formatted_address = formattedAddress;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
