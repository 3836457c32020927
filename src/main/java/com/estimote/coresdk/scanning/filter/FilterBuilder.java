/*
 * Stores the list it is given as it is, not a copy, and returns a fresh copy from build. Callers
 * can change a built list without touching the stored one, but changes to the list passed in do
 * show up in later builds.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan filters for one scan; none means every advertisement.
 */
public class FilterBuilder {

    private final List<ScanFilter> filters;

    public FilterBuilder() {
        this(new ArrayList<ScanFilter>());
    }

    public FilterBuilder(List<ScanFilter> filters) {
        this.filters = filters;
    }

    public List<ScanFilter> build() {
        return new ArrayList<>(filters);
    }
}
