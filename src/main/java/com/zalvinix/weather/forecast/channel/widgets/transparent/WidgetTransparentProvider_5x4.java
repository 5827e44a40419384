/*
 * Draws a transparent weather widget that is 5 columns wide and 4 rows tall. updateAppWidget first
 * resolves the widget's saved address. With no address it pushes a placeholder at once. Otherwise
 * it starts a WeatherLoadTask, which loads weather off the main thread and passes the result to
 * populateViews. populateViews fills in current conditions, local time, precipitation and the
 * lists, wires the click intents and pushes the views. When weather is missing or stale and the
 * network is up, it starts a refresh service and shows the animated refresh icon.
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
    /**
     * Holds the most recent load task. Each updateAppWidget call replaces it, and earlier tasks
     * keep running without a reference here.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public int getRowCount() {
        // Reports 4 rows to the base class, matching the 5x4 size.
        return 4;
    }

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    public int getLayoutId(Context context) {
        // The checks run in order, so the first matching variant wins. When none match, the
        // default 5x4 layout is used.
        if (isExpandedLayout(context))
            return R.layout.view_widget_transparent_5x4_note8;
        else if (isStandardLayout(context))
            return R.layout.view_widget_transparent_5x4_s8;
        else if (isCompactLayout(context))
            return R.layout.view_widget_transparent_5x4_hl;

        return R.layout.view_widget_transparent_5x4;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // navigator is created here on first use, so it is set before the load task calls it on
        // its background thread.
        if (navigator == null)
            navigator = new WidgetAddressHelper();

        // The widget's saved position picks the address. A null result leads to the placeholder
        // below.
        int selectedAddressIndex = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address mSelectedAddress = navigator.selectAddress(context, selectedAddressIndex, appWidgetId);

        // Built before the null check. On the placeholder path this object is dropped, because
        // that path builds its own views.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (mSelectedAddress == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
            return;
        }

        // The coordinates form the key that is used both to load weather and to look up
        // pendingAddressIds.
        String location = WeatherUtils.buildLocationKey(mSelectedAddress.getGeometry().getLocation().getLat(), mSelectedAddress.getGeometry().getLocation().getLng());

        // updateAppWidget returns before any data is shown. doInBackground loads on a worker
        // thread, and onPostExecute then calls populateViews on the main thread. The empty string
        // argument is ignored by loadWeather.
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, mSelectedAddress, location);
        loadTask.execute("");
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address mSelectedAddress, String location, WeatherEntity weatherData) {
        // Set only when this call starts the first load. It forces the animated refresh icon even
        // if the refreshing flag is not yet set.
        boolean refreshStarted = false;

        rv.setTextViewText(R.id.tv_address_name, mSelectedAddress.getFormatted_address());
        // The device zone gives a first day label. When weather exists, the label is redone with
        // the feed's zone.
        String timeZoneId = TimeZone.getDefault().getID();
        rv.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, timeZoneId));

        if (weatherData != null) {
            int offset = 0;
            try {
                try {
                    float offHours = Float.parseFloat(weatherData.getOffset());
                    // The feed gives hours as text, possibly fractional. For example, "5.5" becomes
                    // 19,800,000 ms. A value that does not parse leaves offset at 0 until the zone
                    // below replaces it.
                    offset = (int) (offHours * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }
                // For the device's own location, the device zone is used: its raw offset plus DST
                // savings when daylight time is in effect now. For example, UTC+1 in summer gives
                // 3,600,000 + 3,600,000 = 7,200,000 ms. The feed's value is replaced whenever it
                // differs, so once this block completes, offset equals the zone's current offset.
                if (mSelectedAddress.isCurrentAddress) {
                    int mGmtOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        mGmtOffset += TimeZone.getDefault().getDSTSavings();

                    if (offset != mGmtOffset)
                        offset = mGmtOffset;
                } else {
                    // Other addresses use the feed's zone id the same way. TimeZone.getTimeZone
                    // returns GMT for an id it does not recognize, which makes the offset 0.
                    timeZoneId = weatherData.getTimezone();
                    TimeZone tzCurrent = TimeZone.getTimeZone(timeZoneId);
                    int tzGmtOffset = tzCurrent.getRawOffset();
                    if (tzCurrent.inDaylightTime(Calendar.getInstance().getTime()))
                        tzGmtOffset += tzCurrent.getDSTSavings();

                    if (offset != tzGmtOffset)
                        offset = tzGmtOffset;
                }

            } catch (Exception e) {
                // A failure here leaves offset at its last assigned value, and rendering
                // continues.
                DebugLog.loge(e);
            }

            rv.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherData.getTimezone()));

            rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.63 is shown as 63%.
            rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100)) + "%");
            rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherData.getCurrently().getUvIndex()));

            rv.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
            // The moon phase is parsed from the first daily entry, which also supplies today's max
            // and min below. The daily list must therefore hold at least one day.
            rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherData.getDaily().getData().get(0).getMoonPhase())));

            // Temperatures are rounded to whole degrees before fahrenheitToCelsius is applied,
            // then rounded again. For example, 71.6 becomes 72 before conversion.
            if (temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The time is now shifted by offset, so a remote address shows its own clock. In
            // 12-hour mode the AM/PM marker goes to its own view, which is cleared in 24-hour
            // mode.
            if (timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(offset, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(offset, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(offset, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(label) 40%" from probability "0.4". With no precipitation
            // type, the result is just " 40%".
            StringBuilder precipProb = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherData.getCurrently().getPrecipType())) {
                precipProb.append("(")
                        .append(WeatherUtils.getPrecipTypeLabel(context, weatherData.getCurrently().getPrecipType()))
                        .append(")");
            }
            try {
                precipProb.append(" ");
                // A null probability counts as 0. Text that does not parse also shows 0, but the
                // catch appends " 0" after the space already added, which gives two spaces.
                precipProb.append((int) ((weatherData.getCurrently().getPrecipProbability() == null ? 0f : Float.parseFloat(weatherData.getCurrently().getPrecipProbability())) * 100f));
            } catch (NumberFormatException ignored) {
                precipProb.append(" 0");
            }
            precipProb.append("%");
            rv.setTextViewText(R.id.tv_rain_probability, precipProb.toString());
            rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));

            long updateTime = weatherData.getUpdatedTime();
            // 30 * 60 * 1000 is 1,800,000 ms, measured against the device clock. When offline, no
            // refresh starts and the old data stays on screen.
            if ((System.currentTimeMillis() - updateTime) >= 30 * 60 * 1000) {
                // refresh when the cached weather is older than 30 minutes
                if (UtilsLib.isNetworkConnect(context))
                    startRefreshService(context, mSelectedAddress, null);
            }

            // Runs only when weather is present. The no-data branch does not set up the lists
            // here.
            setupListAdapters(context, rv, appWidgetId);

            // Recorded only after a successful fill.
            WeatherUtils.recordWidgetUpdate(context, appWidgetId);
        } else {
            // get weather error
            if (!WidgetPrefs.pendingAddressIds.contains(location)) {
                // start loading the very first time
                if (UtilsLib.isNetworkConnect(context)) {
                    // A key already listed in pendingAddressIds does not get a second load
                    // started, even when online.
                    startRefreshService(context, mSelectedAddress, null);
                    refreshStarted = true;
                }
            }

            // Without data, the date uses the device clock and zone with a fixed pattern instead
            // of formatDateLabel.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

            // "--" marks each value that has no data.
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

        // Each action intent is built with this widget's id, so clicks and list taps reach the
        // right instance.
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");

        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // List rows supply fill-in extras that are merged into these templates on click.
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

        // The animated icon gets an intent with action "fake" and id 11 instead of this widget's
        // id, so a tap during a refresh does not send the refresh action.
        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        // Exactly one of the two refresh icons is visible at a time.
        boolean isRefreshing = WidgetPrefs.isRefreshing(appWidgetId);
        if (isRefreshing) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A load started in this call overrides the check above.
        if (refreshStarted) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct. This matters
        // because all widgets share request code 0, and FLAG_UPDATE_CURRENT would otherwise
        // overwrite one widget's extras with another's.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", mSelectedAddress.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Used when no address resolves. It sets the same blank values as the no-data branch, but on
     * the transparent 4x2 layout, and its click opens settings.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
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

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        // Unlike populateViews, this passes the widget id as an extra instead of the address name.
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // FLAG_ACTIVITY_CLEAR_TASK is not set here, unlike in populateViews.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return rv;
    }


    /**
     * A non-static inner class. It reaches navigator and populateViews of the provider that
     * created it and keeps that provider alive until it finishes.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        /**
         * The RemoteViews created in updateAppWidget. populateViews fills and pushes this same
         * object.
         */
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        /**
         * Runs on the background thread. A null result sends populateViews down its no-data
         * branch.
         */
        protected WeatherEntity loadWeather(String... args) {
            return navigator.getWeather(context, location);
        }

        protected void onWeatherLoaded(WeatherEntity weatherData) {
            populateViews(context, manager, appWidgetId, views, address, location, weatherData);
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            return loadWeather(args);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherData) {
            onWeatherLoaded(weatherData);
        }
    }

}
