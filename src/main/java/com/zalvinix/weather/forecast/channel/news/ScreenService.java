/*
 * Keeps the screen-state receiver registered for as long as this service lives. Each start
 * unregisters the receiver and then registers it again, and onDestroy unregisters it.
 */
package com.zalvinix.weather.forecast.channel.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Unregistering first stops repeated start commands from registering the receiver
            // twice; any exception is ignored so the register call below is always reached.
            WeatherNewsHelper.unregisterScreenStateReceiver(this);
        } catch (Exception ignored) {

        }

        WeatherNewsHelper.registerScreenStateReceiver(this);

        return Service.START_STICKY; //keep the service running in bg
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            WeatherNewsHelper.unregisterScreenStateReceiver(this);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }
}
