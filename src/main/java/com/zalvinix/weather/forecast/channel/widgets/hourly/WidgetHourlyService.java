/*
 * Supplies the hourly forecast list widget with a HourlyRemoteViewsFactory created for each intent
 * it is bound with.
 */
package com.zalvinix.weather.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyRemoteViewsFactory(this, intent);
    }
}
