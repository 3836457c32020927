/*
 * Supplies one scan filter that matches service data under a fixed UUID. The empty pattern lets
 * every payload under that UUID through.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;

/**
 * Lets Mirror frames through, by their service data.
 */
class MirrorFilter implements ScanFilterProvider {

    @Override
    public List<ScanFilter> createScanFilters() {
        return Collections.singletonList(new ScanFilter.Builder().setServiceData(ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"), new byte[0]).build());
    }
}
