/*
 * Fills full daily forecast rows with a weekday label, a weather icon, high and low temperatures,
 * and a precipitation percentage with its type icon. Each bind reads one DataDay from the shared
 * list and formats the day label through WeatherUtils in the stored zone. It shows Fahrenheit or
 * Celsius text according to a flag that is fixed at construction. When a HomeActionListener is
 * supplied, the day label is underlined and reports taps with the row position. Without a listener
 * the label is plain and has no click handler.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.weather.listener.ActionHandler;
import com.zalvinix.weather.forecast.channel.weather.listener.HomeActionListener;

import java.util.ArrayList;

/**
 * Daily rows with temperatures in Fahrenheit or converted to Celsius and a rain percentage.
 */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
    protected Context context;
    /**
     * Set only in the constructor, and there is no setter, so every row of one adapter uses the
     * same unit.
     */
    private boolean fahrenheit;
    private ArrayList<DataDay> days;
    private ActionHandler callback;
    private String timeZone;
    private HomeActionListener itemClickListener;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean fahrenheit, ActionHandler callback, HomeActionListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.fahrenheit = fahrenheit;
        this.callback = callback;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false, so the RecyclerView attaches it itself and
        // the parent's layout parameters still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        DataDay day = days.get(position);
        // The raw day time goes to formatDayLabel unscaled, while the compact daily and hourly
        // rows multiply their times by 1000 first.
        String dayOfWeek = WeatherUtils.formatDayLabel(day.getTime(), timeZone, context);
        // The label is underlined only when a listener exists to receive the tap that the
        // underline suggests.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N on, fromHtml needs a flags argument; the legacy mode is passed
                // as that argument.
                holder.dayLabel.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayLabel.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>"));
            }
        } else {
            holder.dayLabel.setText(dayOfWeek);
        }
        // This icon lookup takes both the text summary and the icon code, whereas the compact
        // daily row passes only the icon code.
        int iconId = WeatherUtils.getWeatherIconResource(day.getSummary(), day.getIcon());
        holder.summaryIcon.setImageResource(iconId);
        // Math.round rounds half up, so 71.5 shows 72 and -3.5 shows -3.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());
        // Temperatures come in Fahrenheit and are converted to Celsius only for display when fahrenheit is off.
        long maxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
        // Fahrenheit values are shown as received. In both units the high goes to the max view and
        // the low to the min view.
        if (fahrenheit) {
            if (maxTemp < 10L && maxTemp >= 0L) {
                holder.minTemperature.setText("" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTemperature.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (minTemp < 10L && minTemp >= 0L) {
                holder.maxTemperature.setText("" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTemperature.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            // The Celsius conversion runs on the unrounded reading and only its result is rounded,
            // so the rounding of the Fahrenheit value does not carry into the Celsius value.
            if (maxCelsius < 10L && maxCelsius >= 0L) {
                holder.maxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }
            if (minCelsius < 10L && minCelsius >= 0L) {
                holder.minTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }
        // The precipitation icon depends only on the type string, so it is set even when the
        // percentage falls back to 0.
        int rainId = WeatherUtils.getPrecipIcon(day.getPrecipType());
        holder.rainIcon.setImageResource(rainId);
        StringBuilder stringBuilder = new StringBuilder();
        // A null probability is read as "0". The fraction is scaled by 100 and the int cast
        // truncates it, so "0.257" shows 25% and "0.999" shows 99%.
        try {
            stringBuilder.append((int) (Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            stringBuilder.append("0");
        }
        stringBuilder.append("%");
        holder.rainPercent.setText(stringBuilder.toString());
        if (itemClickListener != null) {
            // Only the label, not the whole row, receives the click, and it reports the position
            // captured at this bind.
            holder.dayLabel.setOnClickListener((v) -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Holds view references found once when a row is inflated and reused on every rebind.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayLabel;
        public TextView minTemperature;
        public TextView maxTemperature;
        public TextView rainPercent;
        public ImageView rainIcon;
        public ImageView summaryIcon;
        public RelativeLayout container;

        public DayViewHolder(View view) {
            super(view);
            dayLabel = view.findViewById(R.id.tvDayItem);
            minTemperature = view.findViewById(R.id.tvMinTemperature);
            maxTemperature = view.findViewById(R.id.tvMaxTemperature);
            rainPercent = view.findViewById(R.id.tv_rain_probability);
            rainIcon = view.findViewById(R.id.iv_rain_probability);
            summaryIcon = view.findViewById(R.id.ivIconDay);
            container = view.findViewById(R.id.rl_day);
        }
    }
}
