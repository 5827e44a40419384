package com.zalvinix.weather.forecast.channel.models;

/**
 * One bar of the daily chart: its value (the day's temperature span), the day's min and max,
 * and progressMax, the largest value of the chart, set once the whole list is known.
 */
public class BarChartItem {
    public int progress;
    public int min;
    public int max;
    /**
     * The constructor leaves this at 0; the caller sets it once every item of the list exists.
     */
    public int progressMax;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
