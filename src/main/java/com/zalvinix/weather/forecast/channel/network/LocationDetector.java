/*
 * Finds the device's location in up to two steps, each guarded by a Handler timer. detectLocation
 * first checks for a stored lookup key; when there is none and no key request is pending, it calls
 * fetchApiKey, which saves a usable key and then re-enters detectLocation to make the lookup. Each
 * step arms a 10-second timeout, and both response callbacks clear both timeouts, so at most one
 * is pending at a time. The locating flag tracks whether a step is in flight, and failures reach
 * the listener as onError with code -101.
 */
package com.zalvinix.weather.forecast.channel.network;

import android.content.Context;
import android.os.Handler;

import com.zalvinix.weather.forecast.channel.BaseApplication;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    /**
     * Static, so every detector uses the same 10000 ms for both steps.
     */
    private static int timeoutMs = 10000;

    private boolean apiKeyRequested = false;

    private volatile boolean locating = false;
    /**
     * Both start true so a timeout that fires with no request outstanding does nothing; volatile
     * makes writes from the response callbacks visible to the timeout tasks.
     */
    private volatile boolean apiKeyReady = true, networkReady = true;

    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private FetchListener listener;
    private Handler handler;

    public LocationDetector(FetchListener listener) {
        this.listener = listener;
        // Bound to the constructing thread's Looper, so the detector must be created on a thread
        // that has one; the timeout tasks run there.
        handler = new Handler();
    }

    public boolean isLocating() {
        return locating;
    }

    /**
     * Acts only if the lookup has not answered within the timeout. It cancels the tagged lookup,
     * and Volley delivers nothing for a cancelled request, so this onError is the only outcome.
     */
    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!networkReady) {
                DebugLog.loge("Cancel get location from network");
                locating = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");

                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Same as the lookup timeout but for the key request; it also clears apiKeyRequested so a
     * later detectLocation may request a key again.
     */
    Runnable apiKeyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!apiKeyReady) {
                DebugLog.loge("Cancel get API key");
                locating = false;
                apiKeyRequested = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");

                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    public void detectLocation(final Context context) {
        if (context == null) {
            return;
        }

        String apiKeyFindLocation = PreferenceHelper.getApiKeyFindLocation(context);
        //Get api key
        if (apiKeyFindLocation.isEmpty() && !apiKeyRequested) {
            fetchApiKey(context);
            return;
        }

        DebugLog.loge("getAddressFromNetwork");
        networkReady = false;
        locating = true;
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.sendRequest(context, ApiUrls.buildIpFindUrl(apiKeyFindLocation), "GET_ADDRESS_FROM_NETWORK",
                true, new ResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object obj) {
                        locating = false;
                        networkReady = true;
                        handler.removeCallbacks(networkTimeoutTask);
                        handler.removeCallbacks(apiKeyTimeoutTask);
                        // Success needs the raw body to mention country_code; anything else,
                        // including the error string NetworkRequest passes on failure, is reported
                        // as a failure.
                        if (isSuccess && String.valueOf(obj).contains("country_code")) {
                            listener.onSuccess(requestType, String.valueOf(obj), "");
                        } else {
                            if (listener != null) {
                                listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        }
                    }
                });
        try {
            // Any earlier timeout is removed before arming, so the 10-second window restarts from
            // this request.
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(apiKeyTimeoutTask);
            handler.postDelayed(networkTimeoutTask, timeoutMs);
        } catch (Exception e) {
        }
    }

    private void fetchApiKey(final Context context) {
        apiKeyRequested = true;
        apiKeyReady = false;
        locating = true;
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.sendRequest(ApiUrls.buildApiKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object obj) {
                apiKeyReady = true;
                apiKeyRequested = false;
                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(apiKeyTimeoutTask);
                if (isSuccess) {
                    String apiKey = String.valueOf(obj);
                    DebugLog.loge("apiKey received");
                    // A key counts as usable only if it is non-empty and contains neither
                    // com.android.volley nor Exception; it is written to preferences only when it
                    // differs from the stored one.
                    if (!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")) {
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }
                        detectLocation(context);
                    } else {
                        if (listener != null) {
                            locating = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    locating = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(apiKeyTimeoutTask);
            handler.postDelayed(apiKeyTimeoutTask, timeoutMs);
        } catch (Exception e) {
        }
    }
}
