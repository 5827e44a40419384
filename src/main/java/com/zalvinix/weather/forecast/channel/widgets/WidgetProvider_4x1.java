/*
 * Shows one saved address's weather in a 4x1 home-screen widget, choosing the layout variant from
 * the base-class isExpandedLayout, isStandardLayout and isCompactLayout checks. updateAppWidget
 * resolves the widget's address and starts WeatherLoader4x1, which reads the weather in the
 * background and calls updateWidgetViews on the main thread. Clock text is first filled from the
 * device clock and then replaced by a time-zone-adjusted clock once weather exists. Refresh
 * requests go through startRefreshService only when the network is connected, and the next and
 * previous arrows are hidden when addressCount is at most 1.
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

public class WidgetProvider_4x1 extends BaseWidgetProvider {

    private WeatherLoader4x1 weatherTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetProvider_4x1.class;
    }

    /**
     * The first check that is true wins: expanded gives view_widget_4x1_note8, then standard gives
     * view_widget_4x1_s8, then compact gives view_widget_4x1_hl, otherwise view_widget_4x1.
     */
    public int getLayoutId(Context context) {
        return isExpandedLayout(context) ? R.layout.view_widget_4x1_note8 :
                isStandardLayout(context) ? R.layout.view_widget_4x1_s8
                        : isCompactLayout(context) ? R.layout.view_widget_4x1_hl : R.layout.view_widget_4x1;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String locationKey;
        // Created on first use because the loader's background call reads navigator.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, addressPosition, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // Without an address no task starts and the placeholder layout is pushed at once.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
            return;
        }

        // The location key from latitude and longitude selects cached weather and is checked
        // against WidgetPrefs.pendingAddressIds later.
        locationKey = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
        weatherTask = new WeatherLoader4x1(context, appWidgetManager, appWidgetId, views, address, locationKey);
        weatherTask.execute("");
    }

    /**
     * Called from onPostExecute; a null weatherEntity means nothing was read for locationKey.
     */
    private void updateWidgetViews(final Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId, final RemoteViews views,
                                   Address address, String locationKey, WeatherEntity weatherEntity) {
        boolean isRefreshRequired = false;
         // Device-clock values that stay shown when weatherEntity is null and are replaced inside
         // the weather branch.
         views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        views.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, TimeZone.getDefault().getID()));
        views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, IconResolver.getBackgroundResource(""));

        if (weatherEntity != null) {
            int timeZoneOffset = 0;
            try {
                // Hours to milliseconds, e.g. "-4" gives -14400000. If parsing throws, the offset
                // stays 0 until the zone adjustment below.
                try {
                    timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }
                // For the current address the device zone gives the offset, e.g. raw 3600000 plus
                // 3600000 DST gives 7200000; otherwise the zone named by getTimezone is used.
                if(address.isCurrentAddress){
                    int localOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        localOffset = localOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeZoneOffset != localOffset) timeZoneOffset = localOffset;
                }else{
                    // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, which gives
                    // an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int localOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        localOffset = localOffset + timeZone.getDSTSavings();
                    }
                    // Whenever the two differ the zone-derived offset replaces the parsed one, so
                    // the zone offset is the value used below.
                    if (timeZoneOffset != localOffset) timeZoneOffset = localOffset;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_date, formatDateLabel(context, weatherEntity.getTimezone()));
            // "HH:mm" fills the hour view in 24-hour mode; in 12-hour mode "hh:mm" and "a" fill
            // the two views separately.
            views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(timeZoneOffset, "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTimeWithPattern(timeZoneOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTimeWithPattern(timeZoneOffset, "a"));
            }
            views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // The status icon comes from the base getWeatherIcon using both summary and icon, and
            // the background comes from the icon alone.
            views.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_default_background_widget, com.zalvinix.weather.forecast.channel.format.IconResolver.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            if (temperatureUnit.equals("C")) {
                // The temperature is rounded before fahrenheitToCelsius and rounded again after
                // it.
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                views.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }
            views.setImageViewBitmap(R.id.iv_background_widget, null);

            // Builds text like "(label) 50%": the label is added only when getPrecipType is not
            // empty, and probability "0.5" becomes (int)(0.5 * 100) = 50.
            StringBuilder precip = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                precip.append("(").append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            int precipPercent = 0;
            try {
                precip.append(" ");
                // A null probability is read as "0"; a non-numeric one hits the catch, which
                // appends " 0" after the space already added.
                float precipChance = Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability());
                precipPercent = (int) (precipChance * 100);
                precip.append(precipPercent);
            } catch (NumberFormatException e) {
                precip.append(" 0");
            }
            precip.append("%");
            // Refresh only when the data is at least 30 minutes (1800000 ms) old and UtilsLib
            // reports a network connection.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context))
                    startRefreshService(context, address, null);
            }
        } else {
            // A refresh starts only when locationKey is not in WidgetPrefs.pendingAddressIds and
            // the network is up; isRefreshRequired then forces the animation on below.
            if (!WidgetPrefs.pendingAddressIds.contains(locationKey)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    isRefreshRequired = true;
                    startRefreshService(context, address, null);
                }
            }
            // With no data every weather view shows "--", the unit is cleared, and icon and
            // background use the "" resources.
            views.setTextViewText(R.id.tv_widget_address_name, "--");
            views.setTextViewText(R.id.tv_widget_summary, "--");
            views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, com.zalvinix.weather.forecast.channel.format.IconResolver.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_widget_temperature, "--");
            views.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Each arrow and the refresh button get an action PendingIntent tied to this widget id
        // through the base createActionIntent.
        PendingIntent pendingintentbtnNext = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_NEXT");
        PendingIntent pendingintentbtnPrevious = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS");
        PendingIntent pendingintentbtnUpdate = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingintentbtnNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingintentbtnPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingintentbtnUpdate);

        PendingIntent fakePendingIntent = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);

        // With zero or one address there is nothing to step through, so both arrows are hidden.
        if (addressCount <= 1) {
            views.setViewVisibility(R.id.iv_next_widget, View.GONE);
            views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The stored refreshing flag picks the static icon or the animation view.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started in this call shows the animation even when the stored flag is still
        // false.
        if (isRefreshRequired) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's request code 0 PendingIntent separate under
        // FLAG_UPDATE_CURRENT.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentFull = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntentFull);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    /**
     * Always uses the default view_widget_4x1 layout, whatever getLayoutId would choose, and its
     * tap target passes the widget id as the "appWidgetId" extra.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
        // The user's date pattern is appended to "EEE, ", and getDateTime formats today with it.
        views.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + WeatherUtils.getDateFormatPattern(context)));
        views.setTextViewText(R.id.tv_widget_hour_type,"");
        views.setTextViewText(R.id.tv_widget_temp_unit,"");
        views.setTextViewText(R.id.tv_widget_address_name,"--");
        views.setTextViewText(R.id.tv_widget_temperature,"--");
        views.setTextViewText(R.id.tv_widget_summary,"--");
        views.setImageViewResource(R.id.iv_widget_summary,R.drawable.ic_cloudy_max);
        // In 12-hour mode the AM/PM marker is part of the hour text, so tv_widget_hour_type stays
        // empty in both modes.
        if(timeFormat.equals("12h")){
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        }else{
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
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
     * Keeps one update's arguments; doInBackground reads the weather off the main thread and
     * onPostExecute applies it on the main thread.
     */
    private class WeatherLoader4x1 extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoader4x1(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity fetchWeather(String... args) {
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
     * This widget reports a single row.
     */
    @Override
    public int getRowCount() {
        return 1;
    }

}
