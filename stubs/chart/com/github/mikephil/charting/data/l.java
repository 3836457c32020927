package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.c.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's line data set: its points and how the line is drawn.
 */
public class l {

    /** How the points are joined; the stand-in joins them with straight lines. */
    public enum a { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    List<Entry> entries;
    final String label;
    i.a dependency = i.a.LEFT;
    a mode = a.LINEAR;
    int color = Color.BLUE;
    int circleColor = Color.BLUE;
    float lineWidth = 1f;
    boolean drawCircles = true;
    boolean drawValues = true;

    public l(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void a(i.a dependency) {
        this.dependency = dependency;
    }

    public void a(a mode) {
        this.mode = mode;
    }

    /** The points. */
    public void a(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    /** The line colour. */
    public void a(int color) {
        this.color = color;
    }

    /** The dashed line marking a selected point: dash, gap and phase; the stand-in draws it solid. */
    public void a(float lineLength, float spaceLength, float phase) {
    }

    /** Whether the values are written next to the points. */
    public void c(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /** The colour of the point circles. */
    public void c(int color) {
        this.circleColor = color;
    }

    /** Whether the points are drawn as circles. */
    public void b(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    /** The line width. */
    public void b(float width) {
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
