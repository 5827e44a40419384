/*
 * Holds the radar screen's URL and, when asked to load, pushes the current unit settings and then
 * that URL to the attached RadarView. The temperature unit comes from WeatherUtils and the wind
 * speed unit from shared preferences, and both are wrapped in an AppSettings before the URL is
 * shown.
 */
package com.zalvinix.weather.forecast.channel.radar;

import android.content.Context;

import com.zalvinix.weather.forecast.channel.base.BasePresenter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.AppSettings;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    // Fields
    private String url = "";
    private double latitude = 0;
    private double longitude = 0;
    private int count = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    // Variables
    private Context context;
    private AppSettings settings;

    /**
     * latitude and longitude are unboxed into primitives here, so a null for either throws a
     * NullPointerException.
     */
    RadarPresenter(Context context, String url, Double latitude, Double longitude) {
        this.context = context;
        this.url = url;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void clearView() {
        super.clearView();
    }

    /**
     * Load radar
     */
    void loadRadar() {
        loadSettings();
        // Settings are sent before the URL, so the view already has the units by the time it is
        // told to show the page.
        showRadar();
    }
    // Processing

    /**
     * Load radar from url
     */
    private void showRadar() {
        try {
            // A null URL is skipped, and any exception raised while passing the URL to the view is
            // logged and swallowed.
            if (url != null) {
                getView().showUrl(url);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Load app settings
     */
    private void loadSettings() {
        if (WeatherUtils.isTemperatureUnitFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        // Falls back to the string form of the Kmh constant when no wind speed unit has been
        // stored.
        windSpeedUnit = SharedPreference.getString(context , "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        // Settings are delivered only when a view is attached; the units are still computed and
        // kept in the fields either way.
        if (getView() != null) {
            getView().showSettings(settings);
        }
    }
}
