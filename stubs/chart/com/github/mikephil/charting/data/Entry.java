package com.github.mikephil.charting.data;

/**
 * Stand-in for the chart library's data point.
 */
public class Entry {

    /**
     * Fixed once built; the library's Entry also has setX and setY.
     */
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The x value. */
    public float getX() {
        return x;
    }

    /** The y value. */
    public float getY() {
        return y;
    }
}
