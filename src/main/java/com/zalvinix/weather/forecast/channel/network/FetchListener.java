package com.zalvinix.weather.forecast.channel.network;

public interface FetchListener {
    void onError(RequestType what, int arg1, String error);

    void onSuccess(RequestType what, String data, String params);
}
