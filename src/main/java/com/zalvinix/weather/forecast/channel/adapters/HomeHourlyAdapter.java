/*
 * Binds a RecyclerView of hourly entries, each row showing a weather icon, the chance of rain or
 * snow, and the local time. onCreateViewHolder inflates item_hourly and caches its views in
 * HourlyViewHolder; onBindViewHolder fills them from the DataHour at that position. Clicks on a
 * row's hour layout go to the ActionHandler, and touches go to the CardClickListener along with
 * the row position.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HomeHourlyAdapter extends RecyclerView.Adapter<HomeHourlyAdapter.HourlyViewHolder> {
    private ArrayList<DataHour> hours;
    protected Context context;
    private boolean useFahrenheit;
    private boolean twelveHourClock;
    private int timeOffset = 0;
    private CardClickListener touchListener;
    private ActionHandler itemClickListener;

    public int position = 0;

    /**
     * Looks up the row's child views once per inflated view so that every bind reuses them.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder {

        public TextView timeText;
        public TextView rainChanceText;
        public ImageView iconImage , rainChanceIcon;
        public LinearLayout rainChanceLayout ;
        private LinearLayout hourLayout ;


        public HourlyViewHolder(View v) {
            super(v);
            timeText = (TextView)v.findViewById(R.id.tvHourItem);
            iconImage =(ImageView) v.findViewById(R.id.ivIconHourly);
            rainChanceText = (TextView)v.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView)v.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) v.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) v.findViewById(R.id.llRainChance);
        }
    }


    /**
     * The list is kept as passed, not copied, so getItemCount and binds read whatever it holds at
     * that moment.
     */
    public HomeHourlyAdapter(Context context , ArrayList<DataHour> items, int timeOffset, boolean useFahrenheit,
                          boolean twelveHourClock, ActionHandler itemClickListener , CardClickListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = items;
        this.twelveHourClock = twelveHourClock;
        this.useFahrenheit = useFahrenheit;
        this.itemClickListener = itemClickListener;
        this.touchListener = touchListener;
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hourly, parent, false);
        return new HourlyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final HourlyViewHolder holder, final int position) {
        final DataHour current = hours.get(position);
        // The icon code chooses the image, but a summary containing "humid" in any case, such as
        // "Humid and Overcast", switches to the humidity image.
        int dayIcon = WeatherUtils.getWeatherIconResource(current.getIcon());

        if (current.getSummary().toLowerCase().contains("humid")) {
            dayIcon = R.drawable.humidity_min;
        }
        holder.iconImage.setImageResource(dayIcon);

        // The probability string is a fraction: "0.25" rounds to 25%. A null or unparseable value
        // throws inside the try, so the whole rain-chance block is hidden; a later valid bind on
        // the same row shows it again.
        try {
            String precipitationProbability = Math.round(Float.parseFloat(current.getPrecipProbability()) * 100) + "%";
            holder.rainChanceText.setText(precipitationProbability);

            // Only a type equal to "snow", ignoring case, gets the snow icon; a null or any other
            // type shows rain.
            if(current.getPrecipType()!= null && current.getPrecipType().toLowerCase().equals("snow")){
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            }else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }
        // The time view's width depends on the clock style: 50dp for 24-hour text and 70dp for
        // 12-hour text, which carries the AM/PM marker.
        LinearLayout.LayoutParams layoutParams  = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();

        if (!twelveHourClock){
            layoutParams.width = UtilsLib.convertDPtoPixel(context ,50);
            holder.timeText.setText(DateFormatter.formatWithOffsetAndPattern(current.getTime() * 1000L, timeOffset,"HH:mm"));
        }else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context ,70);
            // The 12-hour text is lowercased and every literal dot removed, so "02:30 P.M."
            // becomes "02:30 pm".
            holder.timeText.setText(DateFormatter.formatWithOffsetAndPattern(current.getTime() * 1000L, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.",""));
        }
        holder.timeText.setLayoutParams(layoutParams);
        // A new listener is set on each bind, and it passes false as the second argument for every
        // row.
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.handleClick(v,false);
                }
            }
        });

        // Returning false leaves the event unconsumed, so the click listener above still fires
        // after the touch is reported with this row's position.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                touchListener.onItemTouch(v, position);
                return false;
            }
        });


    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

}
