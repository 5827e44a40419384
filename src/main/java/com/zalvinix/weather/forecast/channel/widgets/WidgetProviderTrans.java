/*
 * Shows one saved address's current weather in a home-screen widget, reading the weather on a
 * background AsyncTask and then filling and pushing a RemoteViews. Control runs updateAppWidget,
 * then WeatherLoader.doInBackground calling navigator.getWeather, then onPostExecute calling
 * updateWidgetViews on the main thread. The base-class fields navigator, timeFormat and
 * temperatureUnit are shared by every step. When no address resolves, a placeholder layout that
 * opens SettingActivity is shown instead. When weather is missing, or more than 30 minutes old,
 * startRefreshService is asked to fetch new data.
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
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.base.BaseWidgetProvider;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends BaseWidgetProvider
{
    /**
     * Holds the most recently started loader; each updateAppWidget call replaces it with a new
     * task.
     */
    private WeatherLoader weatherTask = null;

    @Override
    public Class getWidgetClass()
    {
        return WidgetProviderTrans.class;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        // Created on first use because the loader's background call also reads navigator, so it
        // must exist before execute.
        if (navigator == null) navigator = new WidgetAddressHelper();

        // The position saved for this widget id picks which address selectAddress returns; a null
        // result means the placeholder path below.
        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, addressPosition, appWidgetId);

        // Built with getLayoutId's layout and handed to the loader, which fills it only after the
        // weather read finishes.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
            return;
        }

        // The key built from latitude and longitude both looks up cached weather and is checked
        // against WidgetPrefs.pendingAddressIds in updateWidgetViews.
        String locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        weatherTask = new WeatherLoader(context, appWidgetManager, appWidgetId, views, address, locationKey);
        // The "" argument is passed on to fetchWeather, which does not read it.
        weatherTask.execute("");
    }

    /**
     * Called from onPostExecute on the main thread; a null weatherEntity takes the "--" branch and
     * may start a refresh.
     */
    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey,WeatherEntity weatherEntity) {
        boolean shouldRefreshLocation = false;
        // Device offset in milliseconds including daylight saving, e.g. raw 3600000 plus DST
        // 3600000 gives 7200000.
        int localOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            localOffset += TimeZone.getDefault().getDSTSavings();
        }
        String dayLabel = DateFormatter.formatCurrentDay(context);
        String timeLabel = DateFormatter.formatCurrentTimeWithPattern(localOffset, "HH:mm");
        // Any timeFormat other than "12h" keeps the 24-hour pattern set just above.
        if (timeFormat.equals("12h")) {
            timeLabel = DateFormatter.formatCurrentTimeWithPattern(localOffset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, timeLabel);
        views.setTextViewText(R.id.tv_day_widget, dayLabel);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

            if (weatherEntity != null) {
                int timeZoneOffset;
                try {
                    // Offset hours become milliseconds, e.g. "5.5" gives 5.5 * 3600000 = 19800000;
                    // an unparsable or null value falls back to 0.
                    timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                } catch (Exception e) {
                    DebugLog.loge(e);
                    timeZoneOffset = 0;
                }
                // Whenever the two differ the device offset is used, so the times below always
                // follow the device clock's zone.
                if (timeZoneOffset != localOffset) timeZoneOffset = localOffset;
                String currentDateTime = DateFormatter.formatCurrentTimeWithPattern(timeZoneOffset, "HH:mm");
                if (timeFormat.equals("12h")) {
                    currentDateTime = DateFormatter.formatCurrentTimeWithPattern(timeZoneOffset, "hh:mm a");
                }
                // Both sides use the "yyMMddHH" pattern, so the keys match only when year, month,
                // day and hour all agree.
                String currentHour = DateFormatter.formatCurrentTimeWithPattern(timeZoneOffset, "yyMMddHH");
                // getTime is in seconds and is multiplied by 1000 to get the milliseconds the
                // formatter takes.
                String currentlyHour = DateFormatter.formatWithOffsetAndPattern(weatherEntity.getCurrently().getTime() * 1000L, timeZoneOffset, "yyMMddHH");
                if (currentlyHour == null || currentlyHour == null || !currentHour.equals(currentlyHour)) {
                    // Current data is not for this hour: use the matching hourly entry instead
                    ArrayList<DataHour> displayNotes = new ArrayList<>();
                    ArrayList<DataHour> hourlyNotes = weatherEntity.getHourly().getData();
                    boolean foundCurrentHour = false;
                    DataHour currentDataHour = null;
                    int i = 0;
                    // Linear scan that stops at the first non-null hourly entry whose hour key
                    // equals currentHour; if none matches, foundCurrentHour stays false and the
                    // last entry read is not used.
                    while (i < hourlyNotes.size()) {
                        currentDataHour = hourlyNotes.get(i);
                        if (currentDataHour != null && currentHour.equals(DateFormatter.formatWithOffsetAndPattern(currentDataHour.getTime() * 1000L, timeZoneOffset, "yyMMddHH"))) {
                            foundCurrentHour = true;
                            break;
                        }
                        i++;
                    }
                    if (foundCurrentHour) {
                        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                        views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(currentDataHour.getSummary(), context));
                        views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(currentDataHour.getIcon()));
                        if (temperatureUnit.equals("C")) {
                            // The temperature is rounded to a whole number before
                            // fahrenheitToCelsius, and the converted value is rounded again for
                            // display.
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(currentDataHour.getTemperature()))));
                            views.setTextViewText(R.id.tv_temperature_type, "O C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentDataHour.getTemperature()));
                            views.setTextViewText(R.id.tv_temperature_type, "O F");
                        }
                        views.setImageViewBitmap(R.id.iv_background_widget, null);
                        // 1800000 ms is 30 minutes since getUpdatedTime.
                        if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                            startRefreshService(context, address, null);
                        }
                    } else if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                        startRefreshService(context, address, null);
                    }
                } else {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                }
            } else {
                // A refresh is started only when locationKey is not already in
                // WidgetPrefs.pendingAddressIds; the widget shows "--" placeholders either way.
                if (!WidgetPrefs.pendingAddressIds.contains(locationKey)) {
                    shouldRefreshLocation = true;
                    startRefreshService(context, address, null);
                }
                views.setTextViewText(R.id.tv_address_widget, "--");
                views.setTextViewText(R.id.tv_summary_widget, "--");
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
                views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_temperature_widget, "");
                views.setTextViewText(R.id.tv_temperature_type, "");
            }


        // Each button's PendingIntent carries this widget id and its own action string, built by
        // the base createActionIntent.
        PendingIntent pendingintentbtnNext = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent pendingintentbtnPrevious = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent pendingintentbtnUpdate = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingintentbtnNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingintentbtnPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingintentbtnUpdate);
        DebugLog.loge("isWidgetRefreshing: " + WidgetPrefs.isRefreshing(appWidgetId));

        // The stored refreshing flag decides whether the static refresh icon or its animation view
        // is visible.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started by this call forces the animation on, even if the stored flag is not
        // yet set.
        if (shouldRefreshLocation) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's Intent distinct, so the request
        // code 0 PendingIntents with FLAG_UPDATE_CURRENT are not shared between widgets.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK clears any existing task before SettingActivity
        // starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentFull = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntentFull);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    /**
     * Uses a fixed layout and its own view ids, and the tap target passes the widget id as the
     * "appWidgetId" extra rather than an address.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans_3x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        // The date comes from UtilsLib with the device clock, since there is no weather or time
        // zone here.
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary,"--");
        views.setTextViewText(R.id.tv_temp,"--");
        views.setTextViewText(R.id.tv_temp_max,"--");
        views.setTextViewText(R.id.tv_temp_min,"--");
        views.setImageViewResource(R.id.iv_summary,R.drawable.ic_cloudy_max);
        // In 12-hour mode the hour and the AM/PM marker go into two separate views; in 24-hour
        // mode the marker view is cleared.
        if(timeFormat.equals("12h")){
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }else{
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type,"");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentFull = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntentFull);
        return views;
    }
    /**
     * Keeps the update's arguments so the fetch runs off the main thread in doInBackground and the
     * view update runs on the main thread in onPostExecute.
     */
    private class WeatherLoader extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoader(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity fetchWeather (String... args) {
            return navigator.getWeather(context, locationKey);
        }

        protected void deliverWeather(WeatherEntity weatherEntity) {
            updateWidgetViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            return fetchWeather(args);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            deliverWeather(weatherEntity);
        }
    }
    /**
     * The same layout is returned for every context.
     */
    public int getLayoutId(Context context)
    {
        return R.layout.view_widget_trans_3x2;
    }


    /**
     * This widget reports a single row.
     */
    @Override
    public int getRowCount() {
        return 1;
    }
}
