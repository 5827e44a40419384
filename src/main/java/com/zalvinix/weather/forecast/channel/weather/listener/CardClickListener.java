package com.zalvinix.weather.forecast.channel.weather.listener;

import android.view.View;

/**
 * Touch on the row at a position of a weather list.
 */
public interface CardClickListener {
    /**
     * position is the index of the touched row within its list.
     */
    void onItemTouch(View view, int position);
}
