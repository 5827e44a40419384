/*
 * Keeps each widget's chosen address in step with the saved address list. selectAddress forces a
 * stored position into range and saves the location key and position through WidgetPrefs. moveNext
 * and movePrevious step that saved position with wraparound, then call updateWidgets, which
 * broadcasts an update so the provider redraws with the new selection. The saved position in
 * WidgetPrefs is the state these calls share: each method reads it or writes it instead of holding
 * its own copy.
 */
package com.zalvinix.weather.forecast.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressHelper {

    /**
     * Reads the stored weather for a key; WidgetProvider_5x3 passes the key built by
     * WeatherUtils.buildLocationKey from the address's latitude and longitude.
     */
    public WeatherEntity getWeather(Context context, String address_id) {
        return ApplicationModules.getInstants().getWeatherData(context, address_id);
    }

    /**
     * Forces index into 0..size-1 and saves the corrected value, so a stale position heals itself.
     * With 3 addresses, a position of -1 (nothing saved yet) becomes 0 and a position of 5 becomes
     * 2.
     */
    public Address selectAddress(Context context, int index, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (index < 0)
                index = 0;
            if (index >= addressList.size())
                index = addressList.size() - 1;
            // If reading the geometry throws, nothing is saved and null is returned, which makes
            // the provider show its empty layout.
            try {
                Address address = addressList.get(index);
                WidgetPrefs.saveAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), index);
                return address;
            } catch (Exception ignored) {
            }
        } else {
            // With no addresses, an empty key and position 0 are saved and null is returned.
            WidgetPrefs.saveAddress(context, appWidgetId, "", 0);
        }
        return null;
    }

    /**
     * Moving to next address.
     */
    public void moveNext(Context context, int appWidgetId, Class widgetClass) {
        // With 3 addresses, position 2 (or anything above it) wraps to 0. Otherwise it advances by
        // one, so -1 moves to 0.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int currentAddressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);

        DebugLog.loge("[" + appWidgetId + "]: " + currentAddressPosition);

        if (!addressList.isEmpty()) {
            if (currentAddressPosition >= addressList.size() - 1) {
                Address address = addressList.get(0);
                WidgetPrefs.saveAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                Address address = addressList.get(currentAddressPosition + 1);
                WidgetPrefs.saveAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (currentAddressPosition + 1));
            }
        }

        // The redraw is sent even when the list is empty, so the widgets still refresh.
        updateWidgets(context, widgetClass);

        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPrefs.getAddressPosition(context, appWidgetId));
    }

    /**
     * Moving to previous address.
     */
    public void movePrevious(Context context, int appWidgetId, Class widgetClass) {
        // Steps back only from a position in 1..size-1. Position 0, -1 or an out-of-range value
        // wraps to the last index, so with 3 addresses 0 becomes 2 and 2 becomes 1.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int currentAddressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);

        DebugLog.loge("[" + appWidgetId + "]: " + currentAddressPosition);

        if (!addressList.isEmpty()) {
            if (currentAddressPosition >= 1 && currentAddressPosition <= addressList.size() - 1) {
                Address address = addressList.get(currentAddressPosition - 1);
                WidgetPrefs.saveAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (currentAddressPosition - 1));
            } else {
                Address address = addressList.get(addressList.size() - 1);
                WidgetPrefs.saveAddress(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressList.size() - 1);
            }
        }

        updateWidgets(context, widgetClass);

        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetPrefs.getAddressPosition(context, appWidgetId));
    }

    /**
     * Asks all widgets of the given class to update.
     */
    public void updateWidgets(Context context, Class widgetClass) {
        // Builds an explicit ACTION_APPWIDGET_UPDATE broadcast that carries every id placed for
        // this provider class. When no widget of that class exists, nothing is sent.
        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

}
