package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's line data set: its points and how the line is drawn.
 */
public class LineDataSet {

    /** How the points are joined; the stand-in joins them with straight lines. */
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    List<Entry> entries;
    final String label;
    /**
     * Dependency, mode, circle colour, circles and values are stored but never read by the chart
     * here.
     */
    YAxis.AxisDependency dependency = YAxis.AxisDependency.LEFT;
    Mode mode = Mode.LINEAR;
    int color = Color.BLUE;
    int circleColor = Color.BLUE;
    float lineWidth = 1f;
    boolean drawCircles = true;
    boolean drawValues = true;

    public LineDataSet(List<Entry> entries, String label) {
        // A copy, so later changes to the caller's list don't reach this set; the library keeps
        // the list it is given.
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        this.dependency = dependency;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The points. */
    public void setValues(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    /** The line colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** The dashed line marking a selected point: dash, gap and phase; the stand-in draws it solid. */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    /** Whether the values are written next to the points. */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /** The colour of the point circles. */
    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    /** Whether the points are drawn as circles. */
    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    /** The line width. */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
