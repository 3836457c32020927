/*
 * Returns a single filter with no criteria set, so it matches every advertisement.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

/**
 * An empty filter, which every advertisement passes.
 */
class PassThroughFilter implements ScanFilterProvider {

    @Override
    public List<ScanFilter> createScanFilters() {
        return Collections.singletonList(new ScanFilter.Builder().build());
    }
}
