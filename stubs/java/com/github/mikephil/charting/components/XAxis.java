/*
 * Stand-in for MPAndroidChart's XAxis (MPAndroidChart 3.0.x), which is not served here.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
