package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the chart library's line data: the data sets of one chart.
 */
public class k {

    final List<l> dataSets;
    boolean drawValues = true;

    public k(l... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    /** Whether the values are written next to the points. */
    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /** The number of data sets. */
    public int d() {
        return dataSets.size();
    }

    /** The lowest y value. */
    public float e() {
        float min = Float.MAX_VALUE;
        for (l set : dataSets) {
            for (Entry entry : set.entries) {
                min = Math.min(min, entry.b());
            }
        }
        return min;
    }

    /** The highest y value. */
    public float f() {
        float max = -Float.MAX_VALUE;
        for (l set : dataSets) {
            for (Entry entry : set.entries) {
                max = Math.max(max, entry.b());
            }
        }
        return max;
    }

    public List<l> getDataSets() {
        return dataSets;
    }
}
