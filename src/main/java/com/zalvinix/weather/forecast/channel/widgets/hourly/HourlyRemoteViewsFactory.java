/*
 * Supplies the rows of an hourly forecast list in a home screen widget, five hours per page.
 * loadData picks the widget's saved address and reads cached weather for its coordinates. It turns
 * a window of hourly entries into ForecastDayItem rows, or falls back to null placeholder rows
 * when there is no address or no data. onDataSetChanged rereads the unit and clock preferences,
 * consumes any pending next-page request for this widget and reloads. getViewAt formats each row
 * with those settings and the location's time offset.
 */
package com.zalvinix.weather.forecast.channel.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.database.ApplicationModules;
import com.zalvinix.weather.forecast.channel.database.PreferenceHelper;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.Location.Address;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.models.weather.WeatherEntity;
import com.zalvinix.weather.forecast.channel.widgets.WidgetAddressHelper;
import com.zalvinix.weather.forecast.channel.widgets.WidgetPrefs;

import java.util.ArrayList;
import java.util.List;

public class HourlyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Rows shown by getViewAt, where a null entry renders as a "--" placeholder. loadData changes
     * this list in place: it clears it and then appends the new rows.
     */
    private volatile List<ForecastDayItem> items = new ArrayList<>();
    private Context context = null;
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Location's offset from UTC in milliseconds, applied when formatting each row's hour. It
     * keeps its last value when the offset text fails to parse.
     */
    private volatile int timeOffset = 0;
    private volatile int appWidgetId;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";
    private WidgetAddressHelper locator;
    private RemoteViews currentViews;

    /**
     * Zero-based page of five hours. It advances on next-page requests and goes back to 0 when the
     * address changes, when the page runs past the data or when placeholders are shown.
     */
    private int pageIndex = 0;

    public HourlyRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPrefs.getAddressId(this.context, appWidgetId);
        // The preferences store booleans as text, so anything other than "true" (case ignored)
        // selects 24h here and Celsius below.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", this.context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";

        locator = new WidgetAddressHelper();

    }

    @Override
    public void onCreate() {
        loadData();
    }

    @Override
    public void onDataSetChanged() {
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", this.context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FAHRENHEIT_TEMPERATURE", this.context)) ? "F" : "C";

        // A pending request for this widget moves the list to the next page of hours
        if (WidgetPrefs.hourlyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
            // Removing the id consumes the request, so a later refresh without a new request stays
            // on the same page.
            WidgetPrefs.hourlyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadData();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Fixed at five rows, one page. loadData can build six rows, and any row past this count
        // is never asked for.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        currentViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_hourly_item);
        if (WidgetPrefs.isLargeResolution(context)) {
            currentViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_hourly_item_s8);
        }

        // Positions beyond the loaded rows keep the layout's default content.
        if (position <= items.size() - 1) {
            ForecastDayItem item = items.get(position);
            if (item != null) {
                currentViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(item.icon));

                // Temperatures are kept as read from the data and converted only when Celsius is
                // selected; Fahrenheit is shown rounded as it is.
                if (temperatureUnit.equals("C"))
                    currentViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                else
                    currentViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(item.temperatureMax)));

                if (timeFormat.equals("12h"))
                    currentViews.setTextViewText(R.id.tv_day_item_widget_hourly,
                            DateFormatter.formatWithOffsetAndPattern(item.time, timeOffset, "hh:mm a"));
                else
                    currentViews.setTextViewText(R.id.tv_day_item_widget_hourly,
                            DateFormatter.formatWithOffsetAndPattern(item.time, timeOffset, "HH:mm"));
            } else {
                currentViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                currentViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                currentViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }

        }

        // The fill-in intent is merged into the list's click template, so a tap on any row,
        // placeholders included, carries this address.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        currentViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);

        return currentViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built, or null before getViewAt has run, in which case the host
        // shows its default loading view.
        return currentViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which is what lets hasStableIds report true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    private void loadData() {
        int currentAddressIndex = WidgetPrefs.getAddressPosition(context, appWidgetId);
        Address currentAddress = locator.selectAddress(context, currentAddressIndex, appWidgetId);

        // Clearing first means a failed lookup leaves only the placeholders added below and never
        // rows from the previous address.
        items.clear();

        // New rows are gathered in this local list, which shadows the field, and are appended to
        // the field at the end; fillPlaceholders writes to the field directly.
        List<ForecastDayItem> items = new ArrayList<ForecastDayItem>();

        if (currentAddress != null) {
            String newAddressId = WeatherUtils.buildLocationKey(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng());

            // A different address starts again from the first page
            if (!addressId.equals(newAddressId)) {
                pageIndex = 0;
            }
            addressId = newAddressId;


            String currentPosition = currentAddress.getGeometry().getLocation().getLat() + ","
                    + currentAddress.getGeometry().getLocation().getLng();

            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, currentPosition);
            if (weatherData != null) {
                try {
                    // The offset is hours as text, e.g. "5.5" gives 5.5 × 3,600,000 = 19,800,000
                    // ms. A parse failure keeps the previous offset.
                    timeOffset =
                            (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
                } catch (Exception ignored) {
                }
                addressName = currentAddress.getFormatted_address();

                // Wraps to the first page once a page would start at or past the end of the data,
                // e.g. with 48 hours, page 10 starts at 50 and falls back to page 0.
                if ((pageIndex - 1) * 5 >= weatherData.getHourly().getData().size()
                        || pageIndex * 5 >= weatherData.getHourly().getData().size()) {
                    pageIndex = 0;
                }

                int from = pageIndex * 5;
                int to = (pageIndex + 1) * 5;

                // Near the end of the data, shift the page back so it stays full
                if (to >= weatherData.getHourly().getData().size()) {
                    // With 24 hours and page 4, from 20 and to 25 become from 18, so the page ends
                    // on the second-to-last hour; a list shorter than a page starts at 0.
                    from = Math.max(0, from - (to - (weatherData.getHourly().getData().size() - 1)));
                }

                // Takes indices from `from` through `to` inclusive but skips the last hour of the
                // data. For example, with 48 hours, page 2 adds hours 10 to 15, six rows, and
                // getCount shows the first five.
                for (int i = from; i <= to; i++) {
                    if (i < weatherData.getHourly().getData().size() - 1) {
                        items.add(toHourlyItem(weatherData.getHourly().getData().get(i)));
                    }

                }
            } else {
                fillPlaceholders();
            }

        } else {
            fillPlaceholders();
        }


        this.items.addAll(items);
    }

    public void fillPlaceholders() {
        // Resets paging so the next real data starts on the first page. It adds six null rows,
        // which getViewAt renders as "--".
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }

    private ForecastDayItem toHourlyItem(DataHour dataHour) {
        ForecastDayItem item = new ForecastDayItem();
        item.icon = dataHour.getIcon();
        // The source time is in seconds, the item's in milliseconds.
        item.time = dataHour.getTime() * 1000;
        // An hour has only one temperature, so it is stored as both min and max; getViewAt shows
        // the max.
        item.temperatureMin = dataHour.getTemperature();
        item.temperatureMax = dataHour.getTemperature();

        return item;
    }
}
