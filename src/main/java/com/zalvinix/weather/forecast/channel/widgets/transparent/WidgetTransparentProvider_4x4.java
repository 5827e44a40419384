/*
 * Renders a 4x4 transparent home-screen widget for the address saved for each widget id.
 * updateAppWidget resolves the address and builds RemoteViews for a screen-dependent layout. It
 * then starts a WeatherLoadTask that fetches weather through the navigator off the main thread.
 * Back on the main thread, populateViews fills text, icons, click intents and the refresh
 * indicator, then pushes the views to AppWidgetManager. Without an address a placeholder view is
 * pushed at once; without weather, dashes are shown and a refresh may be started. The fields
 * navigator, temperatureUnit and timeFormat are inherited and shared by every method here.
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

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {

    /**
     * Holds the most recently started load; each updateAppWidget call with an address replaces it
     * with a new task.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    /**
     * Checks run in a fixed order, so expanded wins over standard and standard over compact when
     * more than one is true; the plain 4x4 layout is used when none match.
     */
    public int getLayoutId(Context context) {
        int id = R.layout.view_widget_transparent_4x4;
        if (isExpandedLayout(context)) {
            id = R.layout.view_widget_transparent_4x4_note8;
        } else if (isStandardLayout(context)) {
            id = R.layout.view_widget_transparent_4x4_s8;
        } else if (isCompactLayout(context)) {
            id = R.layout.view_widget_transparent_4x4_hl;
        }
        return id;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The helper is created lazily on first update and then reused, including by the
        // background task.
        if (navigator == null) navigator = new WidgetAddressHelper();
        int position = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, position, appWidgetId);

        // These views are built here but only filled later by populateViews when the task
        // finishes; the not-found path ignores them and builds its own.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildNotFoundViews(context, appWidgetId));
        } else {
            // The key is derived from the address coordinates and is the same key the no-weather
            // branch checks against the pending set, so both must be built the same way.
            String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute; weather is null when nothing could be loaded,
     * which selects the placeholder branch below.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String locationKey, WeatherEntity weather) {
        int timezoneOffset = 0;
        rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        rv.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));

        boolean isRefresh = false;

        if (weather != null) {
            //setup timezone offset
            try {
                // The offset is given in hours and converted to milliseconds, e.g. "5.5" gives 5.5
                // * 3600000 = 19800000; a missing or non-numeric value leaves it at 0.
                try {
                    timezoneOffset = (int) ((Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000f));
                } catch (Exception ignored) {
                }
                // For the device's own location the device time zone wins: its raw offset plus DST
                // savings when daylight time is in effect now, e.g. +1h raw plus 1h DST gives
                // 7200000 ms. This replaces the parsed offset whenever they differ.
                if (address.isCurrentAddress) {
                    int rawOffsetTimezone = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        rawOffsetTimezone += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timezoneOffset != rawOffsetTimezone) {
                        timezoneOffset = rawOffsetTimezone;
                    }
                } else {
                    // For other locations the zone named by the weather data is used the same way;
                    // if anything in this block throws, the offset keeps whatever value it had
                    // before the failure.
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
            // Humidity arrives as a fraction, e.g. 0.634 becomes 63.4, rounds to 63 and shows
            // "63%".
            rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100d)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weather.getCurrently().getUvIndex()));
            rv.setImageViewResource(R.id.iv_summary, getWeatherIcon(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // Uses the first daily entry for today's moon phase and min/max, so the daily list
            // must hold at least one entry.
            double phases = Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase());
            rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(phases));
            // Source temperatures are treated as Fahrenheit: with "C" each value is rounded,
            // converted and rounded again; otherwise it is only rounded.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Time is formatted with the computed zone offset so the clock shows the location's
            // local time, not the device's.
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timezoneOffset, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(label) 35%", where the label part appears only when a
            // precipitation type is present.
            StringBuilder precipitationBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weather.getCurrently().getPrecipType())) {
                precipitationBuilder.append("(").append((WeatherUtils.getPrecipTypeLabel(context, weather.getCurrently().getPrecipType()))).append(")");
            }
            try {
                // The probability is a fraction string, e.g. "0.35" gives 35; null is read as "0"
                // and a non-numeric value falls back to " 0", so the text always ends in a number
                // and "%".
                precipitationBuilder.append(" ").append(((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100f)));
            } catch (NumberFormatException ignored) {
                precipitationBuilder.append(" 0");
            }
            precipitationBuilder.append("%");
            rv.setTextViewText(R.id.tv_rain_probability, precipitationBuilder.toString());

            rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
            // Data older than 1800000 ms (30 minutes) triggers a background refresh when the
            // network is up, while the stale values stay on screen.
            if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
            // List adapters are only set up when weather exists; the placeholder branch leaves the
            // hourly and daily lists unset.
            setupListAdapters(context, rv, appWidgetId);
            WeatherUtils.recordWidgetUpdate(context, appWidgetId);
        } else {
            // A location already in the pending set is not refreshed again; when a refresh does
            // start here, isRefresh forces the spinner on below.
            if (!WidgetPrefs.pendingAddressIds.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isRefresh = true;
            }
            // Without weather there is no location zone, so date and time use the device clock.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rv.setTextViewText(R.id.tv_summary, "--");
            rv.setTextViewText(R.id.tv_temp, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setTextViewText(R.id.tv_wind, "--");
            rv.setTextViewText(R.id.tv_rain_probability, "--");
            rv.setTextViewText(R.id.tv_humidity, "--");
            rv.setTextViewText(R.id.tv_uv_index, "--");
            rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The refresh and list intents are keyed on the widget id, so each widget instance gets
        // its own.
        PendingIntent pendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyTemplatePendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyTemplatePendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntent);
        // List rows merge their own fill-in intents into these templates, so one template serves
        // every row of each list.
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyTemplatePendingIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyTemplatePendingIntent);

        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Exactly one of the static refresh icon and the animated one is visible, depending on
        // whether a refresh is running for this widget.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the check above so a refresh just started in this call shows the spinner
        // even before the refreshing state is recorded.
        if (isRefresh) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // PendingIntent matching compares the action but not extras, so using the widget id as the
        // action keeps each widget's settings intent separate while request code 0 is shared.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so the address
        // name stays current.
        PendingIntent pActivity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pActivity);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Built when no address resolves for the widget; it uses the 4x2 transparent layout and
     * device-clock time, and opens settings with the widget id as an extra instead of an address
     * name.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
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
        // Passes the widget id itself, since there is no address to send.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pActivity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pActivity);
        return rv;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Captures everything populateViews needs so the result can be applied to the right widget
     * after the background fetch.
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
         * Runs on a worker thread, so it does no view work; a null result is passed through
         * unchanged.
         */
        protected WeatherEntity doInBackground(String... urls) {
            return navigator.getWeather(context, this.locationKey);
        }

        /**
         * Runs on the main thread, where populateViews builds the final views and pushes them.
         */
        protected void onPostExecute(WeatherEntity result) {
            applyWeather(result);
        }

        protected void applyWeather(WeatherEntity weather) {
            populateViews(context, appWidgetManager, appWidgetId, rv, address, locationKey, weather);
        }
    }

}
