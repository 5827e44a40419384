/*
 * Supplies the daily forecast list widget with its item factory, built for each bound intent.
 */
package com.zalvinix.weather.forecast.channel.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetDailyFactory(this, intent);
    }

}
