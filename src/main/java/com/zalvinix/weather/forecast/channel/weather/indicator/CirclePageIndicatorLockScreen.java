package com.zalvinix.weather.forecast.channel.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page indicator of the lock screen and of the widget guide.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    /**
     * Measures and draws exactly like CirclePageIndicator; only the type differs.
     */
    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
