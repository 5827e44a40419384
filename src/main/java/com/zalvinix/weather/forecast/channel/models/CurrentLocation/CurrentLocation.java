/*
 * Holds the geocoding results in reply order; results starts as an empty list, not null.
 */
package com.zalvinix.weather.forecast.channel.models.CurrentLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The geocoding reply: {"results": [{"formatted_address", "address_components": [...]}], ...}.
 */
public class CurrentLocation {
    private List<AddressLocation> results = new ArrayList<>();

    public List<AddressLocation> getResults() {
        return results;
    }
}
