package com.zalvinix.weather.forecast.channel.format;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.FamousCity;
import com.zalvinix.weather.forecast.channel.models.GeoPlace;

import java.util.List;

/**
 * Place data kept on the device: the country found by IP location, the famous-city table, and the
 * reverse-geocoded places cached by their position rounded to 4 decimals.
 */
public class CityDataHelper {

    public static void onCountryDetected(Context context, String country) {
        // Stored as plain text under KEY_COUNTRY.
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }

    /**
     * Saves the table from its JSON config value; an empty or unreadable value saves nothing.
     */
    public static void saveFamousCities(Context context, String configValue) {
        if (TextUtils.isEmpty(configValue)) {
            return;
        }
        // A JSON null value gives null, which saves nothing.
        List<FamousCity> cities = new Gson().fromJson(configValue, new TypeToken<List<FamousCity>>() {
        }.getType());
        if (cities != null) {
            PreferenceHelper.saveObjectSPR(cities, "KEY_FAMOUS_CITIES", context);
        }
    }

    public static void saveGeoPlace(Context context, GeoPlace place) {
        // The key uses the fields' text as given. getGeoPlace finds the entry only with the same
        // text, so "21.0285" and "21.02850" are different keys.
        PreferenceHelper.saveObjectSPR(place, "GEO_PLACE_" + place.latitude + "," + place.longitude, context);
    }

    public static GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR("GEO_PLACE_" + latitude + "," + longitude, GeoPlace.class, context);
    }
}
