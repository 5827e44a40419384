/*
 * Chart value formatter that rounds each value to the nearest whole number and, on Lollipop and
 * later, appends a raised "ᵒ" mark.
 */
package com.zalvinix.weather.forecast.channel.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RoundedValueFormatter implements IValueFormatter {

    private Context context;

    public RoundedValueFormatter(Context context){
        this.context=context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder sb = new StringBuilder();
        // Math.round on a float returns an int, so 21.5 becomes "22" and -3.6 becomes "-4".
        sb.append(Math.round(value)).append("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append("ᵒ");
        }
        return sb.toString().trim();
    }
}
