/*
 * Stand-in for MPAndroidChart's YAxis (MPAndroidChart 3.0.x), which is not served here.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
