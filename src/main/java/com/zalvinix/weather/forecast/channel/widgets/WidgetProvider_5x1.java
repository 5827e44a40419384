/*
 * Renders a one-row, five-column home-screen weather widget. updateAppWidget finds the address
 * saved for the widget and shows a placeholder if none resolves. Otherwise it loads weather off
 * the main thread through WeatherLoadTask, whose result reaches bindWeather on the main thread.
 * bindWeather fills a RemoteViews with clock, date, place, condition and temperatures, or dashes
 * when there is no weather. It may also start a background refresh, wires the next, previous and
 * refresh buttons and the tap-to-settings intent, then pushes the views. navigator, timeFormat,
 * temperatureUnit and addressCount are inherited state shared by these methods.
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

public class WidgetProvider_5x1 extends BaseWidgetProvider {
    /**
     * Holds the most recently started load; each updateAppWidget call that resolves an address
     * replaces it.
     */
    private WeatherLoadTask task = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Checks the variants in a fixed order and returns the first match, so a device matching
     * several gets expanded before standard before compact; with no match the plain 5x1 layout is
     * used.
     */
    public int getLayoutId(Context context) {
        if (isExpandedLayout(context)) {
            return R.layout.view_widget_5x1_note8;
        }
        if (isStandardLayout(context)) {
            return R.layout.view_widget_5x1_s8;
        }
        if (isCompactLayout(context)) {
            return R.layout.view_widget_5x1_hl;
        }
        return R.layout.view_widget_5x1;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use because both this method and the background task call navigator.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        // The address comes from the position saved for this widget id; null sends the widget to
        // the placeholder view.
        Address address = navigator.selectAddress(context, WidgetPrefs.getAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {
            // The key built from latitude and longitude is used both for the weather lookup and
            // for the pending-refresh check in bindWeather.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            task = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The string passed here is not read by loadWeather.
            task.execute("");
        }
    }

    /**
     * Runs navigator.getWeather on a worker thread and hands the result, possibly null, to
     * bindWeather on the main thread; the fields carry everything bindWeather needs between the
     * two.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Address address;
        private Context context;
        private String location;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = appWidgetManager;
            this.widgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            deliverWeather(result);
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadWeather(strings);
        }

        protected WeatherEntity loadWeather(String... strings) {
            return navigator.getWeather(this.context, this.location);
        }

        protected void deliverWeather(WeatherEntity weatherEntity) {
            bindWeather(this.context, this.manager, this.widgetId, this.views, this.address, this.location, weatherEntity);
        }
    }

    private void bindWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {
        // Clock and date are first filled from the device clock and zone; when weather is present
        // they are overwritten from the place's time data.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the hour view gets hh:mm and the AM/PM marker goes in its own view;
        // otherwise that view is blank.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        // The background for an empty icon name is shown until weather is known.
        views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
        boolean refreshStarted;
        if (weatherEntity != null) {
            // Offset in milliseconds; replaced by the device or location time zone offset, 0 if it cannot be parsed
            int offset = 0;
            try {
                // The offset arrives as hours in a string and becomes milliseconds; "5.5" gives
                // 5.5 × 3,600,000 = 19,800,000. If parsing throws, the offset stays 0 until the
                // zone lookups below replace it.
                try {
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                } catch (Exception ignored) {
                }
                // For the device's own location the zone is the device's, otherwise the zone id
                // from the weather data; either way DST savings are added when that zone is in
                // daylight time now, e.g. raw 3,600,000 plus 3,600,000 gives 7,200,000 ms.
                if (address.isCurrentAddress) {
                    int deviceOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        deviceOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    // Whenever the lookup differs it replaces the parsed value, so after a
                    // successful lookup offset is the zone's current offset.
                    if (offset != deviceOffset) {
                        offset = deviceOffset;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int rawOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffset += timeZone.getDSTSavings();
                    }
                    if (offset != rawOffset) {
                        offset = rawOffset;
                    }
                }
            } catch (Exception e) {
                // Any exception in the lookups is logged and leaves offset at the parsed value, or
                // 0.
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weatherEntity.getTimezone()));
            // The time views are refilled from offset, with the same 12h split into hour and AM/PM
            // views as above.
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTimeWithPattern(offset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            // When the unit is not "C" the stored values are shown as Fahrenheit; for Celsius each
            // is rounded to a whole degree, converted, and rounded again. High and low come from
            // the first daily entry, so an empty daily list throws here.
            if (temperatureUnit.equals("C")) {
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
            views.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder stringBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                stringBuilder.append(")");
            }
            try {
                stringBuilder.append(" ");
                // Probability arrives as a fraction string, so "0.5" becomes 50; null counts as
                // "0" and an unparsable value appends 0.
                stringBuilder.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException e) {
                stringBuilder.append(" ");
                stringBuilder.append("0");
            }
            stringBuilder.append("%");
            // Refresh data older than 30 minutes
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // Stale data stays on screen while the refresh runs, and refreshStarted stays
                // false so the spinner follows isRefreshing alone.
                startRefreshService(context, address, null);
            }
            refreshStarted = false;
        } else {
            // With no weather, a refresh starts only when this location is not already pending and
            // the network is up; refreshStarted then forces the spinner on below.
            if (!WidgetPrefs.pendingAddressIds.contains(location) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                refreshStarted = true;
            } else {
                refreshStarted = false;
            }
            // Every weather field, the place name included, falls back to dashes.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }
        // Each button gets an intent for this widget id with its own action, which is what
        // distinguishes next, previous and refresh taps.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        // The spinner gets an intent with request code 11 and action "fake" rather than the
        // refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Next and previous are hidden when there is nothing
        // to cycle through.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // Exactly one of the refresh icon and the spinner is visible.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Applied after the isRefreshing check so a refresh started in this pass shows the spinner
        // even if isRefreshing still reports false.
        if (refreshStarted) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // A per-widget action keeps the PendingIntents distinct: every widget uses request code 0,
        // and intents differing only in extras would match, letting FLAG_UPDATE_CURRENT overwrite
        // one widget's extras with another's.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK opens settings in a fresh task rather than on top of an
        // existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // This replaces the widget's whole view, so anything not set above shows its layout
        // default.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the view used when no address resolves: the plain 5x1 layout whatever the device
     * variant, device date and time, dashes, a cloudy icon, and a tap that opens settings with the
     * widget id as an extra. No next, previous or refresh intents are set, and the settings intent
     * omits CLEAR_TASK.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_5x1);
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        views.setTextViewText(R.id.tv_widget_temp_unit, "");
        views.setTextViewText(R.id.tv_widget_address_name, "--");
        views.setTextViewText(R.id.tv_widget_temperature, "--");
        views.setTextViewText(R.id.tv_widget_summary, "--");
        views.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        // Here the 12h AM/PM marker stays inside the hour view instead of tv_widget_hour_type.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }
}
