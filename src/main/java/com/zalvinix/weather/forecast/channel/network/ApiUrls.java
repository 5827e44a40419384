/*
 * Builds request URLs. buildIpFindUrl targets its host directly, with the key as the auth value;
 * every other builder assembles a query of version, a numeric type, the app id and the target
 * service URL as request. That query is encoded whole with WeatherUtils.encodeParam and appended
 * as the proxy endpoint's param value. The unencoded query is logged, and the final URL is trimmed
 * of surrounding whitespace.
 */
package com.zalvinix.weather.forecast.channel.network;

import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.utility.DebugLog;

public class ApiUrls {

    // The servers' base addresses are settings: the system properties weather.ipfind.url and
    // weather.proxy.url override the hosts (tests and the start point them at a local stand-in).
    public static String buildIpFindUrl(String apiKey) {
        return System.getProperty("weather.ipfind.url", "https://ipfind.co") + "/me?auth=" + apiKey;
    }

    private static String proxyUrl() {
        return System.getProperty("weather.proxy.url", "http://api.proxy.example") + "/api.php?param=";
    }

    public static String buildApiKeyUrl() {
        StringBuilder builder = new StringBuilder();
        // Each builder sets its own type value; both geocode builders share type 4.
        builder.append("version=1&");
        builder.append("type=1");
        builder.append("&app_id=" + "com.zalvinix.weather.forecast.channel");
        builder.append("&request=https://ipfind.co/me?auth=TOH_KEY");

        // Encoding covers the whole query, including the inner request URL, and the result becomes
        // the single param value.
        String encoded = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return (proxyUrl() + encoded).trim();
    }

    public static String buildGeocodeUrl(double lat, double lng) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=" + "com.zalvinix.weather.forecast.channel");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Doubles concatenate in Java's default form: lat 10.5 and lng -20.25 give
        // latlng=10.5,-20.25.
        builder.append("latlng=" + lat + "," + lng);
        builder.append("&key=" + "TOH_KEY");

        String encoded = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return (proxyUrl() + encoded).trim();
    }

    public static String buildAddressUrl(String address) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=" + "com.zalvinix.weather.forecast.channel");
        builder.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address passes through encodeUrl here and then through encodeParam with the rest of
        // the query, so it is encoded twice in total.
        builder.append("address=" + WeatherUtils.encodeUrl(address));
        builder.append("&key=" + "TOH_KEY");

        String encoded = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return (proxyUrl() + encoded).trim();
    }

    public static String buildForecastUrl(double lat, double lng) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=2");
        builder.append("&app_id=" + "com.zalvinix.weather.forecast.channel");
        // The coordinates form the last path segment of the forecast request, for example
        // .../10.5,-20.25.
        builder.append("&request=https://api.forecast.io/forecast/TOH_KEY/" +
                lat + "," + lng);
        String encoded = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return (proxyUrl() + encoded).trim();
    }

    public static String buildTimeMachineUrl(double lat, double lng, long time) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=5");
        builder.append("&app_id=" + "com.zalvinix.weather.forecast.channel");
        // Same as the forecast request plus the time as a third comma-separated part: lat 10.5,
        // lng -20.25 and time 86400 give .../10.5,-20.25,86400.
        builder.append("&request=https://api.forecast.io/forecast/TOH_KEY/" +
                lat + "," + lng + "," + time);

        String encoded = WeatherUtils.encodeParam(builder.toString());
        DebugLog.logd("URL: " + builder.toString());
        return (proxyUrl() + encoded).trim();
    }
}
