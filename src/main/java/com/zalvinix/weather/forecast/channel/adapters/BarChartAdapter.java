/*
 * Adapter that shows each BarChartItem as min and max temperature labels beside a bar whose height
 * is scaled from the item's progress. onCreateViewHolder inflates a DayViewHolder, and
 * onBindViewHolder fills its labels and resizes its bar. Item count and contents come from the
 * list given to the constructor.
 */
package com.zalvinix.weather.forecast.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinix.weather.forecast.channel.R;
import com.zalvinix.weather.forecast.channel.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held by reference and never copied, so changes to the caller's list show up here.
     */
    private List<BarChartItem> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast depends on inflateViewHolder, which only ever returns a DayViewHolder.
        bindChartItem((DayViewHolder) holder, position);
    }

    public BarChartAdapter(Context context, List<BarChartItem> list) {
        this.context = context;
        this.items = list;
    }

    public DayViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    public void bindChartItem(DayViewHolder holder, int position) {

        StringBuilder minTemp = new StringBuilder();
        StringBuilder maxTemp = new StringBuilder();

        // The leading space is removed by trim below, so a min of 12 shows as "12", plus the
        // suffix on newer devices.
        minTemp.append(" ").append(items.get(position).min);
        maxTemp.append(" ").append(items.get(position).max);

        // The suffix character is added only on API 21 and later; older devices show the bare
        // number.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            minTemp.append("\u1d52");
            maxTemp.append("\u1d52");
        }

        holder.minTempText.setText(minTemp.toString().trim());
        holder.maxTempText.setText(maxTemp.toString().trim());

        setBarHeight(holder.chartImage, items.get(position));
    }


    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempText;
        public TextView minTempText;
        public ImageView chartImage;

        public DayViewHolder(View itemView) {
            super(itemView);
            maxTempText = (TextView) itemView.findViewById(R.id.tv_temp_max);
            minTempText = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartImage = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Scales the bar to the item's progress within a 165dp maximum height
    private void setBarHeight(View view, BarChartItem barChartItem) {
        try {
            int height;

            // This cast throws ClassCastException if the bar's params are not
            // LinearLayout.LayoutParams; the catch below logs it and leaves the bar unchanged.
            LinearLayout.LayoutParams paramsBar = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The multiply runs before the integer division, so only the final pixel is truncated.
            // For example, 495px * 7 / 10 = 346. A progressMax of 0 throws
            // ArithmeticException, which is logged below and leaves the bar height unchanged.
            height = UtilsLib.convertDPtoPixel(context, 165) * barChartItem.progress / barChartItem.progressMax;
            paramsBar.height = height;
            view.setLayoutParams(paramsBar);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }



}
