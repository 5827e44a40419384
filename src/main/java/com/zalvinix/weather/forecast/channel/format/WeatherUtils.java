/*
 * Static helpers shared by the app's screens, widgets and services. They convert forecast units,
 * and they turn codes, bearings, UV values and moon phases into text and icons through string
 * arrays and unit preferences. They format times in a place's own zone and Base64- or URL-encode
 * strings. Saved places are matched through the "lat,lng" text that buildLocationKey builds.
 * Change notifications post listener callbacks to the main thread and send update broadcasts to
 * each widget provider that has placed widgets. One static loading dialog is shared: showLoading
 * replaces any earlier one, and dismissLoading releases it.
 */
package com.zalvinix.weather.forecast.channel.format;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.Precipitation;
import com.zalvinix.weather.forecast.channel.models.Pressure;
import com.zalvinix.weather.forecast.channel.models.WindSpeed;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.service.LockScreen;
import com.zalvinix.weather.forecast.channel.weather.FeedbackConfig;
import com.zalvinix.weather.forecast.channel.weather.callbacks.alert.WeatherAlertView;
import com.zalvinix.weather.forecast.channel.weather.callbacks.map.WeatherMapView;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProviderTrans;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProvider_4x1;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProvider_4x2;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProvider_4x3;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProvider_5x1;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProvider_5x2;
import com.zalvinix.weather.forecast.channel.widgets.WidgetProvider_5x3;
import com.zalvinix.weather.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x3;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x3;
import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentProvider_5x4;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Conversions, labels, icons and app-wide actions. Values come in the forecast's units: °F, mph,
 * inches, mbar; times in epoch seconds unless a parameter says milliseconds.
 */
public final class WeatherUtils {

