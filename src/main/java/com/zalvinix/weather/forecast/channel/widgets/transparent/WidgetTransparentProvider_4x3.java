/*
 * Builds and pushes the RemoteViews for a transparent home-screen widget that shows one address's
 * current weather, today's high and low, the local time and refresh controls. updateAppWidget
 * resolves the widget's address through the inherited navigator helper. If no address resolves, it
 * shows a not-found layout at once; otherwise it starts a WeatherLoadTask, which fetches the
 * weather on a worker thread and hands it to fillViews on the main thread. fillViews fills every
 * field, or dashes when no weather is stored, may start a background refresh, wires the click
 * intents and then commits the views to the AppWidgetManager. The temperature unit and clock
 * format come from inherited fields that are not declared here.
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
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.WidgetAddressHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.zalvinix.weather.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

    /**
     * Holds the most recently started load task; each updateAppWidget call replaces it, so only
     * the latest task stays referenced.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    /**
     * Checks the expanded, standard and compact variants in that order, so the first check that
     * passes wins; the plain 4x3 layout is used when none passes.
     */
    public int getLayoutId(Context context) {
        if (isExpandedLayout(context)) {
            return R.layout.view_widget_transparent_4x3_note8;
        } else if (isStandardLayout(context)) {
            return R.layout.view_widget_transparent_4x3_s8;
        } else if (isCompactLayout(context)) {
            return R.layout.view_widget_transparent_4x3_hl;
        }
        return R.layout.view_widget_transparent_4x3;
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager manager, final int widgetId) {
        // Created on first use because both the address lookup below and the task's weather fetch
        // go through this helper.
        if (navigator == null)
            navigator = new WidgetAddressHelper();
        // The position stored for this widget id picks which address it shows; a null result sends
        // the widget to the not-found layout instead of loading weather.
        int position = WidgetPrefs.getAddressPosition(context, widgetId);
        Address address = navigator.selectAddress(context, position, widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, formatDateLabel(context, TimeZone.getDefault().getID())));
        if (address == null) {
            manager.updateAppWidget(widgetId, buildNotFoundViews(context, widgetId));
        } else {
            // The key built from latitude and longitude is both the lookup key for stored weather
            // and the key fillViews checks against pendingAddressIds.
            String locationId = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, manager, widgetId, views, address, locationId);
            // AsyncTask runs loadWeather on a worker thread and then showWeather on the main
            // thread, so the views are only committed once the fetch has returned.
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Captures the widget id, views and address at creation, so the result is applied to the
     * widget that started this task even if a later update replaces loadTask.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views,
                               Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showWeather((WeatherEntity) result);
        }

        protected WeatherEntity loadWeather(String... data) {
            // The result may be null; fillViews treats null as no stored weather and shows
            // placeholders.
            return navigator.getWeather(context, location);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            fillViews(context, manager, widgetId, views, address, location, weatherEntity);
        }
    }

    private void fillViews(final Context context, AppWidgetManager manager, int widgetId, RemoteViews views,
                           Address address, String location, WeatherEntity weatherEntity) {
        // Set before the branch so the address name appears whether or not weather is available.
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        boolean refreshing = false;
        if (weatherEntity != null) {
            // Offset from UTC in milliseconds, used for the displayed clock.
            int offSet = 0;
            try {
                try {
                    // The stored offset is in hours, so for example "5.5" becomes 5.5 × 3,600,000
                    // = 19,800,000 ms; an unparseable value leaves 0.
                    offSet = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }
                // For the device's current location, the parsed value is replaced by the device
                // zone's raw offset plus DST savings when DST is in effect now; for example, a +1
                // h zone in summer gives 7,200,000 ms.
                if (address.isCurrentAddress) {
                    int dstOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        dstOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offSet != dstOffset) {
                        offSet = dstOffset;
                    }
                } else {
                    // Other addresses use the weather record's own time zone ID, computed the same
                    // way: raw offset plus DST savings if that zone is in daylight time now.
                    TimeZone timezone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int dstOffset = timezone.getRawOffset();
                    if (timezone.inDaylightTime(Calendar.getInstance().getTime())) {
                        dstOffset += timezone.getDSTSavings();
                    }
                    if (offSet != dstOffset) {
                        offSet = dstOffset;
                    }
                }
            } catch (Exception e) {
                // If the time zone lookup throws, the error is logged and the offset parsed above,
                // or 0, is kept.
                DebugLog.loge(e);
            }

            // Replaces the date label set in updateAppWidget with one in the weather record's time
            // zone.
            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is stored as a fraction, so 0.63 becomes 63.0 and is shown as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Index 0 of the daily list is read as today, so at least one daily entry with a
            // numeric moon phase string is needed here and for the high and low below.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // In the Celsius branch each reading is rounded, passed to fahrenheitToCelsius and
            // rounded again; the other branch only rounds the stored value.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            if (timeFormat.equals("12h")) {
                // Times are formatted at offSet; the 12-hour layout shows the AM/PM marker in a
                // separate view, which the 24-hour branch clears.
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(offSet, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(offSet, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(offSet, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            StringBuilder builder = new StringBuilder();
            // The precipitation label is wrapped in parentheses only when isPrecipTypeEmpty returns
            // false.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                builder.append("(");
                builder.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                builder.append(")");
            }
            // The probability fraction becomes a whole percent, e.g. "0.4" gives 40 and "(label)
            // 40%"; a null value counts as "0", and an unparseable one appends " 0", giving " 0%".
            try {
                builder.append(" ");
                builder.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException nfe) {
                builder.append(" 0");
            }
            builder.append("%");
            views.setTextViewText(R.id.tv_rain_probability, builder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            // Weather older than 30 minutes (1,800,000 ms) starts a refresh, but only when the
            // network is connected; the stale data is still shown meanwhile.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                // Update data
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }
            // List adapters and the update record are set only when weather exists; the
            // placeholder branch skips both.
            setupListAdapters(context, views, widgetId);
            WeatherUtils.recordWidgetUpdate(context, widgetId);
        } else {
            // No second refresh is started for a location key already pending; refreshing becomes
            // true only when this call actually starts one.
            if (!WidgetPrefs.pendingAddressIds.contains(location)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                    refreshing = true;
                }
            }
            // Without weather there is no time zone, so the date and time use the device clock.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // refresh view
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, widgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH"));

        // list type
        PendingIntent templateNextHourly = createActionIntent(context, widgetId, "com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT");
        // Each list gets its own action template; click intents on the list items are merged into
        // these templates.
        PendingIntent templateNextDaily = createActionIntent(context, widgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");
        // setup template view
        views.setPendingIntentTemplate(R.id.widget_hourly_list, templateNextHourly);
        views.setPendingIntentTemplate(R.id.widget_daily_list, templateNextDaily);

        // Fake button
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // update icon refresh or refreshing
        if (WidgetPrefs.isRefreshing(widgetId)) {
            // While a refresh is running, the static refresh icon is swapped for the animated one.
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Forces the animated icon when this call started a refresh itself, whatever isRefreshing
        // reported above.
        if (refreshing) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps each widget's PendingIntent distinct, even though all
        // use request code 0; FLAG_UPDATE_CURRENT then refreshes the extras of the matching
        // intent.
        clickIntent.setAction(String.valueOf(widgetId));
        // This path passes the address text, while the not-found view passes the widget id
        // instead.
        clickIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context
                , 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Nothing reaches the home screen until this call commits the views.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Used when no address resolves; it builds a fresh 4x2-layout view with dashes and the device
     * clock, and the caller commits it directly.
     */
    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(widgetId));
        // Passes the widget id so the settings screen can tell which widget was tapped; unlike
        // fillViews, these flags omit FLAG_ACTIVITY_CLEAR_TASK.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context
                , 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public int getRowCount() {
        // Reports a fixed row count of three to the base provider.
        return 3;
    }
}
