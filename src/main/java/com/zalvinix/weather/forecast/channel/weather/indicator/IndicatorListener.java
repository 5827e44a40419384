package com.zalvinix.weather.forecast.channel.weather.indicator;

/**
 * Events of the lock screen pages: unlocked, and touches that the surrounding views must not take.
 */
public interface IndicatorListener {
    void onUnlocked();

    /**
     * Passes on touches on the lock screen's unlock bar and hour list.
     */
    void onUnlockBarTouched();

    void onHourListTouched();
}
