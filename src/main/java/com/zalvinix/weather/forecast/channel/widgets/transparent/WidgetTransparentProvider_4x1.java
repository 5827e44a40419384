/*
 * Draws a one-row transparent weather widget with current conditions, today's high and low, and a
 * clock for the widget's saved address. updateAppWidget selects the address and layout, stamps the
 * date and starts a WeatherFetchTask. That task loads weather off the main thread and hands it to
 * bindWeatherViews. bindWeatherViews fills the views, asks for a refresh when data is missing or
 * stale, wires the refresh and settings taps and pushes the result to the AppWidgetManager.
 * Without an address, a not-found layout is pushed instead and no task runs.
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

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    /**
     * Holds only the most recent fetch, since each update starts a new task and replaces this
     * reference.
     */
    private WeatherFetchTask refreshTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    /**
     * The checks run in this order and the first match wins, so a device that passes several size
     * tests gets the earlier layout. The plain layout is the fallback.
     */
    public int chooseLayout(Context context) {
        if (isExpandedLayout(context))
            return R.layout.view_widget_transparent_4x1_note8;
        else if (isStandardLayout(context))
            return R.layout.view_widget_transparent_4x1_s8;
        else if (isCompactLayout(context))
            return R.layout.view_widget_transparent_4x1_hl;
        else
            return R.layout.view_widget_transparent_4x1;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        if (navigator == null)
            navigator = new WidgetAddressHelper();
        int currentAddressIndex = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.selectAddress(context, currentAddressIndex, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), chooseLayout(context));

        // Set before the fetch starts, so the date is already on these views when the remaining
        // fields are filled in later.
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));

        if (currentAddress == null) {
            // The views built above are dropped, and the not-found layout replaces the whole
            // widget.
            appWidgetManager.updateAppWidget(appWidgetId, buildNotFoundViews(context, appWidgetId));
        } else {
            // Get weather data for address
            String currentPosition = WeatherUtils.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(),
                    currentAddress.getGeometry().getLocation().getLng());
            // The coordinate key serves as the task's address id and becomes currentPosition in
            // bindWeatherViews, where it is checked against pending refreshes.
            refreshTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, currentAddress, currentPosition);
            // The string argument is not read by the task.
            refreshTask.execute("");
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId, RemoteViews views, Address currentAddress,
                                  String currentPosition, WeatherEntity weatherData) {
        views.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());

        boolean showRefreshing = false;

        if (weatherData != null) {

            int timeOffset = 0;

            try {

                try {
                    // The offset field is hours as text, e.g. "-3" gives -10,800,000 ms. It is
                    // only a fallback, because the zone lookups below overwrite it.
                    timeOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }

                // The offset from the device or location time zone, daylight saving included, takes precedence
                if (currentAddress.isCurrentAddress) {

                    // For the device's own location the device zone is used. For example, a raw
                    // offset of +1 h with daylight saving in effect yields 3,600,000 + 3,600,000 =
                    // 7,200,000 ms.
                    timeOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timeOffset += TimeZone.getDefault().getDSTSavings();
                    }

                } else {

                    // An unknown zone id makes TimeZone.getTimeZone return GMT, so the offset
                    // becomes 0. If the lookup throws, the catch below keeps the parsed offset.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherData.getTimezone());
                    timeOffset = timeZone.getRawOffset();

                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        timeOffset += timeZone.getDSTSavings();
                    }


                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherData.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            views.setImageViewResource(
                    R.id.iv_summary,
                    getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            if (temperatureUnit.equals("C")) {
                // Values are rounded in Fahrenheit before conversion and then rounded again. Entry
                // 0 of the daily data supplies today's high and low.
                views.setTextViewText(
                        R.id.tv_temp,
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))
                ));

                views.setTextViewText(R.id.tv_temp_min, String.valueOf(
                        Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))
                ));
            } else {
                views.setTextViewText(
                        R.id.tv_temp,
                        String.valueOf(Math.round((Math.round(weatherData.getCurrently().getTemperature())))));

                views.setTextViewText(R.id.tv_temp_max, String.valueOf(
                        Math.round((Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))
                ));

                views.setTextViewText(R.id.tv_temp_min, String.valueOf(
                        Math.round((Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))
                ));
            }

            if (timeFormat.equals("12h")) {
                // The clock shows the location's time rather than the device's, using the offset
                // worked out above. In 12h mode the AM/PM marker goes in its own view.
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Data at least 30 minutes old (1,800,000 ms) is still shown, but a refresh is also
            // requested when the network is up.
            if (System.currentTimeMillis() - weatherData.getUpdatedTime() >= 30 * 60 * 1000) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, currentAddress, null);
                }
            }

        } else {

            // No request is made when this position already has a refresh pending, so repeated
            // updates don't start duplicates. When a request is started here, the spinner is shown
            // at once.
            if (!WidgetPrefs.pendingAddressIds.contains(currentPosition) &&
                    UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, currentAddress, null);
                showRefreshing = true;
            }

            // Without data, the date and time come from the device clock and time zone.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

        }

        // Click listeners

        views.setOnClickPendingIntent(
                R.id.iv_refresh_widget,
                createActionIntent(
                        context,
                        appWidgetId,
                        "com.zalvinix.weather.forecast.channelWIDGET_REFRESH"));

        views.setOnClickPendingIntent(
                R.id.iv_refresh_widget_animation,
                createActionIntent(
                        context,
                        11,
                        "fake"));

        // The saved refreshing state picks which icon shows; showRefreshing below overrides it for
        // a refresh started in this same call.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(
                    R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(
                    R.id.iv_refresh_widget_animation,
                    View.GONE);
        }

        if (showRefreshing) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(
                    R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's PendingIntent distinct, because
        // extras are ignored when intents are matched. FLAG_UPDATE_CURRENT then replaces the
        // address extra.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // The whole RemoteViews replaces the widget's previous content.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Used when no address can be selected. It switches to the 4x2 layout, shows the device date
     * and time with "--" values, and its tap opens settings with the widget id attached.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_4x2);

        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Carries everything bindWeatherViews needs across the thread switch: the lookup runs in
     * doInBackground and the binding runs in onPostExecute on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        /**
         * These views already hold the date label set in updateAppWidget; bindWeatherViews adds
         * the rest and pushes them.
         */
        private RemoteViews views;
        private String addressId;
        private Address address;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }


        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        protected WeatherEntity fetchWeather(String... params) {
            // Runs off the main thread. A null result makes bindWeatherViews show placeholders and
            // request a refresh.
            return navigator.getWeather(context, addressId);
        }

        protected void applyWeather(WeatherEntity currentForecast) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, addressId, currentForecast);
        }
    }

}
