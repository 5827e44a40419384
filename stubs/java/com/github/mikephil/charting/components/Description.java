/*
 * Stand-in for MPAndroidChart's Description (MPAndroidChart 3.0.x), which is not served here.
 * The stand-in chart draws no description text.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
