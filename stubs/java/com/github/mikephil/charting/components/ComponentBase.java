/*
 * Stand-in for MPAndroidChart's ComponentBase (MPAndroidChart 3.0.x), which is not served here:
 * a part of a chart (axis, legend, description) that can be switched off. The stand-in chart
 * draws none of these parts, so switching them off changes nothing.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }
}
