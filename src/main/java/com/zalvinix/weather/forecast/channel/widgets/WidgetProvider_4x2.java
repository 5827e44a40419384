/*
 * Renders a two-row weather widget for the saved address that the widget's stored position
 * selects. updateAppWidget resolves that address and shows a placeholder layout when there is
 * none. Otherwise it hands a freshly inflated RemoteViews to a background task, which loads
 * weather for the address's coordinate key. When the task finishes on the main thread,
 * bindWeatherViews fills the views, starts a network refresh if data is missing or at least thirty
 * minutes old, wires the navigation, refresh and settings taps, and pushes the result to
 * AppWidgetManager. The navigator, time format, temperature unit and address count are inherited
 * state read throughout.
 */
package com.zalvinix.weather.forecast.channel.widgets;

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
import com.zalvinix.weather.forecast.channel.format.IconResolver;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Home-screen widget spanning two rows: clock, date, address, current conditions, rain chance and
 * humidity, with next/previous/refresh buttons.
 */
public class WidgetProvider_4x2 extends BaseWidgetProvider {
    /**
     * Each call to updateAppWidget overwrites this reference with a new task. Earlier tasks are
     * not cancelled and still run to completion.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Asks the base-class layout checks in a fixed order (expanded, standard, compact), so a
     * context matching several gets the first match. Anything that matches none falls back to the
     * plain layout.
     */
    public int getLayoutId(Context context) {
        return (isExpandedLayout(context)) ? R.layout.view_widget_4x2_note8
                : (isStandardLayout(context)) ? R.layout.view_widget_4x2_s8
                : (isCompactLayout(context)) ? R.layout.view_widget_4x2_hl
                : R.layout.view_widget_4x2;
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // Created lazily on the first update, because both address selection here and the weather
        // lookup in the task go through it.
        if (navigator == null) navigator = new WidgetAddressHelper();
        // The stored position picks one of the saved addresses for this widget id. A null Address
        // from the navigator is treated as nothing to show.
        int positionId = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, positionId, appWidgetId);
        // Inflated before the branch so the same RemoteViews instance travels into the task and is
        // filled later on the main thread. The empty branch builds its own views instead.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // This coordinate key selects the weather to load and is also checked against the
            // pending-refresh set in bindWeatherViews.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, location);
            // The String array is passed as the varargs array itself, which is why doInBackground
            // can cast its Object[] back to String[].
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Raw AsyncTask that carries the widget's context, id, views and address across the thread
     * hop. The lookup runs in doInBackground off the main thread, and binding runs in
     * onPostExecute on it.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context,AppWidgetManager appWidgetManager,int appWidgetId,RemoteViews remoteViews,Address address,String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A null entity is passed through unchanged and selects the placeholder-and-refresh
            // branch of bindWeatherViews.
            displayWeather((WeatherEntity) o);
        }

        protected WeatherEntity loadWeather(String... params) {
            return navigator.getWeather(context,locationKey);
        }

        protected void displayWeather(WeatherEntity entity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, entity);
        }
    }

    /**
     * Fills every view from the weather, or with placeholders when weather is null, then attaches
     * click intents and publishes. The address must be non-null, because its formatted text is
     * read on every path.
     */
    private void bindWeatherViews(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views, Address address, final String locationKey, WeatherEntity weather) {
        boolean attemptLoading = false;
        // Time and date from the device clock are written first as a fallback. When weather is
        // available they are overwritten below using the location's own offset.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12-hour mode the hour view gets "hh:mm" and a separate view shows the AM/PM marker.
        // In 24-hour mode that marker view stays cleared.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));

        if (weather != null) {
            int offset = 0;
            try {
                // The offset is given in hours and turned into milliseconds. For example, "5.5"
                // becomes 5.5 × 3,600,000 = 19,800,000 ms. A parse failure leaves the offset at 0
                // until the zone below replaces it.
                try {
                    offset = (int) (Float.parseFloat(weather.getOffset()) * 60.0f * 60.0f * 1000.0f);
                } catch (Exception ignored) {
                }
                // Prefer the zone's actual offset (including DST) over the reported one
                if (address.isCurrentAddress) {
                    // For the device's own location, this uses the default zone's raw offset plus
                    // DST savings when daylight time is in effect. For example, a raw offset of
                    // 3,600,000 ms with 3,600,000 ms of savings in summer gives 7,200,000 ms.
                    int i = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        i += TimeZone.getDefault().getDSTSavings();
                    }
                    // The comparison only guards an assignment with the same effect, so a
                    // successfully computed zone offset always replaces the parsed one.
                    if (offset != i) offset = i;
                } else {
                    // Java maps an unrecognised zone ID to GMT, giving an offset of 0. Any
                    // exception here goes to the outer catch and leaves the parsed hours value in
                    // place.
                    final TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                    int i = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        i += tz.getDSTSavings();
                    }
                    if (offset != i) offset = i;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The date label uses the forecast's zone ID and the clock uses the computed offset,
            // so both show the location's local time rather than the device's.
            views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weather.getTimezone()));
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTimeWithPattern(offset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(weather.getCurrently().getIcon()));
            if (temperatureUnit.equals("C")) {
                // The temperature is rounded before conversion and the Celsius result is rounded
                // again, so the value shown is a whole number.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Only the compact layout shows today's high and low, taken from the first entry
                // of the daily data.
                if (isCompactLayout(context)) {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                }
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                if (isCompactLayout(context)) {
                    views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
                    views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
                }
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds an optional "(type)" prefix followed by a space-led whole percentage. For
            // example, probability "0.4" with no type gives " 40%". A null probability and an
            // unparseable one both end as " 0%".
            StringBuilder result = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weather.getCurrently().getPrecipType())) {
                result.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType())).append(")");
            }

            try {
                result.append(" ").append((int) (Float.parseFloat((weather.getCurrently().getPrecipProbability() == null) ? "0" : weather.getCurrently().getPrecipProbability()) * 100.0F));
            } catch (final NumberFormatException e) {
                result.append(" 0");
            }
            result.append("%");
            views.setTextViewText(R.id.tv_widget_chance_of_rain, result.toString());

            // Humidity is a fraction scaled to a rounded percentage, so 0.65 becomes "65%".
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
            // Data at least 30 minutes old (1,800,000 ms) triggers a refresh, but only when a
            // network is available. The stale values stay on screen meanwhile.
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= (1000 * 60 * 30)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }
        } else {
            // No new refresh is started when this coordinate key is already pending, so repeated
            // updates during a fetch do not stack requests. When one is started, attemptLoading
            // makes the spinner show below.
            if (!WidgetPrefs.pendingAddressIds.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                attemptLoading = true;
            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Next, previous and refresh intents are built with this widget's id, so each widget
        // instance gets its own.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // The spinner view gets a fixed request code and its own action instead of the widget id,
        // so tapping it does not send the refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The navigation arrows appear only when there is more than one address to cycle through.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the refreshing check, so a refresh started during this bind shows the
        // spinner even if isRefreshing returned false above.
        if (attemptLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals, which ignores extras. Without it, every widget would share one
        // PendingIntent for request code 0, and FLAG_UPDATE_CURRENT would overwrite the location
        // extra.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK combined with NEW_TASK clears the existing task before settings opens, unlike
        // the placeholder intent in buildEmptyViews.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, settingPendingIntent);

        // Nothing reaches the home screen until this call, because every change above is only
        // recorded in the RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always uses the plain two-row layout regardless of device variant, fills in dashes and the
     * device clock, and opens settings with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        // Here the AM/PM marker is folded into the hour text with "hh:mm a", because the separate
        // marker view was cleared above.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("appWidgetId", appWidgetId);
        // Unlike bindWeatherViews, this intent carries the numeric widget id instead of the
        // address name and leaves out CLEAR_TASK.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, settingPendingIntent);
        return views;
    }
}
