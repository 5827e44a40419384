/*
 * Decides on each broadcast whether the LockScreen service should run. With the lock-screen
 * preference off, it stops the lock screen and returns. Otherwise it records the phone call state
 * in two flags and always stops LockScreen. It then starts LockScreen again only on screen-on or
 * boot, when the network is up, no call is active and at least one address is saved.
 */
package com.zalvinix.weather.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.PermissionHelper;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.service.LockScreen;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * These flags live on the receiver instance. They change only when phone-state permission is
     * granted; without it they keep their previous values.
     */
    public volatile boolean callRinging = false;
    public volatile boolean callOffHook = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }
        String action = intent.getAction();
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Ringing sets only callRinging. Off-hook sets callOffHook and clears callRinging.
            // Idle clears both. Either flag being set blocks the restart below.
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    callRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    callOffHook = true;
                    callRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    callRinging = false;
                    callOffHook = false;
                    break;
            }
        }
        // Stopping first means every broadcast that gets past the preference check tears down a
        // running LockScreen. The service comes back only if the whole condition below holds.
        Intent myIntent = new Intent(context, LockScreen.class);
        context.stopService(myIntent);

        if (WeatherUtils.isNetworkAvailable(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))
                && !callOffHook && !callRinging && PreferenceHelper
                .getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                // An empty address list leaves the service stopped without calling stopLockScreen.
                // An exception from the lookup is only logged.
                if (!ApplicationModules.getAddressList(context).isEmpty()) {
                    context.startService(myIntent);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.stopLockScreen(context);
        }
    }
}
