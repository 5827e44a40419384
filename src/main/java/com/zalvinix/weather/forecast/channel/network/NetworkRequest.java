package com.zalvinix.weather.forecast.channel.network;

import android.content.Context;
import android.util.Log;

import com.a.a.a.l;
import com.a.a.j;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;
import com.a.a.s;
import com.a.a.t;
import com.a.a.u;
import com.zalvinix.weather.forecast.channel.BaseApplication;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.utility.DebugLog;

public class NetworkRequest {
    public void sendRequest(final String url, final String tag, final boolean cancelAllTagRequests, final ResultCallback callback) {
        l jsonRequest = new l(0, url,
                new p.b_2<String>() {
                    @Override
                    public void a(String response) {
                        String res = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + res);
                        if (callback != null) {
                            callback.onResult(true, res != null ? res : "");
                        }
                    }
                }, new p.a_2() {
            @Override
            public void a(u error) {
                if (callback != null) {
                    callback.onResult(true, error);
                }
            }
        }) {

            @Override
            protected p<String> a(
                    k response) {
                try {
                    String jsonText = new String(response.b, "UTF-8");
                    return p.a(jsonText, com.a.a.a.g
                            .a(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        jsonRequest.a(new com.a.a.e(5000, 0, 0.0F));
        jsonRequest.a(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }

    public void sendRequest(final String url, final String tag, final boolean cancelAllTagRequests,
                            final FetchListener listener, final RequestType requestType) {
        l jsonRequest = new l(0, url,
                new p.b_2<String>() {
                    @Override
                    public void a(String response) {
                        String res = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + res);
                        if (listener != null) {
                            listener.onSuccess(requestType, res, "");
                        }
                    }
                }, new p.a_2() {
            @Override
            public void a(u error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    if (error instanceof t) {
                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof com.a.a.l) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof com.a.a.a_2) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof s) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof j) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof m) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {

            @Override
            protected p<String> a(
                    k response) {
                try {
                    String jsonText = new String(response.b, "UTF-8");
                    return p.a(jsonText, com.a.a.a.g
                            .a(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        jsonRequest.a(new com.a.a.e(5000, 0, 0.0F));

        jsonRequest.a(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }

    public void sendRequest(final String url, final String tag, final boolean cancelAllTagRequests,
                            final FetchListener listener, final RequestType requestType, final String extra) {
        l jsonRequest = new l(0, url,
                new p.b_2<String>() {
                    @Override
                    public void a(String response) {
                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                        if (listener != null) {
                            listener.onSuccess(requestType, WeatherUtils.decodeResponse(response), extra);
                        }
                    }
                }, new p.a_2() {
            @Override
            public void a(u error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    if (error instanceof t) {
                        listener.onError(requestType, 408, "Network Error");
                    } else if (error instanceof com.a.a.l) {
                        listener.onError(requestType, 201, "Network Error");
                    } else if (error instanceof com.a.a.a_2) {
                        listener.onError(requestType, 401, "Network Error");
                    } else if (error instanceof s) {
                        listener.onError(requestType, 100, "Network Error");
                    } else if (error instanceof j) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (error instanceof m) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {

            @Override
            protected p<String> a(
                    k response) {
                try {
                    String jsonText = new String(response.b, "UTF-8");
                    return p.a(jsonText, com.a.a.a.g
                            .a(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        jsonRequest.a(new com.a.a.e(
                5000,
                0,
                0.0F));

        jsonRequest.a(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }

    public void sendRequest(final Context context, final String url, final String tag, final boolean cancelAllTagRequests,
                            final ResultCallback callback) {
        l jsonRequest = new l(0, url,
                new p.b_2<String>() {
                    @Override
                    public void a(String response) {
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
                }, new p.a_2() {
            @Override
            public void a(u error) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {

            @Override
            protected p<String> a(
                    k response) {
                try {
                    String jsonText = new String(response.b, "UTF-8");
                    return p.a(jsonText, com.a.a.a.g
                            .a(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        jsonRequest.a(false);
        try {
            if (cancelAllTagRequests) {
                BaseApplication.getInstance().getRequestQueue().a(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(jsonRequest, tag);
        } catch (Exception e) {
        }
    }
}
