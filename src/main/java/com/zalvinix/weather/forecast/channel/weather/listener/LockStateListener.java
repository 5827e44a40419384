package com.zalvinix.weather.forecast.channel.weather.listener;

/**
 * The lock screen was switched on or off; via names the control that did it.
 */
public interface LockStateListener {
    /**
     * on is the lock screen's new state; via is passed through as given.
     */
    void onLockStateChanged(boolean on, String via);
}
