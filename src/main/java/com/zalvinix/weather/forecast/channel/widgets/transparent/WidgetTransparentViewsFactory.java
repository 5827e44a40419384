package com.zalvinix.weather.forecast.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.WidgetAddressHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;
import com.zalvinix.weather.forecast.channel.widgets.hourly.ForecastDayItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private volatile List<ForecastDayItem> items = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    private RemoteViews itemViews;
    private WidgetAddressHelper locationProvider;
    private int pageIndex = 0;

    private volatile int appWidgetId;
    private volatile String temperatureUnit = "C";

    public WidgetTransparentViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPrefs.getAddressId(context, appWidgetId);
        temperatureUnit = WeatherUtils.isTemperatureUnitFahrenheit(context) ? "F" : "C";
        locationProvider = new WidgetAddressHelper();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        reloadItems();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The count is fixed at five rows whatever the item list holds, and getViewAt guards the
        // index.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);

        // Positions past the loaded items keep the inflated layout's default contents. Null items,
        // from the placeholder list, show dashes and no icon.
        if (position <= items.size() - 1) {
            ForecastDayItem item = items.get(position);
            //  position will always range from 0 to getCount() - 1.
            // We construct a remote views item based on its position
            if (item != null) {

                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(item.time, timeZoneId, "EEE"));

                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(item.icon));
                if (temperatureUnit.equals("C")) {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMin))));
                } else {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.temperatureMax)));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.temperatureMin)));
                }
            } else {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }
        // Fill-in intent carrying the address for item clicks
        final Intent fillInIntent = new Intent();
        // Every row carries the same address, so a click on any day identifies the widget's
        // location rather than the day.
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);

        // Return the remote views object.
        return itemViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1; // Treat all items in the ListView the same
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private ForecastDayItem toForecastItem(DataDay data) {

        ForecastDayItem item = new ForecastDayItem();

        item.icon = data.getIcon();
        // Feed times are epoch seconds, while formatTime receives milliseconds.
        item.time = data.getTime() * 1000L;
        item.temperatureMin = data.getTemperatureMin();
        item.temperatureMax = data.getTemperatureMax();

        return item;
    }

    private void reloadItems() {
        WeatherEntity mWeatherData = null;

        int selectedAddressIndex = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address mSelectedAddress = locationProvider.selectAddress(context, selectedAddressIndex, appWidgetId);
        if (mSelectedAddress != null) {
            // This key is built by plain concatenation, while the provider builds its key with
            // WeatherUtils.buildLocationKey, so the two must produce the same text for a cache hit.
            String location = mSelectedAddress.getGeometry().getLocation().getLat() + "," + mSelectedAddress.getGeometry().getLocation().getLng();
            addressId = location;
            mWeatherData = ApplicationModules.getInstants().getWeatherData(context, location);
        }

        // The shared list is cleared and refilled in one addAll, so getViewAt sees either the old
        // rows, none, or the full new set.
        items.clear();

        List<ForecastDayItem> list = new ArrayList<>();

        if (mWeatherData != null && mSelectedAddress != null) {
            timeZoneId = mWeatherData.getTimezone();
            addressName = mSelectedAddress.getFormatted_address();

            int pageIndexMax = pageIndex - 1;
            // Resets to the first page when the requested page starts past the end of the daily
            // data. With 8 days, page 1 is kept (5 < 8), but page 2 resets to 0 (10 >= 8).
            if (pageIndexMax * (5) >= mWeatherData.getDaily().getData().size() || pageIndex * 5 >= mWeatherData.getDaily().getData().size()) {
                pageIndex = 0;
            }
            int minIndex = pageIndex * (5);
            int maxIndex = (pageIndex + 1) * (5);
            // When the page would run past the list, the window is shifted back so it still ends
            // near the last day. With 8 days and page 1: maxIndex 10, space = 10 - 7 = 3, so
            // minIndex becomes 5 - 3 = 2. A list shorter than a page starts at 0.
            if (maxIndex >= mWeatherData.getDaily().getData().size()) {
                int space = maxIndex - (mWeatherData.getDaily().getData().size() - 1);
                minIndex = Math.max(0, minIndex - space);
            }

            // The loop runs from minIndex to maxIndex inclusive but only keeps indexes below size
            // - 1. With 8 days and page 1 this keeps days 2 to 6. On page 0 it keeps days 0 to 5,
            // six items, of which getCount shows five.
            for (int i = minIndex; i <= maxIndex; i++) {
                if (i < mWeatherData.getDaily().getData().size() - 1)
                    list.add(toForecastItem(mWeatherData.getDaily().getData().get(i)));
            }
        } else {
            // With no address or no cached weather, paging restarts and six null rows are listed.
            pageIndex = 0;
            for (int j = 0; j <= 5; j++) {
                list.add(null);
            }
        }

        items.addAll(list);
    }

    @Override
    public void onDataSetChanged() {
        // The unit is reread on every data change so a settings change shows without recreating
        // the factory.
        temperatureUnit = WeatherUtils.isTemperatureUnitFahrenheit(context) ? "F" : "C";
        // The widget id in dailyNextPageWidgetIds advances this list to the next page once. The id is
        // removed first so the same entry does not advance it again on the next reload.
        if (WidgetPrefs.dailyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {

            WidgetPrefs.dailyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        reloadItems();
    }
}
