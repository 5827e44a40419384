/*
 * Fills compact daily rows with a weekday abbreviation, a weather icon and a precipitation chance.
 * RecyclerView calls onCreateViewHolder to inflate a row and cache its views in a DailyViewHolder.
 * It then calls onBindViewHolder to fill that row from the DataDay at its position. The item count
 * comes from the same list reference passed to the constructor. Taps on a row go to the
 * HomeActionListener with the row's position.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.format.WeatherUtils;
import com.zalvinix.weather.forecast.channel.models.weather.DataDay;
import com.zalvinix.weather.forecast.channel.weather.listener.HomeActionListener;

import java.util.ArrayList;

public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DailyViewHolder> {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private HomeActionListener itemClickListener;

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone, HomeActionListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, int position) {
        DataDay day = days.get(position);
        // The stored day time is multiplied by 1000, treating it as seconds and passing
        // milliseconds to the formatter, which uses the given zone name; the "EEE" pattern asks
        // for an abbreviated weekday name.
        String dayOfWeek = WeatherUtils.formatTime(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayLabel.setText(dayOfWeek);
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
        // Any exception in this block, such as a probability string that does not parse as a
        // float, hides the whole rain-chance group instead of showing a value.
        try {
            // A null probability counts as 0. The value is a fraction that Math.round scales to a
            // whole percentage, so "0.257" becomes 25.7 and shows 26%.
            String pop = day.getPrecipProbability() == null ? "0" : day.getPrecipProbability();
            int percentage = Math.round(Float.parseFloat(pop) * 100);
            holder.rainChanceText.setText(String.valueOf(percentage) + "%");
            // The type check ignores case, so "Snow" or "SNOW" also gets the snow icon; a null or
            // any other type gets the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // The group is made visible explicitly because a recycled row may still have it hidden
            // from an earlier bind that failed.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }
        // The click handler captures the position of this bind. If the listener is null, taps do
        // nothing.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Holds view references that are looked up once when a row is inflated and reused each time
     * the row is rebound.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayLabel;
        public ImageView summaryIcon;
        public RelativeLayout container;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;

        public DailyViewHolder(View view) {
            super(view);
            this.dayLabel = view.findViewById(R.id.tv_day_of_week);
            this.summaryIcon = view.findViewById(R.id.iv_summary);
            this.container = view.findViewById(R.id.rl_day_of_week);
            this.rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            this.rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            this.rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
