/*
 * Answers whether the user allows this app's notifications.
 */
package com.zalvinix.weather.forecast.channel.format;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Tells whether the user lets the app post notifications.
 */
public class NotificationPermissionChecker {

    private final Context context;

    public NotificationPermissionChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        // NotificationManager offers areNotificationsEnabled only from Android N, so older
        // versions report enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }
}
