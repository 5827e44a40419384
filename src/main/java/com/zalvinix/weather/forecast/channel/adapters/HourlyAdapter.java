/*
 * Binds hourly forecast entries to rows that show a time label, a weather icon, a temperature and
 * a precipitation percentage. The unit, the 12- or 24-hour clock and a fixed time-zone offset are
 * set once in the constructor. These settings are applied on every bind. Each row reads the
 * DataHour at its position, and the list size is the item count.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.DateFormatter;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.weather.DataHour;
import com.zalvinix.weather.forecast.channel.weather.listener.ActionHandler;
import com.zalvinix.weather.forecast.channel.weather.listener.CardClickListener;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyViewHolder> {
    protected Context context;
    private ArrayList<DataHour> hours;
    private ActionHandler callback;
    private boolean use12HourClock;
    private boolean fahrenheit;
    private CardClickListener itemClickListener;
    /**
     * Passed unchanged to DateFormatter with each hour's time, so labels use a fixed offset
     * instead of the zone name that the daily adapters take.
     */
    private int timeZoneOffset = 0;

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean fahrenheit, boolean use12HourClock, ActionHandler callback, CardClickListener itemClickListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.fahrenheit = fahrenheit;
        this.callback = callback;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while
        // keeping the parent's layout parameters.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourlyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HourlyViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        // The icon is chosen from both the text summary and the icon code.
        int icon = WeatherUtils.getWeatherIconResource(hour.getSummary(), hour.getIcon());
        holder.summaryIcon.setImageResource(icon);
        // Temperatures come in Fahrenheit; with the Fahrenheit flag off they are converted to Celsius before
        // rounding.
        if (fahrenheit) {
            // Math.round rounds half up, so 68.5 shows 69 and -0.5 shows 0.
            holder.temperature.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // The hour's time is multiplied by 1000 to get milliseconds. "HH:mm" gives a 24-hour label
        // such as 14:05, and "hh:mm a" gives a zero-padded 12-hour label with a day-period marker.
        if (!use12HourClock) {
            holder.hourLabel.setText(DateFormatter.formatWithOffsetAndPattern((hour.getTime() * 1000L), timeZoneOffset, "HH:mm"));
        } else {
            holder.hourLabel.setText(DateFormatter.formatWithOffsetAndPattern((hour.getTime() * 1000L), timeZoneOffset, "hh:mm a"));
        }
        StringBuilder rainChance = new StringBuilder();
        try {
            // A null probability is read as "0". The fraction is scaled by 100 and truncated, so
            // "0.257" shows 25%, and an unparseable string is caught and shows 0%.
            rainChance.append((int) (Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            rainChance.append("0");
        }
        rainChance.append("%");
        // The precipitation icon depends only on the type string, so it is set even when the
        // percentage fell back to 0.
        int rainIcon = WeatherUtils.getPrecipIcon(hour.getPrecipType());
        holder.rainIcon.setImageResource(rainIcon);
        holder.rainPercent.setText(rainChance.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Holds row views that are looked up once at inflation and reused on every rebind.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView hourLabel;
        public TextView temperature;
        public ImageView summaryIcon;
        public TextView rainPercent;
        public ImageView rainIcon;
        private LinearLayout container;

        public HourlyViewHolder(View view) {
            super(view);
            this.hourLabel = view.findViewById(R.id.tvHourItem);
            this.temperature = view.findViewById(R.id.tvTemperature);
            this.summaryIcon = view.findViewById(R.id.iv_hourly_summary);
            this.rainPercent = view.findViewById(R.id.tv_hourly_rain_probability);
            this.rainIcon = view.findViewById(R.id.iv_hourly_rain_probability);
            this.container = view.findViewById(R.id.ll_hour);
        }
    }
}
