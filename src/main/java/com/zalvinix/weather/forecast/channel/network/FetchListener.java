/*
 * Receives each request's outcome: an error code and message, or data with params.
 */
package com.zalvinix.weather.forecast.channel.network;

public interface FetchListener {
    void onError(RequestType type, int code, String error);

    void onSuccess(RequestType type, String data, String params);
}
