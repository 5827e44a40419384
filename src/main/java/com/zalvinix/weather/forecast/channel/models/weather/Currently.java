/*
 * Holds the present conditions from the forecast reply. The class never assigns its fields, so
 * each keeps its Java default (null, 0 or 0.0) unless it is filled from outside by field name, and
 * a missing number therefore reads as zero. It is Serializable, and DataHour extends it, so hourly
 * entries share these fields and getters.
 */
package com.zalvinix.weather.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * The reply's "currently" block.
 */
public class Currently implements Serializable {
    /**
     * Returned exactly as stored, with no unit conversion or validation here.
     */
    private long time;
    private String summary;
    private String icon;
    /**
     * Kept as text, unlike the doubles, so an absent value stays null rather than turning into
     * 0.0.
     */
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
    private double temperature;
    private double apparentTemperature;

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

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }
}
