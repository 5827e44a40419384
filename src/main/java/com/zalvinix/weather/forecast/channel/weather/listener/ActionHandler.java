package com.zalvinix.weather.forecast.channel.weather.listener;

import android.view.View;

/**
 * Click on a button of a weather page or row.
 */
public interface ActionHandler {
    /**
     * Receives the clicked view and the isLeft flag exactly as the caller passes them.
     */
    void handleClick(View view, boolean isLeft);
}
