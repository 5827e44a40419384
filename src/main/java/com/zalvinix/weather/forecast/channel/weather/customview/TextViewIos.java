package com.zalvinix.weather.forecast.channel.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the thin system font, for the large temperature figures.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        // Passes null attrs so that both constructors end with the thin font.
        this(context, null);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super(), so it overrides any typeface given in XML attributes.
        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
