/*
 * Renders a one-row 5x1 transparent widget showing the address, date, current summary icon,
 * temperature, daily min/max and clock for the address saved per widget id. updateAppWidget
 * resolves the address, then a WeatherLoadTask fetches weather off the main thread through the
 * inherited navigator. Its onPostExecute hands the result to populateViews, which fills the views
 * and pushes them to AppWidgetManager. A missing address yields a placeholder view at once, and
 * missing weather yields dashes plus a possible refresh. The inherited temperatureUnit and
 * timeFormat settings choose units and clock style.
 */
package com.zalvinix.weather.forecast.channel.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.activities.SettingActivity;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.WidgetAddressHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.zalvinix.weather.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    /**
     * Holds the latest load task; each update with an address replaces it.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    /**
     * Expanded is checked before standard and standard before compact; with none matching the base
     * 5x1 layout is used.
     */
    public int getLayoutId(Context context) {
        int id = R.layout.view_widget_transparent_5x1;
        if (isExpandedLayout(context)) {
            id = R.layout.view_widget_transparent_5x1_note8;
        } else if (isStandardLayout(context)) {
            id = R.layout.view_widget_transparent_5x1_s8;
        } else if (isCompactLayout(context)) {
            id = R.layout.view_widget_transparent_5x1_hl;
        }
        return id;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) navigator = new WidgetAddressHelper();
        int position = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, position, appWidgetId);

        // Filled later by the task; the not-found path builds its own views instead.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildNotFoundViews(context, appWidgetId));
        } else {
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Called on the main thread after the fetch; weather is null when nothing loaded, which
     * selects the placeholder branch.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String locationKey, WeatherEntity weather) {
        int timezoneOffset = 0;
        rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        rv.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));
        boolean isRefresh = false;
        if (weather != null) {
            //setup timezone offset
            try {
                try {
                    // Hours to milliseconds, e.g. "-3" gives -10800000; a missing or non-numeric
                    // value keeps 0.
                    timezoneOffset = (int) ((Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000f));
                } catch (Exception ignored) {
                }
                // The device zone is used for the current location and the weather's named zone
                // otherwise, each as raw offset plus DST savings when in daylight time now; a
                // failure keeps the value reached so far.
                if (address.isCurrentAddress) {
                    int rawOffsetTimezone = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffsetTimezone += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timezoneOffset != rawOffsetTimezone) {
                        timezoneOffset = rawOffsetTimezone;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                    int rawOffsetTimezone = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffsetTimezone += timeZone.getDSTSavings();
                    }
                    if (timezoneOffset != rawOffsetTimezone) {
                        timezoneOffset = rawOffsetTimezone;
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

            rv.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weather.getTimezone()));
            rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

            // Values are treated as Fahrenheit: with "C" each is rounded, converted and rounded
            // again; otherwise only rounded. The first daily entry must exist for min/max.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Time uses the computed zone offset, so the clock shows the location's local time.
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
            // Readings older than 30 minutes (1800000 ms) start a background refresh when the
            // network is up, while the stale values stay visible.
            if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // Skips the refresh when the location key is already pending; otherwise starting one
            // sets isRefresh so the spinner shows below.
            if (!WidgetPrefs.pendingAddressIds.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isRefresh = true;
            }
            // Without weather the device clock supplies date and time.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rv.setTextViewText(R.id.tv_summary, "--");
            rv.setTextViewText(R.id.tv_temp, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
        }
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH"));
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Only one of the static icon and the animated icon is visible, chosen by whether this
        // widget is refreshing.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the check above so a refresh started in this call shows the spinner
        // immediately.
        if (isRefresh) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's settings intent distinct, since matching
        // ignores extras; FLAG_UPDATE_CURRENT refreshes the address extra.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pActivity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pActivity);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Placeholder for an unresolved address on the base 5x1 layout; it opens settings with the
     * widget id as an extra.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_5x1);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pActivity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pActivity);
        return rv;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Carries the widget's views and address across the background fetch so populateViews updates
     * the right widget.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews rv;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv,
                               Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.rv = rv;
            this.address = address;
            this.locationKey = locationKey;
        }

        /**
         * Runs on a worker thread and returns null when no weather is available.
         */
        protected WeatherEntity doInBackground(String... urls) {
            return navigator.getWeather(context, this.locationKey);
        }

        /**
         * Main-thread callback that applies the result, null included.
         */
        protected void onPostExecute(WeatherEntity result) {
            applyWeather(result);
        }

        protected void applyWeather(WeatherEntity weather) {
            populateViews(context, appWidgetManager, appWidgetId, rv, address, locationKey, weather);
        }

    }

}
