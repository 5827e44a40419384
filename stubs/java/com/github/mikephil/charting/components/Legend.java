/*
 * Stand-in for MPAndroidChart's Legend (MPAndroidChart 3.0.x), which is not served here.
 * The stand-in chart draws no legend.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
