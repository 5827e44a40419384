/*
 * On every broadcast, whatever its action, refreshes the clock through WeatherUtils.updateClock
 * with the receiving context.
 */
package com.zalvinix.weather.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvinix.weather.forecast.channel.format.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        WeatherUtils.updateClock(context);

    }
}
