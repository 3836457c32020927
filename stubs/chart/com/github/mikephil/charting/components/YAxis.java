package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's Y axis: its side, where its labels go, and its range.
 */
public class YAxis extends ComponentBase {

    /** The side a data set is plotted against. */
    public enum AxisDependency { LEFT, RIGHT }

    /** Where the labels go. */
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    /**
     * Null until set, and the chart then uses the data's own range instead.
     */
    Float minimum;
    Float maximum;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    /** The lowest value shown. */
    public void setAxisMinimum(float minimum) {
        this.minimum = minimum;
    }

    /** The highest value shown. */
    public void setAxisMaximum(float maximum) {
        this.maximum = maximum;
    }

    public Float getMinimum() {
        return minimum;
    }

    public Float getMaximum() {
        return maximum;
    }
}
