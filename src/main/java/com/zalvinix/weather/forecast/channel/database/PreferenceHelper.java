package com.zalvinix.weather.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings, kept in one SharedPreferences file. Booleans and strings are both stored as
 * text, so a key saved with saveBooleanSPR reads "true"/"false" through getStringKey, and a key
 * saved as "true"/"false" through saveStringSPR reads as a boolean through getBooleanSPR. Objects
 * are stored as Gson JSON.
 */
public class PreferenceHelper {

    private static final Gson gson = new Gson();

    private static SharedPreferences prefs(Context context) {
        // Every key lives in this one file. Ints and longs are stored natively, not as text, so
        // reading one through getStringKey throws ClassCastException.
        return context.getSharedPreferences("weather_settings", Context.MODE_PRIVATE);
    }

    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        String value = getStringKey(key, context);
        // Only "true", in any letter case, parses as true. Any other stored text is false, and the
        // default applies only when the key is missing.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns null when nothing is stored or the JSON does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            // A missing key gives a null string, which Gson turns into null.
            return gson.fromJson(getStringKey(key, context), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        saveStringSPR(key, gson.toJson(value), context);
    }

    /**
     * The gift ad is loaded again only two minutes after it was last shown.
     */
    public static boolean canShowAdsGift(Context context) {
        // With no time saved the stored value is 0, so the check passes. Example: shown at t, it
        // is false at t + 119999 ms and true from t + 120000.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0) >= 2 * 60 * 1000L;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    /**
     * The open-app ad is loaded again only ten minutes after it was last shown.
     */
    public static boolean canShowAdsOPA(Context context) {
        // The window is 600000 ms. A time never saved reads 0, which always passes.
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0) >= 10 * 60 * 1000L;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    /**
     * Marks that the current place changed, so its weather must be loaded again.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        saveBooleanSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", needUpdate, context);
    }

    /**
     * The ipfind.co key; "" until one has been fetched.
     */
    public static String getApiKeyFindLocation(Context context) {
        // Read with a default of "" rather than null, unlike getStringKey.
        return prefs(context).getString("KEY_API_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_FIND_LOCATION", apiKey, context);
    }

    /**
     * The radar overlay type chosen in the radar menu; "" until one is chosen.
     */
    public static String getRadarType(Context context) {
        return prefs(context).getString("KEY_RADAR_TYPE", "");
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }
}
