/*
 * Fetches forecast data through the proxy on two independent channels, current and hourly, each
 * with its own in-flight flag, request tag, 10-second timeout task and Handler.
 * fetchCurrentWeather and fetchCurrentWeatherCached first apply a freshness window to the caller's
 * last update time, then requestWeather sends the forecast request; fetchHourlyWeather sends a
 * time-based request directly. A reply counts as success only if it mentions both timezone and
 * hourly. Every failure, skip or timeout reaches the listener as onError with code -101.
 */
package com.zalvinix.weather.forecast.channel.network;

import android.os.Handler;
import android.util.Log;

import com.zalvinix.weather.forecast.channel.BaseApplication;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.utility.DebugLog;

public class WeatherFetcher {

    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    /**
     * Settable through the second constructor. Tags include it, so fetchers with different types
     * never cancel each other's requests, while fetchers with the same type do.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private FetchListener listener;
    private boolean fetching = false;
    private boolean fetchingHourly = false;
    /**
     * Echoed back as params on a successful current-weather reply, and as the message on its
     * network failures and timeout.
     */
    private String cityName = "";

    public WeatherFetcher(FetchListener listener) {
        this.listener = listener;
    }

    public WeatherFetcher(RequestType requestType, FetchListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Sets the in-flight flag that requestWeather checks and the timeout task reads.
     */
    public void setFetching(boolean fetching) {
        this.fetching = fetching;
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (fetching) {
                DebugLog.loge("Cancel get weather data");
                // The filter matches the same tag string built in requestWeather, since
                // concatenating an enum uses its toString.
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + requestType).equals(request.getTag()));

                if (listener != null) {
                    listener.onError(requestType, -101, cityName);
                }
            }
        }
    };

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (fetchingHourly) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyRequestType).equals(request.getTag()));

                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

    public void fetchCurrentWeather(final double lat, final double lng, final long lastUpdated) {
        DebugLog.loge("getWeatherData");

        // 15 * 60 * 1000 = 900000 ms. Example: an update 10 minutes ago (600000 ms) falls inside
        // the window, so no request is made and onError fires; a lastUpdated of 0 or less always
        // fetches.
        if(lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < 15 * 60 * 1000){
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " +
                            "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") +
                            "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdated, "HH:mm:ss")
            );
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        requestWeather(lat, lng);
    }

    public void fetchCurrentWeatherCached(final double lat, final double lng, final long lastUpdated) {
        // Same rule with a 30-minute window, 1800000 ms.
        if (lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < 30 * 60 * 1000) { //skip request if < 30 minutes
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                            "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") +
                            "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdated, "HH:mm:ss")
            );
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        requestWeather(lat, lng);
    }

    private void requestWeather(final double lat, final double lng) {
        // A second call while a request is in flight is refused with onError rather than queued.
        if (fetching) {
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        fetching = true;
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.sendRequest(ApiUrls.buildForecastUrl(lat, lng),
                "GET_WEATHER_DATA" + requestType.toString(), true, new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object obj) {
                        fetching = false;
                        if (isSuccess) {
                            String response = String.valueOf(obj);
                            // The check is on content only: a body mentioning both timezone and
                            // hourly is passed on, and anything else, including failures, falls
                            // through to onError with cityName.
                            if (response != null && !response.isEmpty() && response.contains("timezone")
                                    && response.contains("hourly")) {
                                if (listener != null) {
                                    listener.onSuccess(requestType, response, cityName);
                                }
                                return;
                            }
                        }

                        if (listener != null) {
                            listener.onError(requestType, -101, cityName);
                        }
                    }
                });

        // Created lazily on the first request, so it binds to the calling thread's Looper.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing first restarts the 10-second window instead of stacking timeouts from earlier
        // calls.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 10000);
    }

    public void fetchHourlyWeather(final double lat, final double lng, final long time) {
        if (fetchingHourly) {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
            return;
        }

        fetchingHourly = true;
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.sendRequest(ApiUrls.buildTimeMachineUrl(lat, lng, time),
                "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object obj) {
                        fetchingHourly = false;
                        if (isSuccess) {
                            String response = String.valueOf(obj);
                            if (response != null && !response.isEmpty() && response.contains("timezone")
                                    && response.contains("hourly")) {
                                if (listener != null) {
                                    // The requested time comes back as params, so the listener can
                                    // match the response to the time it asked for.
                                    listener.onSuccess(hourlyRequestType, response, String.valueOf(time));
                                }
                                return;
                            }
                        }

                        if (listener != null) {
                            listener.onError(hourlyRequestType, -101, "");
                        }
                    }
                });

        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10000);
    }
}
