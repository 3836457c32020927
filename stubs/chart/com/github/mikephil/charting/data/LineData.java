package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the chart library's line data: the data sets of one chart.
 */
public class LineData {

    final List<LineDataSet> dataSets;
    /**
     * Stored only; nothing here writes values beside the points, as the library does when this is
     * on.
     */
    boolean drawValues = true;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    /** Whether the values are written next to the points. */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /** The number of data sets. */
    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The lowest y value. */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            for (Entry entry : set.entries) {
                min = Math.min(min, entry.getY());
            }
        }
        return min;
    }

    /** The highest y value. */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            for (Entry entry : set.entries) {
                max = Math.max(max, entry.getY());
            }
        }
        return max;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}
