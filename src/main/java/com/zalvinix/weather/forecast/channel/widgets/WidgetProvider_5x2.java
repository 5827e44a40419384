/*
 * Renders a 5x2 home-screen weather widget. updateAppWidget picks the address stored for the
 * widget's position and shows a placeholder when none is found. Otherwise it starts a
 * WeatherLoadTask, which looks up weather by a latitude/longitude key off the main thread and
 * passes the result to bindWeatherViews on the main thread. bindWeatherViews fills the RemoteViews
 * with clock, date, temperatures, location-time sunrise and sunset, precipitation and wind, or
 * with dashes when there is no weather. It then wires the click actions and pushes the views. The
 * fields navigator, timeFormat, temperatureUnit and addressCount steer this flow.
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

public class WidgetProvider_5x2 extends BaseWidgetProvider {
    /**
     * Holds the most recently started load; each update replaces the reference, and any earlier
     * task still runs to completion and binds its own views.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_5x2.class;
    }

    public int getLayoutId(Context context) {
        // The checks run in order (expanded, standard, compact) and the first that is true wins;
        // if none holds, the plain 5x2 layout is used.
        return isExpandedLayout(context) ? R.layout.view_widget_5x2_note8 : isStandardLayout(context) ? R.layout.view_widget_5x2_s8 : isCompactLayout(context) ? R.layout.view_widget_5x2_hl : R.layout.view_widget_5x2;
    }


    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily on the first update; WeatherLoadTask.doInBackground also calls navigator,
        // so it must be set before the task is started.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        // Each widget id keeps its own position, so two widgets can show different addresses.
        int position = WidgetPrefs.getAddressPosition(context, appWidgetId);

        Address address = navigator.selectAddress(context, position, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address, the placeholder from buildPlaceholderViews is pushed at once and no
        // weather load starts.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
        } else {

            // The same key is used by the task to fetch cached weather and by bindWeatherViews to
            // check WidgetPrefs.pendingAddressIds.
            String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());


            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, key);
            // The argument is ignored by doInBackground; the widget keeps its previous content
            // until onPostExecute pushes the new views.
            loadTask.execute("");
        }


    }

    /**
     * Runs on the main thread from onPostExecute; a null weatherEntity yields dashes and may start
     * a refresh, and either way the click intents are set and the views are pushed at the end.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String key, WeatherEntity weatherEntity) {
        boolean refreshStarted = false;
        // These device-time clock values are written first and stay only when weatherEntity is
        // null; with weather they are overwritten in the location's offset.
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
        if (weatherEntity != null) {
            // The first daily entry is taken as today and supplies sunrise and sunset; the max and
            // min below read the same entry again.
            DataDay day = weatherEntity.getDaily().getData().get(0);
            int offset = 0;
            try {
                // The reported offset is in hours and becomes milliseconds here, e.g. "5.5" gives
                // 5.5 * 3600000 = 19800000. If parsing throws, offset stays 0 until the zone
                // below replaces it.
                try {
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }
                // The current offset of the device or location time zone takes precedence over the reported one
                boolean summer;
                if (address.isCurrentAddress) {
                    // For the device's own location the device zone always replaces the parsed
                    // value, e.g. a raw offset of 3600000 plus 3600000 DST savings in summer gives
                    // 7200000.
                    int tz_offset = TimeZone.getDefault().getRawOffset();
                    summer = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
                    if (summer) {
                        tz_offset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != tz_offset) {
                        offset = tz_offset;
                    }
                } else {
                    // An unknown zone id makes TimeZone return GMT; the parsed value is then
                    // kept.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int tz_offset = timeZone.getRawOffset();
                    summer = timeZone.inDaylightTime(Calendar.getInstance().getTime());
                    if (summer) {
                        tz_offset += timeZone.getDSTSavings();
                    }
                    // The zone result is used only when TimeZone resolved the exact id given;
                    // otherwise the parsed hour value stays.
                    if (offset != tz_offset && timeZone.getID().equals(weatherEntity.getTimezone())) {
                        offset = tz_offset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Replaces the device-zone date written earlier with one formatted for the weather's
            // time zone id.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weatherEntity.getTimezone()));
            // Humidity arrives as a fraction, e.g. 0.634 * 100.0 = 63.4, which rounds to 63 and
            // shows "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherEntity.getCurrently().getUvIndex()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            // Sunrise and sunset are in seconds and become milliseconds before the offset shifts
            // them, so the clock and sun times show the location's local time rather than the
            // device's.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithOffsetAndPattern(day.getSunriseTime() * 1000L, offset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithOffsetAndPattern(day.getSunsetTime() * 1000L, offset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTimeWithPattern(offset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatWithOffsetAndPattern(day.getSunriseTime() * 1000L, offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatWithOffsetAndPattern(day.getSunsetTime() * 1000L, offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            }
            if (temperatureUnit.equals("C")) {
                // The source temperature is rounded before conversion and then rounded again, e.g.
                // 71.6 becomes 72 before fahrenheitToCelsius runs.
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                // Fahrenheit values are shown as they arrive, only rounded.
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Clears any bitmap an earlier update left on iv_background_widget.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            StringBuilder rain = new StringBuilder();

            // The text comes out as "(label) N%" when a precipitation type is present, or " N%"
            // without one, e.g. a probability of "0.5" gives 0.5 * 100 = 50.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rain.append("(");
                rain.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                rain.append(")");
            }
            // A null probability is read as "0"; an unparsable one appends "0" after the space
            // already added, giving " 0%".
            try {
                rain.append(" ");
                rain.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rain.append("0");
            }
            rain.append("%");

            remoteViews.setTextViewText(R.id.tv_rain_probability, rain.toString());
            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            // Refresh data older than 30 minutes
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // A refresh starts only if this key is not already pending and a network is up;
            // refreshStarted then forces the spinner on in this same update.
            if (!WidgetPrefs.pendingAddressIds.contains(key)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    refreshStarted = true;
                    startRefreshService(context, address, null);
                }
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_sunrise, "--");
            remoteViews.setTextViewText(R.id.tv_sunset, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Next, previous and refresh each get a PendingIntent from createActionIntent for this
        // widget id and its own action string.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent prePendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, prePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);


        // The spinner view gets a separate intent with the fixed id 11 and the action "fake" in
        // place of the refresh intent.
        PendingIntent fakePendingIntent = createActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);


        // Navigation arrows appear only when more than one address exists; zero or one hides both.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The refresh button and the spinner are always shown as opposites, so exactly one of the
        // two is visible.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the state from WidgetPrefs when this call has just started a refresh that it
        // may not yet record as running.
        if (refreshStarted) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent configIntent = new Intent(context, SettingActivity.class);
        // PendingIntent matching ignores extras but compares the action, so the widget id as the
        // action keeps each widget's intent distinct despite the shared request code 0;
        // FLAG_UPDATE_CURRENT then refreshes the extras of that widget's own intent.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The placeholder always uses the 4x2 layout, whichever 5x2 variant getLayoutId would pick.
     * Its config intent carries the widget id as an extra in place of an address name and lacks
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        // The date uses the device time plus the app's date pattern after the weekday, e.g. "EEE,
        // " followed by that pattern.
        remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            // Unlike bindWeatherViews, the 12-hour marker goes into the same text as the time,
            // since tv_widget_hour_type is blanked above.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        return remoteViews;
    }

    @Override
    public int getRowCount() {
        // Two rows, matching the 5x2 size of this provider.
        return 2;
    }

    /**
     * Captures everything bindWeatherViews needs at start. The load runs on a background thread,
     * and the binding runs on the main thread when it finishes. As a non-static inner class it
     * keeps a reference to the provider, whose navigator it uses.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String key;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // A null result is passed through unchanged and shown as dashes by bindWeatherViews.
            return navigator.getWeather(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, key, weatherEntity);
        }


    }
}
