/*
 * Supplies a single Android scan filter that matches one fixed service UUID, so only
 * advertisements listing that service are reported.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;

/**
 * Lets Eddystone frames through, by their service UUID.
 */
class EddystoneFilter implements ScanFilterProvider {

    @Override
    public List<ScanFilter> createScanFilters() {
        return Collections.singletonList(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build());
    }
}
