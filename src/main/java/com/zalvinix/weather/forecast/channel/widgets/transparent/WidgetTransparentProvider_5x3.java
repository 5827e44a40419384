/*
 * Draws a 5x3 weather widget on the home screen. updateAppWidget looks up the address saved for
 * the widget. With no address it pushes a placeholder view. With an address it starts a
 * WeatherLoadTask, which fetches weather through navigator on a worker thread and then calls
 * fillViews on the main thread. fillViews fills the layout chosen by getLayoutId, starts a
 * background refresh when data is missing or at least 30 minutes old, and wires the refresh,
 * daily-list and settings taps before handing the views to AppWidgetManager. navigator,
 * temperatureUnit and timeFormat are not declared here and come from BaseWidgetProvider.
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

public class WidgetTransparentProvider_5x3  extends BaseWidgetProvider {

    /**
     * Holds only the most recently started task. Each update overwrites it, and any earlier task
     * keeps running and still pushes its own result when it finishes.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_5x3.class;
    }


    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The screen checks run in this order and the first match wins, so a device matching more than
     * one check gets the expanded layout before the standard one. If none match, the plain 5x3
     * layout is used.
     */
    public int getLayoutId(Context context) {
        if (isExpandedLayout(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        } else if (isStandardLayout(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        } else if (isCompactLayout(context)) {
            return R.layout.view_widget_transparent_5x3_hl;
        } else {
            return R.layout.view_widget_transparent_5x3;
        }
    }


    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Created on first use. loadWeather in every task reads this same field, so all fetches
        // from this provider go through one helper.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }

        int addressPos = WidgetPrefs.getAddressPosition(context, widgetId);
        // The address is chosen from the position stored for this widget id. A null result is the
        // only path to the placeholder.
        Address address = navigator.selectAddress(context, addressPos, widgetId);
        // Built before the null check but used only on the weather path. The placeholder builds
        // its own views.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));


        if (address == null) {
            RemoteViews placeholderViews = buildPlaceholderViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, placeholderViews);
        } else {
            // The key is built from the address coordinates. It is used to fetch the weather and
            // again in fillViews to check whether a refresh for this location is already pending.
            String location = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            weatherTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, location);
            // The single empty string reaches loadWeather but is ignored there. What gets fetched
            // depends only on the location captured in the constructor.
            weatherTask.execute(new String[]{""});


        }
    }

    /**
     * doInBackground runs on a worker thread. onPostExecute runs on the main thread, so the
     * RemoteViews are filled and pushed there, using the context, views and address captured when
     * the task was built.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public  WeatherLoadTask(Context context,AppWidgetManager manager, int widgetId, RemoteViews views , Address address,String location) {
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

        protected WeatherEntity loadWeather(String... urls) {
            // A null result is allowed. fillViews treats it as "no data yet" and shows dashes.
            return navigator.getWeather(context, location);
        }

        @Override
        protected void onPostExecute(Object result) {
            showWeather((WeatherEntity) result);
        }

        protected void showWeather(WeatherEntity weather) {
            fillViews(context, manager, widgetId, views, address, location, weather);
        }

    }

    /**
     * Fills every field from mWeather, or dashes when it is null, then binds the click intents and
     * pushes the finished views with a single updateAppWidget call.
     */
    private void fillViews(Context context, AppWidgetManager appWidgetManager, int widgetId,
                           RemoteViews views,
                           Address address, String location,
                           WeatherEntity mWeather) {

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Starts from the device zone. When weather data exists, this label is overwritten further
        // down with the forecast's own zone.
        views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, TimeZone.getDefault().getID()));
        boolean refreshStarted = false;

        if (mWeather != null) {
            int timeOffset = 0;
            try {
                // The offset arrives as hours in a string and is turned into milliseconds, e.g.
                // "5.5" gives 5.5 * 3600000 = 19800000. A parse failure leaves timeOffset at 0
                // until the zone below replaces it.
                try {
                    float timeZoneOffset = Float.parseFloat(mWeather.getOffset()) * 60 * 60 * 1000;
                    timeOffset = (int) timeZoneOffset;
                } catch (Exception ignored) {
                }
                // For the device's current address, the device zone replaces the parsed offset.
                // For example, a raw offset of 3600000 during daylight time with 3600000 in
                // savings gives 7200000. Whenever this block completes, the zone offset wins; the
                // parsed value survives only if something here throws.
                if (address.isCurrentAddress) {
                    int offsetFromUtc = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetFromUtc = offsetFromUtc + TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != offsetFromUtc) {
                        timeOffset = offsetFromUtc;
                    }
                } else {
                    // Other addresses use the zone id carried in the weather data. An id that
                    // TimeZone does not recognise resolves to GMT, which gives an offset of 0.
                    TimeZone mTimeZone = TimeZone.getTimeZone(mWeather.getTimezone());
                    int offsetFromUtc = mTimeZone.getRawOffset();
                    if (mTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetFromUtc = offsetFromUtc + mTimeZone.getDSTSavings();
                    }
                    if (timeOffset != offsetFromUtc) {
                        timeOffset = offsetFromUtc;
                    }
                }
            }catch (Exception e){
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, mWeather.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(mWeather.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.634 becomes 63.4, rounds to 63, and displays as
            // "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(mWeather.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, mWeather.getCurrently().getUvIndex()));

            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(mWeather.getCurrently().getSummary(), mWeather.getCurrently().getIcon()));
            // Only the first daily entry is read here and for the max and min temperatures. The
            // moon phase string is parsed with no catch, so a bad value throws out of fillViews.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(mWeather.getDaily().getData().get(0).getMoonPhase())));

            // Stored temperatures are treated as Fahrenheit. Unit "C" converts them, and any other
            // unit shows them only rounded. Each value is rounded before conversion as well, so
            // 71.6 is converted as 72.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius((Math.round(mWeather.getCurrently().getTemperature()))))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius((Math.round(mWeather.getDaily().getData().get(0).getTemperatureMax()))))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius((Math.round(mWeather.getDaily().getData().get(0).getTemperatureMin()))))));

            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round((Math.round(mWeather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(mWeather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(mWeather.getDaily().getData().get(0).getTemperatureMin()))));

            }

            // Only the exact value "12h" gives the 12-hour clock, with the AM/PM marker in its own
            // view. Anything else gives 24-hour time with the marker left empty. Both use the
            // offset worked out above rather than the device zone.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(timeOffset, "a"));
            }else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            // The text is an optional "(type)" prefix, then a space and the probability as a whole
            // percent. For example, a probability of "0.4" with a type gives "(label) 40%", and
            // without a type it gives " 40%".
            StringBuilder strPrecipitation = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, mWeather.getCurrently().getPrecipType())) {
                strPrecipitation.append("(")
                        .append(WeatherUtils.getPrecipTypeLabel(context, mWeather.getCurrently().getPrecipType()))
                        .append(")");
            }

            try {
                // A null probability counts as "0". An unparseable one falls to the catch and also
                // shows 0. The cast to int truncates rather than rounds.
                strPrecipitation.append(" ").append((int) (Float.parseFloat(mWeather.getCurrently().getPrecipProbability() == null ? "0" : mWeather.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                strPrecipitation.append(" ").append(0);
            }
            strPrecipitation.append("%");
            views.setTextViewText(R.id.tv_rain_probability, strPrecipitation.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, mWeather.getCurrently().getWindSpeed()));


            // ago is in milliseconds, and the limit is 30 × 60 × 1000 = 1800000. This refresh does
            // not set refreshStarted, so the spinner here depends only on the WidgetPrefs flag.
            long ago = System.currentTimeMillis() - mWeather.getUpdatedTime();
            boolean stale = ago >= 1000L * 60 * 30;
            if (stale && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }

            //daily
            setupListAdapters(context, views, widgetId);

            WeatherUtils.recordWidgetUpdate(context, widgetId);
        } else {
            // The pending-address check stops a second refresh for a location already being
            // fetched; refreshStarted marks that one was started here, so the spinner is forced on
            // below.
            if (!WidgetPrefs.pendingAddressIds.contains(location) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                refreshStarted = true;
            }

            // With no data, the day and time come from the device clock, because there is no
            // forecast zone to use.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        }

        // The refresh button and the daily list template are keyed by the widget id. The spinner
        // gets its own intent with a fixed code, so tapping it while spinning does not fire the
        // refresh action.
        PendingIntent updatePendingIntent = createActionIntent(context, widgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
        PendingIntent templatePendingIntent = createActionIntent(context, widgetId, "com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT");
        PendingIntent refreshingPendingIntent = createActionIntent(context, 11, "fake");

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, updatePendingIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, templatePendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshingPendingIntent);

        // The button and spinner are swapped so that exactly one of them is visible, following the
        // per-widget refreshing flag.
        if (WidgetPrefs.isRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Forces the spinner on when a refresh was started just above, whatever the flag check
        // decided.
        if (refreshStarted) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // The action is the widget id. Intent equality ignores extras but compares actions, so
        // each widget gets its own PendingIntent even though the request code is always 0.
        // FLAG_UPDATE_CURRENT then refreshes that widget's extra.
        settingsIntent.setAction(String.valueOf(widgetId));
        // This path passes the address text. The placeholder passes the widget id under
        // EXTRA_APPWIDGET_ID instead, and it also omits CLEAR_TASK.
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, settingsPendingIntent);
        // Replaces the widget's whole view with these RemoteViews, so every view set earlier in
        // this method has to be set on each call.
        appWidgetManager.updateAppWidget(widgetId, views);
    }



    /**
     * Uses the 4x2 transparent layout rather than any of the 5x3 layouts. All fields show dashes
     * and the clock follows the device time. Only the settings tap is wired, with no refresh or
     * list intents.
     */
    public RemoteViews buildPlaceholderViews(Context context, int widgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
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

        Intent settingsIntent = new Intent(context, SettingActivity.class);
        settingsIntent.setAction(String.valueOf(widgetId));
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, settingsPendingIntent);

        return views;
    }


}
