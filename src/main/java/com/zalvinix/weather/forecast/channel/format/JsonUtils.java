/*
 * Parses with a new Gson each call; null or empty json gives null.
 */
package com.zalvinix.weather.forecast.channel.format;

import com.google.gson.Gson;

public class JsonUtils {

    public static <T> T fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