    /**
     * The providers updateWidgetProviders visits in turn; a provider missing from this array is
     * not redrawn by updateAllWidgets or updateClock.
     */
    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetProvider_4x1.class, WidgetProvider_4x2.class,
            WidgetProvider_4x3.class, WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class,
            WidgetProviderTrans.class, WidgetProvider_4x4.class, WidgetTransparentProvider_4x1.class,
            WidgetTransparentProvider_4x2.class, WidgetTransparentProvider_4x3.class,
            WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};

    /**
     * Weather icons in the order of IconResolver.ICON_CODES.
     */
    private static final int[] WEATHER_ICONS = {R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_sleet,
            R.drawable.ic_weather_wind, R.drawable.ic_weather_fog, R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_partly_cloudy_day, R.drawable.ic_weather_partly_cloudy_night};

    /**
     * Moon icons from new moon on, in the order of R.array.moon_phases.
     */
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /**
     * Precipitation types in the order of R.array.precip_types.
     */
    private static final List<String> PRECIP_TYPES = Arrays.asList("rain", "snow", "sleet");

    /**
     * Shared by showLoading and dismissLoading; it holds the Context the dialog was built with
     * until dismissLoading clears it.
     */
    private static ProgressDialog loadingDialog;
    /**
     * Holds the last value passed to setLocationRunning.
     */
    private static boolean locationRunning;

    /**
     * Private so the class is only a holder of static helpers.
     */
    private WeatherUtils() {
    }

    public static String encodeParam(String param) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on one
        // line, so the text can go into a URL as it is.
        return Base64.encodeToString(param.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decodeResponse(String response) {
        // Reverses encodeParam, reading the decoded bytes as UTF-8; malformed Base64 makes
        // Base64.decode throw IllegalArgumentException to the caller.
        return new String(Base64.decode(response, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    public static String encodeUrl(String text) {
        try {
            // Form encoding: a space becomes '+', so "New York" gives "New+York".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected; the text comes
            // back unencoded.
            return text;
        }
    }

    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Gson also returns null for null or empty input.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            // Any parse failure, such as malformed JSON, also gives null, so callers must check
            // the result before use.
            return null;
        }
    }

    /**
     * The cache and widget key of a place; callers also build it as lat + "," + lng.
     */
    public static String buildLocationKey(double lat, double lng) {
        // Uses Double's string form: 52.52 and 13.405 give "52.52,13.405". Keys are compared as
        // text, so coordinates that differ in any digit give different keys.
        return lat + "," + lng;
    }

    public static Address getAddressById(Context context, String addressId) {
        // Scans the saved places in list order; a null list or no match gives null.
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses != null) {
            for (Address address : addresses) {
                // Entries without geometry, such as ad-view pages, are skipped; the first exact
                // key match wins.
                if (address.getGeometry() != null && buildLocationKey(address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng()).equals(addressId)) {
                    return address;
                }
            }
        }
        return null;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Doubles keep the fraction: 212 °F gives (212 − 32) × 5 / 9 = 100 °C, and 51 °F gives
        // about 10.56 °C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double convertToKmh(double mph) {
        // 1 mile is 1.609344 km, so 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double convertToMs(double mph) {
        // 1 mph is exactly 0.44704 m/s; 10 mph gives about 4.47 m/s.
        return mph * 0.44704;
    }

    public static double convertToKnot(double mph) {
        // 10 mph gives about 8.69 knots.
        return mph * 0.868976;
    }

    public static double convertToFts(double mph) {
        // 5280 feet per mile over 3600 seconds per hour; 10 mph gives about 14.67 ft/s.
        return mph * 5280 / 3600;
    }

    public static double convertToMmHg(double mbar) {
        // Standard pressure, 1013.25 mbar, gives about 760 mmHg.
        return mbar * 0.750062;
    }

    public static double convertToInHg(double mbar) {
        // 1013.25 mbar gives about 29.92 inHg.
        return mbar * 0.02953;
    }

    public static double convertToMm(double inches) {
        // 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    public static String formatTemperature(long temperature) {
        // Plain number without a unit sign; -3 gives "-3".
        return String.valueOf(temperature);
    }

    /**
     * The wind speed in the unit chosen under WIND_SPEED_UNIT (km/h when unset), with its label.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // The stored text must be the exact name of a WindSpeed constant; any other text makes
        // valueOf throw IllegalArgumentException.
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        // Starts as the mph value, so Mph, which has no case below, keeps the speed unconverted.
        double speed = mph;
        switch (unit) {
            case Kmh:
                speed = convertToKmh(mph);
                break;
            case Ms:
                speed = convertToMs(mph);
                break;
            case Knot:
                speed = convertToKnot(mph);
                break;
            case Fts:
                speed = convertToFts(mph);
                break;
        }
        // Rounds to a whole number: 10 mph in km/h is 16.09, which shows as "16 " followed by the
        // km/h label.
        return Math.round(speed) + " " + getWindSpeedLabel(context, unit);
    }

    public static String getWindSpeedLabel(Context context, WindSpeed unit) {
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                // Mph, and any constant without its own case, gets the miles label.
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getPressureLabel(Context context, Pressure unit) {
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                // mbar, and any other constant, gets the mbar label.
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationLabel(Context context, Precipitation unit) {
        // Every value except in, null included, gets the mm label.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * The summary in the app's language; a summary without a translation is shown as it is.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        // summary_keys and summary_texts are parallel arrays in the same order. The match is exact
        // and case-sensitive, and the first equal key wins.
        int index = Arrays.asList(context.getResources().getStringArray(R.array.summary_keys)).indexOf(summary);
        return index < 0 ? summary : context.getResources().getStringArray(R.array.summary_texts)[index];
    }

    /**
     * True when there is no known precipitation type to name.
     */
    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // Null, an empty string or any type other than rain, snow and sleet gives "" and so
        // returns true.
        return getPrecipTypeLabel(context, precipType).isEmpty();
    }

    public static String getPrecipTypeLabel(Context context, String precipType) {
        int index = PRECIP_TYPES.indexOf(precipType);
        // precip_types needs at least three entries, in PRECIP_TYPES order.
        return index < 0 ? "" : context.getResources().getStringArray(R.array.precip_types)[index];
    }

    /**
     * True unless the precipitation is snow or sleet.
     */
    public static boolean isRain(Context context, String precipType) {
        // Goes through getPrecipIcon, so null and unknown types count as rain.
        return getPrecipIcon(precipType) == R.drawable.ic_rain_probability;
    }

    public static int getPrecipIcon(String precipType) {
        // Calling equals on the literals keeps a null precipType from throwing; null falls to the
        // rain icon.
        return "snow".equals(precipType) || "sleet".equals(precipType) ? R.drawable.ic_snow_probability
                : R.drawable.ic_rain_probability;
    }

    public static String getUvIndexDescription(Context context, double uvIndex) {
        // Bands: below 3 gives 0, 3 to under 6 gives 1, 6 to under 8 gives 2, 8 to under 11 gives
        // 3, and 11 or more gives 4; for example, 7.5 gives 2. uv_levels needs five entries.
        int level = uvIndex < 3 ? 0 : uvIndex < 6 ? 1 : uvIndex < 8 ? 2 : uvIndex < 11 ? 3 : 4;
        return context.getResources().getStringArray(R.array.uv_levels)[level];
    }

    /**
     * The compass point the wind comes from, for a bearing in degrees (0 = north).
     */
    public static String getWindDirection(double bearing, Context context) {
        // Folds any bearing into 0..360, then into eight 45° sectors centred on the points. For
        // example, -10 becomes 350, and 350 / 45 = 7.78 rounds to 8, which % 8 maps back to index
        // 0 (north); 100 gives 2.22, which rounds to 2. wind_directions needs eight entries.
        int point = (int) Math.round((bearing % 360 + 360) % 360 / 45) % 8;
        return context.getResources().getStringArray(R.array.wind_directions)[point];
    }

    /**
     * The phase goes from 0 (new moon) over 0.5 (full moon) to 1.
     */
    public static String getMoonPhaseName(double phase, Context context) {
        // moon_phases needs eight entries, in MOON_ICONS order.
        return context.getResources().getStringArray(R.array.moon_phases)[moonPhaseIndex(phase)];
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[moonPhaseIndex(phase)];
    }

    private static int moonPhaseIndex(double phase) {
        // Eight sectors of 1/8, each centred on a phase. For example, 0.06 × 8 = 0.48 rounds to 0
        // (new), 0.07 gives 1, and 0.5 gives 4 (full); 1.0 gives 8, which % 8 turns back into new
        // moon. Expects a phase within 0..1.
        return (int) Math.round(phase * 8) % 8;
    }

    /**
     * The weather icon for a forecast icon code; an unknown or empty code gives the default icon.
     */
    public static int getWeatherIconResource(String icon) {
        // IconResolver.indexOf must return a WEATHER_ICONS index or a negative number.
        int index = IconResolver.indexOf(icon);
        return index < 0 ? R.drawable.ic_cloudy_max : WEATHER_ICONS[index];
    }

    /**
     * As getWeatherIconResource(icon), but a humid summary shows the humidity icon.
     */
    public static int getWeatherIconResource(String summary, String icon) {
        // The check is case-sensitive and matches "Humid" anywhere in the summary; a null summary
        // falls back to the icon code.
        return summary != null && summary.contains("Humid") ? R.drawable.humidity : getWeatherIconResource(icon);
    }

    public static void loadBackground(Context context, int drawableRes, ImageView imageView) {
        // Sets the drawable directly on the calling thread, which must be the UI thread.
        imageView.setImageResource(drawableRes);
    }

    public static String formatTime(long millis, String pattern) {
        // Reads the device's default zone at each call.
        return formatTime(millis, TimeZone.getDefault().getID(), pattern);
    }

    public static String formatTime(long millis, String timeZoneId, String pattern) {
        // Builds a new formatter on each call because SimpleDateFormat holds state and must not be
        // shared across threads; month and day names follow the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown zone ID falls back to GMT.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /**
     * "Today" for the current day in the time zone, otherwise the weekday.
     */
    public static String formatDayLabel(long timeSec, String timeZoneId, Context context) {
        // Both days are taken in the place's zone, so "today" follows the place's calendar: late
        // evening on the device can already be the next day there.
        String day = formatTime(timeSec * 1000L, timeZoneId, "yyyyMMdd");
        if (day.equals(formatTime(System.currentTimeMillis(), timeZoneId, "yyyyMMdd"))) {
            return context.getString(R.string.label_today);
        }
        // Full weekday name, such as "Monday" in an English locale.
        return formatTime(timeSec * 1000L, timeZoneId, "EEEE");
    }

    /**
     * The DATE_FORMAT pattern the user chose, or the system's date pattern.
     */
    public static String getDateFormatPattern(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // An empty value and "SYSTEM_DATE_FORMAT" both mean the system's date format.
        if (pattern == null || pattern.isEmpty() || pattern.equals("SYSTEM_DATE_FORMAT")) {
            java.text.DateFormat system = android.text.format.DateFormat.getDateFormat(context);
            // The system format is usually a SimpleDateFormat whose pattern can be read; otherwise
            // a fixed month/day/year pattern is used.
            pattern = system instanceof SimpleDateFormat ? ((SimpleDateFormat) system).toPattern() : "MM/dd/yyyy";
        }
        return pattern;
    }

    public static boolean is12HourFormat(Context context) {
        // The setting is stored as text: only "true", in any letter case, gives true, so a missing
        // or null value means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isTemperatureUnitFahrenheit(Context context) {
        // Same text-to-boolean rule: anything except "true" means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean isShowFullAddress(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_SHOW_FULL_ADDRESS", context);
    }

    public static void initDefaultSettings(Context context) {
        // Overwrites all three unit settings, so calling this after the user has chosen units
        // resets them to km/h, mbar and mm.
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        SharedPreference.setString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
    }

    public static String getConfigValue(Context context, String key) {
        // Raw resource names are lower case, so "Famous_Cities" looks up raw/famous_cities.
        // Locale.US keeps lowering the same under locales such as Turkish, where 'I' lowers to a
        // dotless i. getIdentifier returns 0 when no such resource exists.
        int id = context.getResources().getIdentifier(key.toLowerCase(Locale.US), "raw", context.getPackageName());
        if (id == 0) {
            return "";
        }
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(id), "UTF-8")) {
            // "\\A" matches only at the start of input, so the single token is the whole file; an
            // empty file has no token and gives "". The try block closes the stream.
            scanner.useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Hands the country of the current place, saved as "..., country", on to CityDataHelper.
     */
    public static void parseLocationNetwork(Context context) {
        Address current = ApplicationModules.getCurrentAddress(context);
        if (current != null && current.getFormatted_address() != null) {
            String name = current.getFormatted_address();
            // Takes the text after the last comma, trimmed: "Munich, Bavaria, Germany" gives
            // "Germany". With no comma, lastIndexOf returns -1, and the whole name is passed.
            CityDataHelper.onCountryDetected(context, name.substring(name.lastIndexOf(',') + 1).trim());
        }
    }

    public static void setLocationRunning(Context context, boolean running) {
        // The flag is static, so every caller in the process shares it, and it resets when the
        // process ends.
        locationRunning = running;
    }

    /**
     * The unit settings have changed: the screens and the widgets draw again.
     */
    public static void notifySettingsChanged(Context context) {
        // Posting to the main looper lets callers on any thread reach the views, which must be
        // touched on the UI thread. The list is copied so a view can remove itself from
        // alertListeners during its callback without breaking the loop.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WeatherAlertView view : new ArrayList<>(FeedbackConfig.alertListeners)) {
                view.onDisplaySettingChanged();
            }
        });
        // This call is not posted; it runs on the calling thread right away.
        updateAllWidgets(context);
    }

    public static void notifyWeatherUpdated(Context context) {
        // Same main-thread post and list copy as notifySettingsChanged; widgets are not touched
        // here.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WeatherAlertView view : new ArrayList<>(FeedbackConfig.alertListeners)) {
                view.onWeatherDataUpdated();
            }
        });
    }

    public static void notifyLocationChanged(Context context) {
        // Same pattern, for the map listeners in FeedbackConfig.mapListeners.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WeatherMapView view : new ArrayList<>(FeedbackConfig.mapListeners)) {
                view.onCurrentLocationChanged();
            }
        });
    }

    /**
     * Redraws every widget and reloads the lists inside them.
     */
    public static void updateAllWidgets(Context context) {
        updateWidgetProviders(context, true);
    }

    /**
     * Redraws every widget; its clock shows the new minute.
     */
    public static void updateClock(Context context) {
        updateWidgetProviders(context, false);
    }

    /**
     * reloadLists true (from updateAllWidgets) also refreshes the list contents; false (from
     * updateClock) only redraws.
     */
    private static void updateWidgetProviders(Context context, boolean reloadLists) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : WIDGET_PROVIDERS) {
            // The IDs of this provider's widgets placed on the home screen; an empty array means
            // none are placed.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // Providers without placed widgets get no broadcast.
            if (ids.length > 0) {
                sendWidgetUpdate(context, new ComponentName(context, provider), ids);
                if (reloadLists) {
                    notifyWidgetLists(manager, ids);
                }
            }
        }
    }

    public static void updateWidget(Context context, int appWidgetId) {
        // getAppWidgetInfo returns null for an ID not bound to a provider, such as a deleted
        // widget.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        if (info != null) {
            sendWidgetUpdate(context, info.provider, new int[]{appWidgetId});
        }
        // Runs even when info is null, so the lists are notified either way.
        recordWidgetUpdate(context, appWidgetId);
    }

    /**
     * Makes the widget's hourly and daily lists read their data again.
     */
    public static void recordWidgetUpdate(Context context, int appWidgetId) {
        notifyWidgetLists(AppWidgetManager.getInstance(context), new int[]{appWidgetId});
    }

    private static void sendWidgetUpdate(Context context, ComponentName provider, int[] ids) {
        // The explicit component means only that provider receives the broadcast, with these IDs
        // in EXTRA_APPWIDGET_IDS.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    private static void notifyWidgetLists(AppWidgetManager manager, int[] ids) {
        // Each ID is notified for both list views, so a remote adapter bound to either view
        // reloads its items.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_daily_list);
    }

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isGpsProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service gives false rather than an exception.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names, so a service matches only by its exact class.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the package has a task, i.e. one of its screens is open or in the recents.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A task whose base intent names no component is skipped.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ComponentName base = task.getTaskInfo().baseIntent.getComponent();
            if (base != null && packageName.equals(base.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRtlLayout(Context context) {
        // Reads the direction from the current configuration, so the result changes with the app's
        // locale.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isTextEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // Checks only the last line, where a maxLines cut puts the ellipsis. Before the first
        // layout pass getLayout returns null, and the result is false.
        return layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    public static boolean hasLockScreenPermission(Activity activity) {
        // Below Android 6.0 (API 23), the overlay permission is granted at install, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * Opens the system screen for drawing over other apps; the result comes back as request 1102.
     */
    public static void requestLockScreenPermission(Activity activity) {
        // The "package:" URI opens this app's own settings entry instead of the full app list.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    public static void stopLockScreen(Context context) {
        // stopService does nothing when the service is not running.
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static MaterialDialog createMaterialDialog(Context context) {
        // Built but not shown; the caller decides when to show and dismiss it.
        return new MaterialDialog.Builder(context).content(R.string.alert_loading_data).build();
    }

    public static void showLoading(Context context, String message) {
        // Dismisses any earlier dialog first, so at most one loading dialog is referenced at a
        // time.
        dismissLoading();
        // The context must be an Activity that can show windows; the dialog stays referenced until
        // dismissLoading.
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        // A dialog that was never shown or is already closed is not dismissed again.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ignored) {
                // the window may already be gone with its activity
            }
        }
        // Cleared in every case, so neither the dialog nor its Activity is held after this call.
        loadingDialog = null;
    }

    /**
     * Sizes a dialog's content view: widthPercent of the screen width, and the given height.
     */
    public static void setDialogSize(Context context, View content, int widthPercent, int height) {
        // The view must already have layout params, for example from being inflated into a parent;
        // otherwise params is null.
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // Integer math: a 1080-pixel-wide screen at 90 percent gives 972 pixels.
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        // Used as given: a pixel size or a LayoutParams constant such as WRAP_CONTENT.
        params.height = height;
        content.setLayoutParams(params);
    }

    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no store app to open market: links, the same intent opens the store's web page;
            // if nothing handles that either, this second call throws ActivityNotFoundException.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
