/*
 * Gives the transparent widget's collection host a WidgetTransparentViewsFactory built from the
 * requesting intent.
 */
package com.zalvinix.weather.forecast.channel.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentViewsFactory(this, intent);
    }

}
