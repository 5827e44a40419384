package com.zalvinix.weather.forecast.channel.weather.listener;

import android.view.View;

/**
 * Click listener that hands the click on to onViewClick.
 */
public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Every click reaches onViewClick with the same view and nothing filtered.
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
