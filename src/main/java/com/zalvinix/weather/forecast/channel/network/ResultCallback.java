package com.zalvinix.weather.forecast.channel.network;

public interface ResultCallback {
    void onResult(boolean isSuccess, Object obj);
}
