package com.github.mikephil.charting.c;

/**
 * Stand-in for the chart library's Y axis: its side, where its labels go, and its range.
 */
public class i extends ComponentBase {

    /** The side a data set is plotted against. */
    public enum a { LEFT, RIGHT }

    /** Where the labels go. */
    public enum b { OUTSIDE_CHART, INSIDE_CHART }

    b position = b.OUTSIDE_CHART;
    Float minimum;
    Float maximum;

    public void a(b position) {
        this.position = position;
    }

    /** The lowest value shown. */
    public void a(float minimum) {
        this.minimum = minimum;
    }

    /** The highest value shown. */
    public void b(float maximum) {
        this.maximum = maximum;
    }

    public Float getMinimum() {
        return minimum;
    }

    public Float getMaximum() {
        return maximum;
    }
}
