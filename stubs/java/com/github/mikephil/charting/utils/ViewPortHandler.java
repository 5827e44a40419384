/*
 * Stand-in for MPAndroidChart's ViewPortHandler (MPAndroidChart 3.0.x), which is not served here:
 * the chart's size and the content area inside its offsets.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();
    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        // Unlike MPAndroidChart, setChartDimens does not redraw the content area here; only
        // restrainViewPort sets it.
        contentRect.set(offsetLeft, offsetTop, chartWidth - offsetRight, chartHeight - offsetBottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
