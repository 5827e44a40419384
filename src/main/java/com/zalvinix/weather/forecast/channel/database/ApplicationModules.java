package com.zalvinix.weather.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvinix.weather.forecast.channel.models.FamousCity;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The current place, the list of places the pager shows, and the weather caches: the forecast by
 * "lat,lng" and the hourly data of one day by "lat,lng,time" (the day's time in seconds), each
 * stored as Gson JSON.
 */
public class ApplicationModules {

    public static final boolean IS_NEED_UPDATE_CURRENT = true;

    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    /**
     * Synchronized, so two threads asking at the same time still share one instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The located current place (saved under KEY_OBJECT_ADDRESS), or null before one is known.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            // The flag is set on every read, so callers can tell this entry from the saved places
            // whatever the stored JSON holds.
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * The pages' places: first the current place when current location is on (an entry without
     * position while it is not yet located), then the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        // A missing key reads as false, so current location stays off until it is saved.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address();
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    private static SharedPreferences cache(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public WeatherEntity getWeatherData(Context context, String latLng) {
        // A missing entry gives a null string, and Gson returns null for it. Unreadable JSON also
        // gives null.
        return parse(cache(context, "weather_data").getString(latLng, null));
    }

    public void saveWeatherData(Context context, String latLng, WeatherEntity weather) {
        cache(context, "weather_data").edit().putString(latLng, gson.toJson(weather)).apply();
    }

    public WeatherEntity getHourlyWeatherData(Context context, String key) {
        return parse(cache(context, "hourly_weather_data").getString(key, null));
    }

    public void saveHourlyWeatherData(Context context, String key, WeatherEntity weather) {
        cache(context, "hourly_weather_data").edit().putString(key, gson.toJson(weather)).apply();
    }

    /**
     * Drops the hourly data of days that ended before now.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = cache(context, "hourly_weather_data");
        SharedPreferences.Editor editor = prefs.edit();
        long nowSec = System.currentTimeMillis() / 1000;
        // Removals go to the editor and take effect together at apply(), so the loop never changes
        // the map it walks.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // The text after the last comma is the day's time in seconds, and the entry goes
                // once time + 86400 is before now. Example: time 1000 and now 87401 removes it. A
                // key with no number there is removed too.
                if (Long.parseLong(entry.getKey().substring(entry.getKey().lastIndexOf(',') + 1)) + 24 * 60 * 60 < nowSec) {
                    editor.remove(entry.getKey());
                }
            } catch (NumberFormatException e) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * The famous-city table saved by CityDataHelper.saveFamousCities; empty until it is saved.
     */
    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> cities = (List<FamousCity>) PreferenceHelper.getObjectSPR("KEY_FAMOUS_CITIES",
                new TypeToken<List<FamousCity>>() {
                }.getType(), context);
        // Never null, so callers can loop over the result directly.
        return cities == null ? new ArrayList<>() : cities;
    }

    private WeatherEntity parse(String json) {
        try {
            return gson.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }
}
