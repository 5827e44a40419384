/*
 * Renders a home-screen widget for one saved address, showing current conditions, the daily high
 * and low, local time and a refresh button. updateAppWidget picks the address stored for the
 * widget id. If no address resolves, it pushes placeholder views. Otherwise it starts a background
 * task that fetches weather through the navigator, and on the main thread the task hands the
 * result to fillViews. fillViews fills the RemoteViews, wires the click targets and pushes them to
 * the AppWidgetManager. When data is missing, or at least thirty minutes old, and the network is
 * up, it starts a refresh service for the address.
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

/**
 * navigator, temperatureUnit and timeFormat come from the base class and are read here but never
 * assigned, apart from the lazy navigator creation.
 */
public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {

    @Override
    public Class getWidgetClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    /**
     * The layout checks run in order and the first true one wins, so a context that matches
     * several checks gets the expanded layout. The plain layout is the fallback when none match.
     */
    public int getLayoutId(Context context) {
        if (isExpandedLayout(context)) {
            return R.layout.view_widget_transparent_4x2_note8;
        } else if (isStandardLayout(context)) {
            return R.layout.view_widget_transparent_4x2_s8;
        } else if (isCompactLayout(context)) {
            return R.layout.view_widget_transparent_4x2_hl;
        }
        return R.layout.view_widget_transparent_4x2;
    }

    /**
     * Holds only the most recently started task; each update replaces the reference, but earlier
     * tasks still finish and fill their own views.
     */
    private LoadWeatherTask loadTask = null;

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use because doInBackground also reads this helper off the main thread.
        if (navigator == null) {
            navigator = new WidgetAddressHelper();
        }
        // The stored position selects among saved addresses for this widget id; a null address
        // from selectAddress leads to the placeholder.
        int addressPosition = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address address = navigator.selectAddress(context, addressPosition, appWidgetId);
        // Views are built before the fetch, so the task fills the layout chosen at this moment
        // even if the layout check would differ later.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // The placeholder ignores getLayoutId and always uses the base transparent layout.
            appWidgetManager.updateAppWidget(appWidgetId, createPlaceholderViews(context, appWidgetId));
        } else {
            // The coordinate key is what the navigator fetches weather by, and what fillViews
            // checks against the pending set.
            String key = WeatherUtils.buildLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());


            loadTask = new LoadWeatherTask(context, appWidgetManager, appWidgetId, views, address, key);
            // The empty string argument is not read; the fetch runs off the main thread and the
            // widget changes only in onPostExecute.
            loadTask.execute("");
        }
    }

    /**
     * Carries every input fillViews needs, so the views can be completed once the fetch returns.
     */
    private class LoadWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public LoadWeatherTask(Context context, AppWidgetManager manager, int appWidgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return navigator.getWeather(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A null entity sends fillViews down its no-data branch, which shows dashes and may
            // start a refresh.
            fillViews(context, manager, appWidgetId, views, address, location, weatherEntity);
        }
    }

    /**
     * Fills all fields from the entity, or dashes when it is null, then sets the refresh icon
     * state and the settings click target, and pushes the views.
     */
    private void fillViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String location, WeatherEntity weatherEntity) {

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // This label is only a first value; with weather data it is overwritten from the entity's
        // time zone below.
        views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, formatDateLabel(context, TimeZone.getDefault().getID())));

        boolean isLoading = false;
        if (weatherEntity != null) {
            int offset = 0;
            try {
                try {
                    // The reported offset is in hours, so "5.5" gives 5.5 * 3600000 = 19800000 ms;
                    // a parse failure leaves it at 0.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }

                // The offset reported with the data is replaced by the one of the local or the location's time zone
                if (address.isCurrentAddress) {
                    // Raw offset plus DST savings while now falls in daylight time gives the
                    // current total, e.g. 3600000 + 3600000 = 7200000 ms.
                    int off = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                        off += TimeZone.getDefault().getDSTSavings();

                    if (offset != off) {
                        offset = off;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an id it cannot understand, which makes
                    // the offset 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int off = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                        off += timeZone.getDSTSavings();

                    if (offset != off) {
                        offset = off;
                    }
                }
            } catch (Exception ex) {
                // Any exception is logged, and the offset reached so far is kept, so the clock
                // still shows.
                DebugLog.loge(ex);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDateLabel(context, weatherEntity.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction: 0.63 becomes "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            if (temperatureUnit.equals("C")) {
                // Each temperature is rounded before conversion and the converted value is rounded
                // again, e.g. 71.6 goes in as 72.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // Only the exact value "12h" picks hh:mm with a separate AM/PM label; any other value
            // shows HH:mm with that label cleared. Both are shifted by the computed offset.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(offset,"hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTimeWithPattern(offset,"a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTimeWithPattern(offset,"HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(label) 40%", or " 40%" when the type is empty; probability
            // "0.4" becomes 0.4 * 100 = 40.
            StringBuilder rainProbability = new StringBuilder();
            // The bracketed type label is added only when isPrecipTypeEmpty returns false.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rainProbability.append("(");
                rainProbability.append(WeatherUtils.getPrecipTypeLabel(context, weatherEntity.getCurrently().getPrecipType()));
                rainProbability.append(")");
            }
            try {
                rainProbability.append(" ");
                // A null probability counts as "0"; unparseable text makes the catch append " 0",
                // so the result reads " 0%".
                rainProbability.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProbability.append(" 0");
            }
            rainProbability.append("%");
            views.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // 1000 * 60 * 30 = 1800000 ms; a refresh starts only when the data is at least that
            // old and the network is connected.
            long interval = 1000 * 60 * 30;
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= interval && UtilsLib.isNetworkConnect(context))
                startRefreshService(context, address, null);
        } else {
            // The pending set holds location keys already being fetched; a key found there starts
            // no second refresh. A new refresh sets isLoading so the spinner shows at once.
            if (!WidgetPrefs.pendingAddressIds.contains(location) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isLoading = true;
            }
            // Without data the clock uses the device's current time, since no offset is known.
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

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.zalvinix.weather.forecast.channelWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // The static refresh icon and its animated twin are shown exclusively, following the
        // refreshing flag for this widget id.
        if (WidgetPrefs.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // isLoading overrides that flag, so the spinner shows for a refresh started in this same
        // call.
        if (isLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Setting the action to the widget id makes each widget's intent differ under
        // Intent.filterEquals, so FLAG_UPDATE_CURRENT with request code 0 does not overwrite
        // another widget's extras.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Views are pushed once, after every field and click target is set.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Used when no address resolves; it shows a not-found label and dashes. Its settings intent
     * carries the widget id as an extra instead of an address and omits FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews createPlaceholderViews(Context context, int appWidgetId) {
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

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public int getRowCount() {
        return 2;
    }
}
