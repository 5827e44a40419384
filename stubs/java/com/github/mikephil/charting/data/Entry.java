/*
 * Stand-in for MPAndroidChart's Entry (MPAndroidChart 3.0.x), which is not served here: one point.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    /**
     * The data object is dropped here; the library's entry keeps it.
     */
    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
