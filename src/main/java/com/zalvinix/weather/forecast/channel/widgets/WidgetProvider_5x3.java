/*
 * Draws the 5x3 weather widget. updateAppWidget finds the widget's address through
 * WidgetAddressHelper and shows an empty layout when there is none. Otherwise it loads the stored
 * weather on a worker thread in WeatherLoadTask, and fillViews receives the result on the main
 * thread. fillViews sets the clock, date, current conditions, sunrise and sunset in the location's
 * own offset, temperatures in the chosen unit, list adapters and click actions. It starts a
 * background refresh when data is missing or at least 30 minutes old.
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
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider_5x3 extends BaseWidgetProvider {
    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * Checks run in this order and the first match wins, so a context that passes more than one
     * check gets the earlier layout; the plain 5x3 layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if (isExpandedLayout(context)) return R.layout.view_widget_5x3_note8;
        if (isStandardLayout(context)) return R.layout.view_widget_5x3_s8;
        if (isCompactLayout(context)) return R.layout.view_widget_5x3_hl;
        return R.layout.view_widget_5x3;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Holds only the latest task; a new update replaces the reference without cancelling a task
     * still running.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {
        // Created on first use and reused by later updates and by WeatherLoadTask.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        // May be -1 when nothing is saved yet; selectAddress forces it into range and saves the
        // corrected value.
        int addressPos = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, addressPos, appWidgetId);

        // These views are passed to the load task and filled later; on the empty path they are
        // replaced by the empty layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            final String latLng = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // The weather read runs off the main thread, and the views are pushed only once
            // onPostExecute calls fillViews.
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, latLng);
            loadTask.execute("");
        }
    }

    /**
     * Captures everything fillViews needs, because the result arrives after updateAppWidget has
     * returned. doInBackground runs on a worker thread; onPostExecute runs on the main thread,
     * where the RemoteViews are pushed.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String latLng;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, RemoteViews views, Address address, String latLng) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadWeather(strings);
        }

        protected WeatherEntity loadWeather(String... strings) {
            // Can return null when no weather is stored for the key; fillViews treats null as "no
            // data yet".
            return navigator.getWeather(context, latLng);
        }

        protected void onPostExecute(WeatherEntity weatherEntity) {
            applyWeather(weatherEntity);
        }

        protected void applyWeather(WeatherEntity weatherEntity) {
            fillViews(context, appWidgetManager, appWidgetId, views, address, latLng, weatherEntity);
        }
    }

    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                           RemoteViews views, Address address, String latLng, WeatherEntity weatherEntity) {

        // The device clock time is set first so the widget shows a time even without weather. It
        // is overwritten below with the location's offset when data exists.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));

        boolean fetch = false;
        if (weatherEntity != null) {
            // Show Today
            DataDay day = weatherEntity.getDaily().getData().get(0);

            // The reported offset is in hours and becomes milliseconds, so "-5.5" gives -19800000.
            // When no exception occurs it is then replaced by the computed zone offset: raw offset
            // plus DST savings when DST is in effect. For a device at UTC+1 during DST that is
            // 3600000 + 3600000 = 7200000. An unknown time zone id yields GMT, and so 0.
            int offset = 0;
            try {
                try {
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }
                // The current-location address uses the device's own zone; any other address uses
                // the zone id that came with the weather data.
                if (address.isCurrentAddress) {
                    int timeZoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        timeZoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != timeZoneOffset) {
                        offset = timeZoneOffset;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int timeZoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        timeZoneOffset += timeZone.getDSTSavings();
                    }
                    if (offset != timeZoneOffset) {
                        offset = timeZoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weatherEntity.getTimezone()));
            // Humidity is a fraction, so 0.634 is shown as 63%.
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherEntity.getCurrently().getUvIndex()));
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary,
                    getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset times are in seconds, so they are multiplied by 1000 before
                // formatting with the location offset.
                views.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithOffsetAndPattern(day.getSunriseTime() * 1000L, offset, "hh:mm a"));
                views.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithOffsetAndPattern(day.getSunsetTime() * 1000L, offset, "hh:mm a"));
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTimeWithPattern(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithOffsetAndPattern(day.getSunriseTime() * 1000L, offset, "HH:mm"));
                views.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithOffsetAndPattern(day.getSunsetTime() * 1000L, offset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            if (temperatureUnit.equals("C")) {
                // The Fahrenheit reading is rounded before fahrenheitToCelsius and rounded again
                // after, so 71.6 enters the conversion as 72.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Removes any bitmap previously set on this view.
            views.setImageViewBitmap(R.id.iv_background_widget, null);


            // Builds "(label) N%": a precipitation type with probability "0.5" gives "(label)
            // 50%". With no type and a null probability the result is " 0%".
            StringBuilder preProb = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType()))
                preProb.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            try {
                preProb.append(" ").append((int) (Float.parseFloat((weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())) * 100));
            } catch (NumberFormatException e) {
                preProb.append(" ").append(0);
            }
            preProb.append("%");
            views.setTextViewText(R.id.tv_rain_probability, preProb.toString());

            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // Refresh in the background when the data is at least 30 minutes old
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L
                    && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }

            // Only reached when weather is present; the empty-data branch sets no list adapters.
            setupListAdapters(context, views, appWidgetId);

            WeatherUtils.recordWidgetUpdate(context, appWidgetId);

        } else {
            // Starts a fetch only when this key is not already pending and the network is up.
            // fetch makes the spinner show further down.
            if (!WidgetPrefs.pendingAddressIds.contains(latLng)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    fetch = true;
                    startRefreshService(context, address, null);
                }
            }

            // Every data field falls back to "--" so no values from an earlier location remain.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_sunrise, "--");
            views.setTextViewText(R.id.tv_sunset, "--");

            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));

            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Each action carries this widget's id. The hourly and daily lists get templates, which
        // their items fill in per click.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyNextIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextIntent);

        // The animated refresh icon gets its own intent, separate from the refresh action, so
        // tapping it does not send WIDGET_REFRESH.
        PendingIntent fakePendingIntent = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);

        // With one address or none there is nothing to step through, so both arrows are hidden.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The spinner replaces the refresh icon while a refresh is recorded for this widget.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A fetch just started above may not yet be recorded in WidgetPrefs, so the spinner is
        // forced on here too.
        if (fetch) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent optionsIntent = new Intent(context, SettingActivity.class);
        // The action is set to the widget id because PendingIntent matching compares actions. With
        // request code 0 and FLAG_UPDATE_CURRENT, each widget therefore keeps its own intent and
        // address extra.
        optionsIntent.setAction(String.valueOf(appWidgetId));
        optionsIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        optionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent optionsPendingIntent = PendingIntent.getActivity(context, 0, optionsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, optionsPendingIntent);

        // Pushes the fully built views once; all earlier setters only change the local
        // RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Used when no address can be selected. It shows the device date and time and a background.
     * Tapping opens SettingActivity with the widget id, keyed by the id as the action like the
     * options intent, but without FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return views;
    }

}
