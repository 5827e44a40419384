/*
 * Renders a 4x4 home-screen weather widget for one saved address, showing clock, date, current
 * conditions, the day's high and low, rain chance and humidity. updateAppWidget picks the address
 * stored for the widget. Without one it shows an empty layout that opens settings. With one it
 * starts a WeatherLoadTask that calls navigator.getWeather off the main thread and hands the
 * result to bindWeatherData. bindWeatherData fills the RemoteViews, may start a background
 * refresh, wires the click and list-item intents, and pushes the views to AppWidgetManager. It
 * reads shared settings inherited from BaseWidgetProvider: navigator, timeFormat, temperatureUnit
 * and addressCount.
 */
package com.zalvinix.weather.forecast.channel.widgets.hourly;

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
import com.zalvinix.weather.forecast.channel.format.IconResolver;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.WidgetAddressHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.zalvinix.weather.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    /**
     * Holds the most recent load task. It is replaced on every update that has an address, and
     * earlier tasks still run to completion.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x4.class;
    }

    /**
     * The checks run in order and the first match wins, so a context that passes several checks
     * gets the expanded layout. If none match, the plain 4x4 layout is used.
     */
    public int getLayoutId(Context context) {
        if (isExpandedLayout(context)) return R.layout.view_widget_4x4_note8;
        if (isStandardLayout(context)) return R.layout.view_widget_4x4_s8;
        if (isCompactLayout(context)) return R.layout.view_widget_4x4_hl;
        return R.layout.view_widget_4x4;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited navigator is created on first use, because the background task below also
        // calls it.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        // The position stored for this widget id chooses which saved address the widget shows.
        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, addressPosition, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // With no address, the empty layout is pushed at once and no background work starts.
            // The views built above go unused on this path.
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The key built from latitude and longitude is passed to getWeather. bindWeatherData
            // also checks it against WidgetPrefs.pendingAddressIds.
            String locationKey = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            // The string argument is ignored by doInBackground. The lookup runs on a worker
            // thread, and binding happens later in onPostExecute.
            loadTask.execute("");
        }

    }

    /**
     * Runs on the main thread from onPostExecute. The model is null when no weather was found, and
     * then the placeholder branch is taken. The address must be non-null, which updateAppWidget
     * guarantees.
     */
    private void bindWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey, WeatherEntity model) {
        // The time and date are first set from the device clock and zone. They stay that way when
        // the model is null and are overwritten with the location's time when it is present.
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the hour shows as hh:mm with AM/PM in a separate view. Otherwise that view
        // is cleared.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        // Set only when this call starts a refresh for missing data. It forces the spinner to show
        // further down, whatever isRefreshing reports.
        boolean shouldRefresh = false;
        if (model != null) {
            int time_offset = 0;
            try {
                // The offset is a string of hours converted to milliseconds. For example, "5.5"
                // gives 5.5 × 3,600,000 = 19,800,000. A null or unparsable offset is logged and
                // leaves 0, so the time then has no offset applied.
                time_offset = (int) (Float.parseFloat(model.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, model.getTimezone()));
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(time_offset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(time_offset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTimeWithPattern(time_offset, "a"));
            }

            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(model.getCurrently().getSummary(), context));
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(model.getCurrently().getSummary(), model.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(model.getCurrently().getIcon()));

            // Source temperatures are treated as Fahrenheit. For Celsius, each value is rounded to
            // a whole Fahrenheit degree before fahrenheitToCelsius and rounded again after. Both
            // branches read daily entry 0, so the daily data must not be empty.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(model.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(model.getDaily().getData().get(0).getTemperatureMin())))));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(model.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(model.getDaily().getData().get(0).getTemperatureMax())));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(model.getDaily().getData().get(0).getTemperatureMin())));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(model.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            views.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds "(label) N%" when a precipitation type is present, or " N%" otherwise. A null
            // probability counts as "0" and an unparsable one as 0. A probability of "0.5" gives
            // 50 after the int cast.
            StringBuilder precipitation = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, model.getCurrently().getPrecipType())) {
                precipitation.append("(")
                        .append(WeatherUtils.getPrecipTypeLabel(context, model.getCurrently().getPrecipType()))
                        .append(")");
            }
            try {
                precipitation.append(" ")
                        .append((int) (Float.parseFloat(model.getCurrently().getPrecipProbability() == null ? "0" : model.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                precipitation.append(" ")
                        .append("0");
            }
            precipitation
                    .append("%");
            views.setTextViewText(R.id.tv_widget_chance_of_rain, precipitation.toString());
            // Humidity is a fraction: 0.62 × 100 rounds to 62, shown as "62%".
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(model.getCurrently().getHumidity() * 100.0)) + "%");

            // Data older than 30 minutes is refreshed in the background when online
            if (System.currentTimeMillis() - model.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                // The refresh runs alongside the data already shown rather than in place of it.
                // The limit is 1,800,000 ms, and nothing is refreshed while offline.
                startRefreshService(context, address, null);

            }
            // List adapters and the update record are set only when weather data exists. The
            // placeholder branch records the update too.
            setupListAdapters(context, views, appWidgetId);
            WeatherUtils.recordWidgetUpdate(context, appWidgetId);

        } else {
            // Skipping keys already in pendingAddressIds avoids starting a second refresh for a
            // location that already has one pending. Offline, no refresh starts and the spinner
            // follows isRefreshing alone.
            if (!WidgetPrefs.pendingAddressIds.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                shouldRefresh = true;
            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.recordWidgetUpdate(context, appWidgetId);

        }
        // Each action intent is built with this widget's id. The two list actions are set as
        // templates, so each list row's fill-in intent completes them.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent prevPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        PendingIntent nextHourPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent nextDayPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        views.setPendingIntentTemplate(R.id.widget_hourly_list, nextHourPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, nextDayPendingIntent);
        PendingIntent refreshAnimation = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshAnimation);

        // With zero or one address there is nothing to cycle through, so both arrows are hidden.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }
        // The refresh icon and its animation are never shown together.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (shouldRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct, even though every
        // one uses request code 0. With FLAG_UPDATE_CURRENT, an equal intent only has its extras
        // replaced.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The push happens last, so every earlier change reaches the widget in a single update.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Used when no address resolves. It shows the device date, using the app's date pattern
     * prefixed by the weekday, and the device time in the chosen format. Tapping opens settings
     * with the widget id as an extra. Unlike the populated view, the flags here leave out
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Reports a fixed count of 4 to the base provider for this widget size.
     */
    @Override
    public int getRowCount() {
        return 4;
    }


    /**
     * Carries everything bindWeatherData needs across the thread switch. Being an inner class, it
     * calls the outer provider's navigator and bindWeatherData.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread. A null result leads bindWeatherData to show placeholders
            // and possibly start a refresh.
            return navigator.getWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread, where the RemoteViews built in updateAppWidget are filled
            // and pushed.
            bindWeatherData(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);


        }
    }
}
