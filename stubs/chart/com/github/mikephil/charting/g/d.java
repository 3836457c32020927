package com.github.mikephil.charting.g;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for the chart library's selection listener.
 */
public interface d {

    /** A point was selected. */
    void a(Entry e, com.github.mikephil.charting.e.d h);

    /** The selection was cleared by a tap beside the points. */
    void a();
}
