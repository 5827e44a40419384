package com.zalvinix.weather.forecast.channel.format;

/**
 * ISO country codes (as ipfind.co gives them in country_code) of the places that use degrees
 * Fahrenheit, and of those that give wind in miles per hour.
 */
public class CountryCodes {

    /**
     * The two lists differ: GB gives wind in mph but temperature in Celsius.
     */
    public static String[] fahrenheitCountryCodes = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH", "PR", "GU", "VI", "AS", "MP"};

    public static String[] mphCountryCodes = {"US", "GB", "LR", "MM", "PR", "GU", "VI", "AS", "MP"};
}
