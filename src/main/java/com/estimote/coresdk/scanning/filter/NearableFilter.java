/*
 * Supplies one scan filter on manufacturer data for a fixed manufacturer id. The empty pattern
 * lets any payload from that id pass.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

/**
 * Lets Nearable frames through, by their manufacturer data.
 */
class NearableFilter implements ScanFilterProvider {

    @Override
    public List<ScanFilter> createScanFilters() {
        return Collections.singletonList(new ScanFilter.Builder().setManufacturerData(349, new byte[0]).build());
    }
}
