/*
 * Each daily alarm is a repeating RTC_WAKEUP alarm whose PendingIntent request code is its hour,
 * so cancelDailyAlarms rebuilds equal intents to match and remove them. Setting an alarm again
 * with an equal PendingIntent replaces the old one, so scheduling twice does not double the
 * alarms. The ongoing notification uses 1122 both as its broadcast request code and as the
 * notification id it cancels.
 */
package com.zalvinix.weather.forecast.channel.format;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalvinix.weather.forecast.channel.receiver.AlarmOngoingNotification;
import com.zalvinix.weather.forecast.channel.service.AlarmService;
import com.zalvinix.weather.forecast.channel.service.NotificationService;

import java.util.Calendar;

/**
 * The alarms behind the two notifications: the daily weather notification, posted by AlarmService
 * at each of DAILY_HOURS, and the ongoing temperature notification of NotificationService, which is
 * refreshed every 30 minutes through AlarmOngoingNotification.
 */
public class AlarmScheduler {

    /**
     * Local hours: 7 is 07:00 and 19 is 19:00. Each one is also a request code, which keeps the
     * two alarms distinct.
     */
    private static final int[] DAILY_HOURS = {7, 19};
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private static PendingIntent dailyIntent(Context context, int hour) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        return PendingIntent.getService(context, hour, intent, FLAGS);
    }

    private static PendingIntent ongoingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 1122, new Intent(context, AlarmOngoingNotification.class), FLAGS);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void scheduleDailyAlarms(Context context) {
        for (int hour : DAILY_HOURS) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // At 08:30, for example, 07:00 today has passed and moves to 07:00 tomorrow, while
            // 19:00 today is kept. An exactly equal time also counts as passed.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, dailyIntent(context, hour));
        }
    }

    public static void cancelDailyAlarms(Context context) {
        for (int hour : DAILY_HOURS) {
            alarmManager(context).cancel(dailyIntent(context, hour));
        }
    }

    /**
     * Shows (or redraws) the ongoing notification now and every 30 minutes from now on.
     */
    public static void startNotificationService(Context context) {
        context.startService(new Intent(context, NotificationService.class));
        // The first repeat comes half an hour from now, because the service start has just drawn
        // the notification.
        alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, ongoingIntent(context));
    }

    public static void cancelOngoingNotification(Context context) {
        // Cancels the refresh alarm first, then removes the posted notification with the same id
        // 1122.
        alarmManager(context).cancel(ongoingIntent(context));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1122);
    }
}
