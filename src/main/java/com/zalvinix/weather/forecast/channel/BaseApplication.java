/*
 * Android application object that keeps a static reference to itself, lazily builds one shared
 * Volley request queue, and re-registers the screen-state and clock receivers at startup. onCreate
 * stores the instance first, then may end the process early before any receiver work. A static
 * enabled flag is set by enable, cleared by disable and read by isEnabled.
 */
package com.zalvinix.weather.forecast.channel;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalvinix.weather.forecast.channel.news.WeatherNewsHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.utility.DebugLog;

public class BaseApplication extends MultiDexApplication {

    public static final String TAG;

    static {
        TAG = "BaseApplication";
    }

    private static BaseApplication instance;
    private RequestQueue requestQueue;
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use from the application context and reused by every later call.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty is true for both null and an empty string, so every queued request
        // gets a tag, defaulting to TAG.
        req.setTag((TextUtils.isEmpty(tag)) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the replacement check so that getInstance returns this object from here
        // on.
        instance = this;
        if (killIfReplacing()) return;

        try {
            // Any exception from unregistering is swallowed so that registration on the next line
            // still runs.
            WeatherNewsHelper.unregisterScreenStateReceiver(this);
        } catch (Exception ignored) {
        }
        WeatherNewsHelper.registerScreenStateReceiver(this);

        WidgetPrefs.unregisterClockReceiver(this);
        WidgetPrefs.registerClockReceiver(this);

    }

    private boolean killIfReplacing() {
        // Null resources are taken to mean the app is being replaced, so the process is killed and
        // onCreate returns before registering receivers.
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        //Release as much memory as possible
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
