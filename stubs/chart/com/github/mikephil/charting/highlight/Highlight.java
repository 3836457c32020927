package com.github.mikephil.charting.highlight;

/**
 * Stand-in for the chart library's highlight: the selected point of a data set.
 */
public class Highlight {

    /**
     * The library's Highlight also holds a y value and exposes these through getters.
     */
    public final float x;
    public final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }
}
