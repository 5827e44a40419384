/*
 * Holds per-widget state in two places. A JSON string in SharedPreference maps each widget id to
 * its address key and list position. Static in-memory maps and lists track refresh status and
 * pending fetches, and last only as long as the process. saveAddress rewrites the whole JSON
 * object on each call. getAddressId and getAddressPosition read it back and fall back to "" and
 * -1. The class also registers and unregisters one ClockReceiver for minute ticks and locale
 * changes.
 */
package com.zalvinix.weather.forecast.channel.widgets;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.zalvinix.weather.forecast.channel.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPrefs {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Widget id mapped to the address key being refreshed for it; an empty string means the widget
     * is idle.
     */
    private static Map<Integer, String> refreshStates = new HashMap<>();

    private static ClockReceiver clockReceiver;

    /**
     * Returns true only when an entry exists and is non-empty. clearRefreshState blanks entries
     * instead of removing them, so a cleared widget reads false here.
     */
    public static boolean isRefreshing(int appWidgetId) {
        return refreshStates.containsKey(appWidgetId) && !refreshStates.get(appWidgetId).isEmpty();
    }

    /**
     * Blanks the entry of the first widget id found with this key, then stops looking.
     */
    public static void clearRefreshState(String address_id) {
        for (Integer aKey : refreshStates.keySet()) {
            if (refreshStates.get(aKey).equals(address_id)) {
                refreshStates.put(aKey, "");
                break;
            }
        }
    }

    public static void setRefreshState(int appWidgetId, String address_id) {
        refreshStates.put(appWidgetId, address_id);
    }

    /**
     * WidgetProvider_5x3 checks this list for a location key before it starts a fetch, and skips
     * the fetch when the key is present.
     */
    public static List<String> pendingAddressIds = new ArrayList<>();

    public static List<String> hourlyNextPageWidgetIds = new ArrayList<>();

    public static List<String> dailyNextPageWidgetIds = new ArrayList<>();

    // Create widget data file json: {appWidgetId: {address_id: "..", address_position: int}}
    public static void saveAddress(Context context, int appWidgetId, String address_id, int address_position) {
        // Reads the current object, where an empty value becomes "{}", and replaces only this
        // widget's entry, so other widgets' entries survive. After saving key K at position 2 for
        // widget 7, the stored text holds "7":{"address_id":"K","address_position":2}. Any parse
        // or write failure drops the save silently.
        try {
            String widgetData = SharedPreference.getString(context, "com.zalvinix.weather.forecast.channel.WIDGET_APP_IDS", "");
            if (widgetData.isEmpty())
                widgetData = "{}";

            JSONObject widgetObject = new JSONObject(widgetData);

            JSONObject info = new JSONObject();
            info.put("address_id", address_id);
            info.put("address_position", address_position);

            widgetObject.put(String.valueOf(appWidgetId), info);

            SharedPreference.setString(context, "com.zalvinix.weather.forecast.channel.WIDGET_APP_IDS", widgetObject.toString());

        } catch (Exception ignored) {
        }
    }

    /**
     * A widget with no entry makes getJSONObject throw. The exception is logged and "" is
     * returned.
     */
    public static String getAddressId(Context context, int appWidgetId) {
        try {
            String widgetData = SharedPreference.getString(context, "com.zalvinix.weather.forecast.channel.WIDGET_APP_IDS", "");
            if (widgetData.isEmpty())
                widgetData = "{}";

            JSONObject widgetObject = new JSONObject(widgetData);
            JSONObject info = widgetObject.getJSONObject(String.valueOf(appWidgetId));

            return info.getString("address_id");

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * -1 means "no position known": no entry, no position field, or unreadable data. selectAddress
     * turns -1 into 0.
     */
    public static int getAddressPosition(Context context, int appWidgetId) {
        int address_position = -1;
        try {
            String widgetData = SharedPreference.getString(context, "com.zalvinix.weather.forecast.channel.WIDGET_APP_IDS", "");
            if (widgetData.isEmpty())
                widgetData = "{}";

            JSONObject widgetObject = new JSONObject(widgetData);
            JSONObject info = widgetObject.getJSONObject(String.valueOf(appWidgetId));

            if (info.has("address_position")) {
                address_position = info.getInt("address_position");
            }

        } catch (Exception ignored) {
        }
        return address_position;
    }

    public static void setLargeResolution(Context context, boolean enable) {
        SharedPreference.setBoolean(context, "com.zalvinix.weather.forecast.channelLARGE_RESOLUTION", enable);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.zalvinix.weather.forecast.channelLARGE_RESOLUTION", false);
    }

    /**
     * Each call makes a new receiver and overwrites the field, so only the latest registration can
     * later be unregistered here. TIME_TICK reaches only receivers registered at runtime like
     * this.
     */
    public static void registerClockReceiver(Context context) {
        try {
            final IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("android.intent.action.TIME_TICK");
            mIntentFilter.addAction("android.intent.action.LOCALE_CHANGED");
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, mIntentFilter);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // Only the instance that was registered can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Clearing the field stops a second call from unregistering again, which Android
                // rejects with IllegalArgumentException.
                clockReceiver = null;
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }
}
