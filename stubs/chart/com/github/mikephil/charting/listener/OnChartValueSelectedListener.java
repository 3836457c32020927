package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Stand-in for the chart library's selection listener.
 */
public interface OnChartValueSelectedListener {

    /** A point was selected. */
    void onValueSelected(Entry e, Highlight h);

    /** The selection was cleared by a tap beside the points. */
    void onNothingSelected();
}
