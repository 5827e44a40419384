/*
 * Holds one day of the forecast reply; the class never assigns its fields, so absent numbers read
 * as 0 or 0.0 and absent text as null. It repeats the fields of Currently instead of extending it,
 * replacing the single temperature with a minimum and a maximum, and adds ozone, sunrise, sunset
 * and moon phase. Being Serializable lets it be put in Bundles.
 */
package com.zalvinix.weather.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * One entry of the reply's "daily" data; passed in Bundles.
 */
public class DataDay implements Serializable {
    private long time;
    private String summary;
    private String icon;
    private String precipProbability;
    private String precipType;
    private double precipIntensity;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    /**
     * Only the maximum has an apparent counterpart here; there is no apparent minimum field.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double ozone;
    /**
     * Sunrise and sunset are longs like time, returned as given with no unit conversion.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Text rather than a double, so a missing phase is null rather than the 0 of a new moon.
     */
    private String moonPhase;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * 0..1 as text; null when the reply has none.
     */
    public String getPrecipProbability() {
        return precipProbability;
    }

    /**
     * "rain", "snow", "sleet" or null.
     */
    public String getPrecipType() {
        return precipType;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getOzone() {
        return ozone;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    /**
     * 0..1 as text (0 new moon, 0.5 full moon).
     */
    public String getMoonPhase() {
        return moonPhase;
    }
}
