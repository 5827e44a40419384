package com.zalvinix.weather.forecast.channel.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zalvinix.weather.forecast.channel.receiver.LockScreenReceiver;

/**
 * Keeps LockScreenReceiver registered for the screen turning on and off while the lock screen
 * setting is on; those broadcasts reach only receivers registered at run time.
 */
public class ServiceLockScreen extends Service {
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every start; the null check keeps the receiver registered only
        // once.
        if (lockScreenReceiver == null) {
            lockScreenReceiver = new LockScreenReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(lockScreenReceiver, filter);
        }
        // Asks the system to restart the service after killing it, so the receiver comes back.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, hence the check.
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
            lockScreenReceiver = null;
        }
        super.onDestroy();
    }
}
