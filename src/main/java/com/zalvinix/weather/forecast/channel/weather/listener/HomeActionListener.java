package com.zalvinix.weather.forecast.channel.weather.listener;

import android.view.View;

/**
 * Click on the item at a position of a list.
 */
public interface HomeActionListener {
    /**
     * longClick is true for a long press and false for a plain click.
     */
    void onItemClick(View view, int position, boolean longClick);
}
