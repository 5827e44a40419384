/*
 * Base for home-screen weather widget providers. Subclasses supply the row count, the widget class
 * and the drawing of each widget, and this class handles resize, update and click broadcasts. On a
 * resize, the maximum height for the subclass's row count is stored in shared preferences, and the
 * layout-size checks later compare that stored height with thresholds set for each row count. An
 * update reloads the address count and the time and temperature units into fields, then draws each
 * widget in turn. Click intents built here come back to onReceive with an action extra, which
 * moves between addresses, starts a refresh or pages the hourly and daily lists.
 */
package com.zalvinix.weather.forecast.channel.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.zalvinix.weather.forecast.channel.service.WidgetService;
import com.zalvinix.weather.forecast.channel.widgets.WidgetAddressHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.zalvinix.weather.forecast.channel.widgets.hourly.WidgetDailyService;
import com.zalvinix.weather.forecast.channel.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily in onReceive when the first custom action arrives, so it is null until then.
     */
    protected WidgetAddressHelper navigator;
    /**
     * temperatureUnit and timeFormat keep these defaults until refreshUnits runs at the start of
     * onUpdate.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Number of saved addresses, reloaded at the start of each onUpdate before any widget is
     * drawn.
     */
    protected int addressCount = 0;

    /**
     * App Widget size changed
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int maxWidthDp, maxHeightDp;
        // Reading with get and casting to Integer fails with a NullPointerException if the options
        // bundle lacks the key, because null cannot be unboxed.
        maxWidthDp = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        maxHeightDp = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Only the key for this subclass's row count is written. A row count outside 1 to 4 writes
        // nothing and leaves the large-resolution flag unchanged. The thresholds match
        // isStandardLayout: a two-row widget at 230 dp stores 230 and sets the flag to true
        // because 230 >= 224.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeightDp);
            if (maxHeightDp >= 100) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeightDp);
            if (maxHeightDp >= 224) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeightDp);
            if (maxHeightDp >= 345) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeightDp);
            if (maxHeightDp >= 468) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        }
        // Redraws every widget, not only the resized one, so each provider re-reads the stored
        // heights.
        WeatherUtils.updateAllWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidthDp);
        DebugLog.loge("maxHeight: " + maxHeightDp);
        DebugLog.loge("---------------");
    }


    /**
     * Lowest of the three size tiers. With the default of 1 (no resize recorded yet), this returns
     * false unless the model prefix matches.
     */
    protected boolean isCompactLayout(Context context) {
        String model = Build.MODEL;

        // The SM-G950F model always counts as compact for one and two rows
        if (getRowCount() == 1) {
            // The model-prefix test makes one- and two-row widgets compact on that device model
            // whatever their stored height.
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89) ||
                    (model.startsWith("SM-G950F"));
        } else if (getRowCount() == 2) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198) ||
                    (model.startsWith("SM-G950F"));
        } else if (getRowCount() == 3) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308);
        } else if (getRowCount() == 4) {
            return (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417);
        } else {
            return false;
        }

    }

    /**
     * Uses the same thresholds as onAppWidgetOptionsChanged. A three-row widget stored at 350 dp
     * passes compact (>= 308) and standard (>= 345) but not expanded (>= 415).
     */
    protected boolean isStandardLayout(Context context) {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468;
        } else {
            return false;
        }
    }

    /**
     * Highest tier. For each row count its threshold is above the standard and compact ones, so a
     * height that passes here passes those checks too.
     */
    protected boolean isExpandedLayout(Context context) {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560;
        } else {
            return false;
        }
    }


    protected String formatDateLabel(Context context, String format) {
        StringBuilder builder = new StringBuilder();
        String dayLabel = WeatherUtils.formatTime(System.currentTimeMillis(), "EEE");
        String dateLabel = DateFormatter.formatDate(context, System.currentTimeMillis(), format);
        // The short weekday is added only when the formatted date does not already begin with it.
        // A date of "12 Aug" with weekday "Mon" becomes "Mon, 12 Aug", while "Mon 12 Aug" is left
        // as is.
        if (!dateLabel.startsWith(dayLabel)) {
            builder.append(dayLabel);
            builder.append(", ");
        }
        builder.append(dateLabel);
        return builder.toString().trim();
    }

    protected String formatWindSpeed(Context context, double speed) {
        StringBuilder builder = new StringBuilder();
        // The unit preference defaults to Kmh when unset. A stored value that matches none of the
        // four names falls to the last branch, which rounds the raw speed without converting it
        // and labels it with the mile string.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            // Math.round on a double returns a long, so a converted 12.5 prints as "13".
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToKmh(speed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToMs(speed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToKnot(speed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.convertToFts(speed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_fts));
        } else {
            builder.append(String.valueOf(Math.round(speed)));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_mi));
        }
        return builder.toString().trim();
    }

    protected int getWeatherIcon(String conditionText, String conditionCode) {
        int mIcon = WeatherUtils.getWeatherIconResource(conditionCode);
        // The text test overrides the code-based icon: any condition text containing "Humid"
        // (case-sensitive) gets the humidity drawable, although the code lookup above has already
        // run.
        if (conditionText.contains("Humid")) {
            return R.drawable.humidity;
        } else {
            return mIcon;
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //---------------- set configurations -------------
        addressCount = ApplicationModules.getAddressList(context).size();
        // Units are set before the loop so that each updateAppWidget call reads the current
        // settings from the fields.
        refreshUnits(context);
        //--------------- end configurations -----------

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is wrapped separately, so an exception while drawing one widget does not
            // stop the rest from updating.
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the framework dispatch its standard widget broadcasts, such as
        // updates and option changes, before the custom action handling below.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null)
            return;

        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the id extra is absent. When the key is present but does not hold an int,
        // getInt returns INVALID_APPWIDGET_ID instead.
        int mAppWidgetId = -1;

        if (extras.containsKey("com.zalvinix.weather.forecast.channelWIDGET_ACTION")) {
            action = extras.getString("com.zalvinix.weather.forecast.channelWIDGET_ACTION", "");
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Broadcasts without the custom action extra, including the framework's own, stop here.
        if (action.isEmpty()) return;

        DebugLog.loge("[" + mAppWidgetId + "]: " + action);

        if (navigator == null)
            navigator = new WidgetAddressHelper();


        // These are separate if statements rather than an else chain, but the action strings
        // differ, so at most one branch runs for a broadcast.
        if (action.equals("com.zalvinix.weather.forecast.channelWIDGET_NEXT")) {
            navigator.moveNext(context, mAppWidgetId, getWidgetClass());
        }

        if (action.equals("com.zalvinix.weather.forecast.channelWIDGET_PREVIOUS")) {
            navigator.movePrevious(context, mAppWidgetId, getWidgetClass());
        }

        if (action.equals("com.zalvinix.weather.forecast.channelWIDGET_REFRESH")) {
            // The address is dropped from the pending set and marked as refreshing before all
            // widgets are redrawn, so they can show that state. The service then fetches by id
            // alone, since a null Address is passed.
            String addressId = WidgetPrefs.getAddressId(context, mAppWidgetId);
            if (WidgetPrefs.pendingAddressIds.contains(addressId)) {
                WidgetPrefs.pendingAddressIds.remove(addressId);
            }
            WidgetPrefs.setRefreshState(mAppWidgetId, addressId);
            WeatherUtils.updateAllWidgets(context);
            startRefreshService(context, null, addressId);
        }

        if (action.equals("com.zalvinix.weather.forecast.channel.WIDGET_HOURLY_NEXT")) {
            // Records this widget's id as a string for the hourly list to page, then redraws only
            // this widget.
            WidgetPrefs.hourlyNextPageWidgetIds.add(String.valueOf(mAppWidgetId));
            WeatherUtils.updateWidget(context, mAppWidgetId);
        }

        if (action.equals("com.zalvinix.weather.forecast.channel.WIDGET_DAILY_NEXT")) {
            WidgetPrefs.dailyNextPageWidgetIds.add(String.valueOf(mAppWidgetId));
            WeatherUtils.updateWidget(context, mAppWidgetId);
        }
    }


    /**
     * Called once for each id in onUpdate after the units are refreshed. Exceptions it throws are
     * caught and printed there.
     */
    public abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Selects the preference key and height thresholds. Any value outside 1 to 4 makes every size
     * check return false.
     */
    public abstract int getRowCount();

    /**
     * The data URI is built from the intent itself, so intents for different widget ids are
     * distinct under Intent.filterEquals and the framework keeps a separate adapter for each
     * widget.
     */
    @TargetApi(14)
    protected void setupListAdapters(Context context, RemoteViews remoteViews, int appWidgetId) {
        //-------- Daily List Services ----
        Intent mDailyServiceIntent = new Intent(context, WidgetDailyService.class);
        mDailyServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mDailyServiceIntent.setData(Uri.parse(mDailyServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_daily_list, mDailyServiceIntent);
        remoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        //-------- Hourly List Services ----
        Intent mHourlyServiceIntent = new Intent(context, WidgetHourlyService.class);
        mHourlyServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mHourlyServiceIntent.setData(Uri.parse(mHourlyServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, mHourlyServiceIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * Passed to the navigator when moving to the next or previous address.
     */
    public abstract Class getWidgetClass();


    protected void refreshUnits(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isTemperatureUnitFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Targets the concrete subclass, so the broadcast returns to this same provider's
        // onReceive.
        Intent actionIntent = new Intent(context, getClass());
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionIntent.putExtra("com.zalvinix.weather.forecast.channelWIDGET_ACTION", action);
        // Adding the id to the action makes each widget and action pair a distinct PendingIntent.
        // Because every request code is 0 and FLAG_UPDATE_CURRENT replaces extras, identical
        // intents would otherwise share one PendingIntent and overwrite each other's widget id.
        // For widget 7 the next action ends in "WIDGET_NEXT7", and onReceive reads the extra, not
        // this action string.
        actionIntent.setAction(action + appWidgetId);

        return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * mItem may be null, as it is from onReceive, so the address id is passed separately as well.
     */
    protected void startRefreshService(Context context, Address mItem, String addressId) {
        try {
            Intent i = new Intent(context, WidgetService.class);
            i.putExtra("com.zalvinix.weather.forecast.channelWIDGET_REFRESH", "com.zalvinix.weather.forecast.channelWIDGET_REFRESH");
            i.putExtra("ADDRESS_ENTITY", mItem);
            i.putExtra("ADDRESS_ENTITY_ID", addressId);
            // Any exception while queueing is logged and swallowed, so a refresh state set by the
            // caller beforehand stays in place.
            WidgetService.enqueueWork(context, i);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


}
