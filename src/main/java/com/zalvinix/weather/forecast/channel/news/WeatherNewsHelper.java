/*
 * Keeps the weather-news feature's state in shared preferences: an enabled flag that defaults to
 * true, the dd/MM/yyyy date of the last showing, and a counter for the turn-off description.
 * shouldShowWeatherNews compares today's formatted date with the stored one, so calling
 * markWeatherNewsShown suppresses the news until the date string changes. setWeatherNewsEnabled
 * saves the flag, posts an EventBus event, and starts or stops ScreenService. The screen on/off
 * receiver lives in one static field shared by register and unregister, so those two calls work as
 * a pair.
 */
package com.zalvinix.weather.forecast.channel.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalvinix.weather.forecast.channel.models.Event;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {

    private static ScreenStateReceiver screenStateReceiver;

    public static void markWeatherNewsShown(Context context) {
        // Only the day is stored, not the time, so a showing late in the evening still allows the
        // news again right after midnight.
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    /**
     * True while the feature is on and the news has not been shown today.
     */
    public static boolean shouldShowWeatherNews(Context context) {
        // Both sides must use the same dd/MM/yyyy pattern; the check is a plain string comparison,
        // so any difference in format would never match.
        return isFeatureEnabled(context) && !UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy")
                .equals(SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", ""));
    }

    public static boolean isFeatureEnabled(Context context) {
        // The default of true keeps the feature on until setWeatherNewsEnabled stores false.
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }

    public static void increaseTurnOffDescriptionCount(Context context) {
        // Each call adds one to the stored count, with no upper bound applied here.
        int count = SharedPreference.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        SharedPreference.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static boolean canShowTurnOffDescription(Context context) {
        // The description is allowed while the count is 0 through 9; after ten increments the
        // count is 10 and this returns false.
        return SharedPreference.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 10;
    }

    public static void setWeatherNewsEnabled(Context context, boolean enable) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enable);
        // The flag is saved before the post, so any subscriber that reads isFeatureEnabled sees
        // the new value.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (enable) {
            startScreenService(context);
        } else {
            stopScreenService(context);
        }
    }

    public static void registerScreenStateReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Each call registers a fresh receiver instance, kept for the next unregister;
            // exceptions from registration are only printed.
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, filter);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void unregisterScreenStateReceiver(Context context) {
        try {
            // unregisterReceiver matches by instance, so the one registered last is passed; when
            // none is registered the call throws, which the catch swallows.
            context.unregisterReceiver(screenStateReceiver);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    public static void startScreenService(Context context) {
        // Stopping first means that, unless something is bound to it, a running service is
        // destroyed and created anew instead of only receiving another start command.
        stopScreenService(context);
        Intent intent = new Intent(context, ScreenService.class);
        context.startService(intent);
    }

    public static void stopScreenService(Context context) {
        Intent intent = new Intent(context, ScreenService.class);
        context.stopService(intent);
    }


}
