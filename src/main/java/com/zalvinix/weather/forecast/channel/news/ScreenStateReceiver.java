package com.zalvinix.weather.forecast.channel.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The first screen-on of a day with the weather news on starts GetDataService, which shows the news.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && WeatherNewsHelper.shouldShowWeatherNews(context)) {
            context.startService(new Intent(context, GetDataService.class));
        }
    }
}
