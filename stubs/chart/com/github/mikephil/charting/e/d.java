package com.github.mikephil.charting.e;

/**
 * Stand-in for the chart library's highlight: the selected point of a data set.
 */
public class d {

    public final float x;
    public final int dataSetIndex;

    public d(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }
}
