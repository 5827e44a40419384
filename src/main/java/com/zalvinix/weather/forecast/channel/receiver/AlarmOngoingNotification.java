/*
 * Starts NotificationService when a broadcast arrives and the ongoing-notification preference is
 * on; otherwise it does nothing.
 */
package com.zalvinix.weather.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception from the preference read or the service start is logged and dropped, so
        // onReceive always returns normally.
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                context.startService(new Intent(context, NotificationService.class));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

}
