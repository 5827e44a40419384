package com.zalvinix.weather.forecast.channel.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.zalvinix.weather.forecast.channel.widgets.transparent.WidgetTransparentViewsFactory;

/**
 * Daily rows of the widget's place for every widget with a daily list. The rows, the paging on
 * WidgetPrefs.dailyNextPageWidgetIds and the fill-in intent are those of the transparent widgets'
 * factory, whose row layout it shares.
 */
public class WidgetDailyFactory extends WidgetTransparentViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Adds no behaviour of its own: rows, row count, paging and fill-in intents all come from
     * WidgetTransparentViewsFactory.
     */
    public WidgetDailyFactory(Context context, Intent intent) {
        super(context, intent);
    }
}
