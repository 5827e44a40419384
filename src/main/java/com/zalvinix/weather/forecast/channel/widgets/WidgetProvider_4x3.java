/*
 * Renders a three-row weather widget that shows current conditions plus today's high and low, and
 * attaches hourly and daily list adapters with click templates. updateAppWidget resolves the saved
 * address for the widget's stored position and shows a separate empty layout when there is none.
 * Otherwise it loads weather for the address's coordinate key on a background task.
 * bindWeatherViews then fills the views on the main thread, requests a refresh when data is
 * missing or stale, calls recordWidgetUpdate, wires taps, and publishes through AppWidgetManager.
 * The navigator, time format, temperature unit and address count come from inherited state.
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

import java.util.TimeZone;

/**
 * Its clock uses only the reported hour offset, with no time-zone or DST correction applied on
 * top.
 */
public class WidgetProvider_4x3 extends BaseWidgetProvider {

    /**
     * Replaced on each update. Earlier tasks are not cancelled and still reach bindWeatherViews.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    public int getLayoutId(Context context) {
        // Layout checks are asked in a fixed order (expanded, standard, compact), so the first
        // match wins. Anything that matches none gets the plain layout.
        return (isExpandedLayout(context)) ? R.layout.view_widget_4x3_note8
                : (isStandardLayout(context)) ? R.layout.view_widget_4x3_s8
                : (isCompactLayout(context)) ? R.layout.view_widget_4x3_hl
                : R.layout.view_widget_4x3;
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // Created lazily, because both address selection here and the weather lookup in the task
        // depend on it.
        if (navigator == null) navigator = new WidgetAddressHelper();
        int positionId = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, positionId, appWidgetId);
        // Created before the branch so this instance is carried into the task and filled on the
        // main thread. The empty branch uses its own layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context,appWidgetManager,appWidgetId,views,address,location);
            // The String array becomes the varargs array itself, which lets doInBackground cast
            // its Object[] back to String[].
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Runs the weather lookup off the main thread and binds the result in onPostExecute on the
     * main thread, carrying the widget's context, id, views and address between the two.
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
            // A null entity selects the placeholder branch of bindWeatherViews, which may also
            // start a refresh.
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
     * The address must be non-null, because its formatted text is read on every path. Device-clock
     * values are written first and replaced when weather exists.
     */
    private void bindWeatherViews(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views, Address address, final String locationKey, WeatherEntity weather) {
        boolean attemptLoading = false;
        views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        // A fixed default background shows until the condition-specific background replaces it
        // below.
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        if (weather != null) {
            int offset = 0;
            try {
                // Unlike the two-row widget, the offset comes only from the reported hours, so
                // "-4" gives -14,400,000 ms. A parse failure is logged and the offset stays 0.
                offset = (int) (Float.parseFloat(weather.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The date comes from the forecast's zone ID while the clock comes from the reported
            // offset, so the two rest on different fields.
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
            // Today's high and low from the first daily entry are always set in this widget. Each
            // value is rounded before conversion to Celsius and rounded again after it.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
                views.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            views.setImageViewBitmap(R.id.iv_background_widget, null);
            // Builds an optional "(type)" prefix followed by a space-led whole percentage.
            // Probability "0.4" with no type gives " 40%", and a null or unparseable value gives "
            // 0%".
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

            // The humidity fraction becomes a rounded percentage, so 0.65 shows as "65%".
            views.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
            // At least 30 minutes (1,800,000 ms) since the last update starts a refresh, provided
            // a network is available. The old values stay visible meanwhile.
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= (1000 * 60 * 30)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }
            // List adapters are attached only when weather exists, while recordWidgetUpdate is
            // called on both branches.
            setupListAdapters(context, views, appWidgetId);
            WeatherUtils.recordWidgetUpdate(context, appWidgetId);
        } else {
            // A key already in the pending set gets no second refresh. A newly started one sets
            // attemptLoading so the spinner shows below.
            if (!WidgetPrefs.pendingAddressIds.contains(locationKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                attemptLoading = true;
            }
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
            // The temperature is cleared to empty here rather than set to dashes.
            views.setTextViewText(R.id.tv_widget_temperature, "");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.recordWidgetUpdate(context, appWidgetId);
        }

        // Built with this widget's id, so each instance gets its own next, previous and refresh
        // intents.
        PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");

        // Taps on rows of the hourly and daily lists go through these templates, which the
        // framework combines with each row's fill-in intent.
        PendingIntent hourlyPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyPendingIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyPendingIntent);
        // The spinner gets a fixed request code and its own action, so tapping it does not send
        // the refresh action.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The arrows are shown only when more than one address can be cycled through.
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

        // Comes after the refreshing check so a refresh just started here shows the spinner even
        // if isRefreshing returned false.
        if (attemptLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's settings PendingIntent distinct under
        // Intent.filterEquals. Otherwise request code 0 with FLAG_UPDATE_CURRENT would make all
        // widgets share one intent and overwrite its extra.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The settings tap is attached to the root ll_widget in this layout.
        views.setOnClickPendingIntent(R.id.ll_widget, settingPendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Uses a dedicated empty layout with its own view ids, so none of the regular widget views are
     * set. In 12-hour mode the AM/PM marker is inline in the time text.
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

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        // Carries the numeric widget id instead of the address name and leaves out CLEAR_TASK,
        // unlike the intent in bindWeatherViews.
        settingIntent.putExtra("appWidgetId", appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, settingPendingIntent);
        return views;
    }
}
