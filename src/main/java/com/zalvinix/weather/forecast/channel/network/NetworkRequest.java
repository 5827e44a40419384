/*
 * Wraps Volley GET requests in four overloads that differ in how they report results. Each builds
 * a StringRequest whose body is decoded as UTF-8, turns off response caching, can first cancel
 * queued requests that share its tag, and hands the request and tag to the application's queue.
 * The first three use a 5-second timeout with no retries and run the body through
 * WeatherUtils.decodeResponse; the Context overload keeps the default retry policy and passes the
 * raw body. The ResultCallback overloads report success as a boolean, and the FetchListener ones
 * map Volley error types to numeric codes.
 */
package com.zalvinix.weather.forecast.channel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zalvinix.weather.forecast.channel.BaseApplication;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.utility.DebugLog;

public class NetworkRequest {
    /**
     * Success passes the decoded body, or an empty string when decoding gives null, so callers
     * using String.valueOf never see null on success.
     */
    public void sendRequest(final String url, final String tag, final boolean cancelAllTagRequests, final ResultCallback callback) {
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String res = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + res);
                        if (callback != null) {
                            callback.onResult(true, res != null ? res : "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Here obj is the VolleyError object itself, unlike the Context overload,
                    // which sends its string form.
                    callback.onResult(false, error);
                }
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    // Overriding parseNetworkResponse forces UTF-8 instead of StringRequest's
                    // default, which takes the charset from the Content-Type header; cache headers
                    // are still parsed although caching is off.
                    String jsonText = new String(response.data, "UTF-8");
                    return Response.success(jsonText, com.android.volley.toolbox.HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        // 5000 ms socket timeout, zero retries and a backoff multiplier of 0, so a slow server
        // fails once after five seconds.
        jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 0, 0.0F));
        // Caching is off, so every call reaches the server.
        jsonRequest.setShouldCache(false);
        try {
            // Cancelling first means only the newest request for each tag delivers; Volley calls
            // no listener for a cancelled request.
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }

    public void sendRequest(final String url, final String tag, final boolean cancelAllTagRequests,
                            final FetchListener listener, final RequestType requestType) {
        // Reports through FetchListener and always passes an empty params string.
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String res = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + res);
                        if (listener != null) {
                            // The decoded body goes out as is and may be null.
                            listener.onSuccess(requestType, res, "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    // Order matters: in Volley, NoConnectionError is a subclass of NetworkError,
                    // so it is tested first to yield 201 rather than 102. The codes are timeout
                    // 408, no connection 201, auth failure 401, server error 100, other network
                    // error 102 and parse error 103.
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof com.android.volley.NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof com.android.volley.AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    // Same forced UTF-8 parsing as the first overload.
                    String jsonText = new String(response.data, "UTF-8");
                    return Response.success(jsonText, com.android.volley.toolbox.HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 0, 0.0F));

        jsonRequest.setShouldCache(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Like the previous overload, but the caller's extra string is handed back as params on
     * success, so the caller can match the response to the request it made.
     */
    public void sendRequest(final String url, final String tag, final boolean cancelAllTagRequests,
                            final FetchListener listener, final RequestType requestType, final String extra) {
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is decoded once for the log and again for the listener.
                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                        if (listener != null) {
                            listener.onSuccess(requestType, WeatherUtils.decodeResponse(response), extra);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof com.android.volley.NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof com.android.volley.AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    String jsonText = new String(response.data, "UTF-8");
                    return Response.success(jsonText, com.android.volley.toolbox.HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                0,
                0.0F));

        jsonRequest.setShouldCache(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }

    /**
     * This overload sets no retry policy and does not decode the body. A non-empty raw response
     * succeeds, an empty or null one fails with Server error, and a Volley failure arrives as a
     * string rather than the error object.
     */
    public void sendRequest(final Context context, final String url, final String tag, final boolean cancelAllTagRequests,
                            final ResultCallback callback) {
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Checks the raw body directly, since no decoding step runs here.
                        if (response != null && !response.isEmpty()) {
                            if (callback != null) {
                                callback.onResult(true, response);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(false, "Server error");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // String.valueOf gives the error's toString text, so on every path of this
                    // overload the callback receives a String.
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                try {
                    String jsonText = new String(response.data, "UTF-8");
                    return Response.success(jsonText, com.android.volley.toolbox.HttpHeaderParser
                            .parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        // Caching is still turned off; the retry policy stays at the request's default.
        jsonRequest.setShouldCache(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }
}
